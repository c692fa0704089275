package app.ralrirel

import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

class FetchEnvironmentConfig(
    val owner: RalrirelSuperApp,
    val refresh: Boolean,
) {

    suspend operator fun invoke(): ConfigureRalrirelEnvironmentResponse? {
        val packageName = owner.superAppContext?.packageName
            ?: throw Exception("SuperAppErrors.invalidContextConfiguration")
        val envKey = owner.superAppContext?.environmentKey ?: return null

        val envResponse: ConfigureRalrirelEnvironmentResponse? = if (!refresh) {
            owner.playerService.configClient.getEnvironmentConfig(
                appId = envKey,
                env = packageName
            )
        } else {
            owner.playerService.configClient.forceRefreshEnvironmentConfig(
                appId = envKey,
                env = packageName
            )
        }

        owner.superAppContext?.environmentConfig = envResponse
        return envResponse
    }
}
