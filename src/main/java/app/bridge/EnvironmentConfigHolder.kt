package app.bridge

import tech.pritafen.ralrirel.ralrirel_android.R
import util.ContextInitializer

/** The Ralrirel platform's addresses, read from the settings in res/values/ralrirel_settings.xml. */
data class RalrirelEnvironment(
    val envName: String,
    val configApi: String,
    val shareApi: String,
    val ralrirelPubKey: String
)

/** Holds the platform environment; a host app overrides the settings with string resources of the same names. */
class EnvironmentConfigHolder {
    /**
     * Read once on first use: ContextInitializer.context must be set by then, and later changes
     * are not seen.
     */
    val current: RalrirelEnvironment by lazy {
        val context = ContextInitializer.context
        RalrirelEnvironment(
            envName = context.getString(R.string.ralrirel_environment_name),
            configApi = context.getString(R.string.ralrirel_config_api_url_format),
            shareApi = context.getString(R.string.ralrirel_share_api_url_format),
            ralrirelPubKey = context.getString(R.string.ralrirel_config_public_key)
        )
    }

    /**
     * Answers the same instance on every call.
     */
    fun currentEnvironment(): RalrirelEnvironment = current
}
