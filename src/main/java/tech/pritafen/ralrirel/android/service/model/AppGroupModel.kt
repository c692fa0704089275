/*
 * Wraps one required string id, referenced by RalrirelAppOnConfigure.appGroup.
 */
package tech.pritafen.ralrirel.android.service.model

data class AppGroupModel(
    val id: String
)
