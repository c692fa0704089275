/*
 * Fetches the environment config for the owner's super-app context through the player service's
 * config client, using a plain or forced-refresh call according to the refresh flag, and saves the
 * response on that context.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

class FetchEnvironmentConfig(
    val owner: RalrirelSuperApp,
    val refresh: Boolean,
) {

    suspend operator fun invoke(): ConfigureRalrirelEnvironmentResponse? {
        // A null context or package name throws, and this check runs before the environment key is
        // looked at.
        val packageName = owner.superAppContext?.packageName
            ?: throw Exception("SuperAppErrors.invalidContextConfiguration")
        val envKey = owner.superAppContext?.environmentKey ?: return null

        val envResponse: ConfigureRalrirelEnvironmentResponse? = if (!refresh) {
            owner.playerService.configClient.getEnvironmentConfig(
                environmentKey = envKey,
                packageName = packageName
            )
        } else {
            owner.playerService.configClient.forceRefreshEnvironmentConfig(
                environmentKey = envKey,
                packageName = packageName
            )
        }

        // Stored even when the response is null, replacing any earlier config.
        owner.superAppContext?.environmentConfig = envResponse
        return envResponse
    }
}
