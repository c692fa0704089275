/*
 * Workspace answer wrapping a single RalrirelAppStateDTO state.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppWorkspaceResponseDTO(
    val state: RalrirelAppStateDTO
)
