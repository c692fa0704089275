/*
 * Answer to getConfigs: miniAppData and superAppData objects, as the bridge test expects.
 */
package tech.pritafen.ralrirel.android.service.model

data class GetConfigsDTO(
    val miniAppData: MiniAppDataDTO,
    val superAppData: SuperAppDataDTO
)
