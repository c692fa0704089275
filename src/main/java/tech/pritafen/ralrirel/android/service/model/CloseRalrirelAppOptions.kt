/*
 * Two boolean close options, each defaulting to false in the constructor.
 */
package tech.pritafen.ralrirel.android.service.model

data class CloseRalrirelAppOptions(
    val keepPlayer: Boolean = false,
    val closeStack: Boolean = false
)
