/*
 * Holds one nullable string field, cid.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppExtrasDTO(
    val cid: String?
)
