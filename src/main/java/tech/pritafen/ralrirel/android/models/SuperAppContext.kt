/*
 * Holds shared app settings: version, environment key, theme and package name are fixed at
 * construction, while debug mode, workspace context, language override, insets, current app
 * context, environment configuration, alternative infrastructure, timeout and banner flag are vars
 * that can be reassigned later.
 */
package tech.pritafen.ralrirel.android.models

import tech.pritafen.ralrirel.android.publicModels.AlternativeInfrastructure
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse

data class SuperAppContext(
    val version: String,
    val environmentKey: String,
    val theme: ThemeConfig,
    var debugMode: Boolean = false,
    var multiWorkspaceContext: MultiWorkspaceContext = MultiWorkspaceContext(),
    var forceLanguage: String? = null,
    val packageName: String = "",
    var safeAreaInsets: SafeAreaInsets? = null,
    var currentRalrirelAppContext: RalrirelAppContext? = null,
    var environmentConfig: ConfigureRalrirelEnvironmentResponse? = null,
    var alternativeInfrastructure: AlternativeInfrastructure? = null,
    var maxConfigureTimeout: Long? = 20000L,
    var showWorkspaceBanner: Boolean = false
)
