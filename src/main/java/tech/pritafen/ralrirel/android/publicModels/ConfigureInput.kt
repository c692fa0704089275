/*
 * Bundles the settings used to configure the library: a Context, version and environment key, plus
 * optional pinning, infrastructure, theme and debug settings that fall back to defaults.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context

/**
 * maxConfigureTimeout and showWorkspaceBanner are var, so they can change after construction; the
 * timeout defaults to 20000 and may be null.
 */
data class ConfigureInput(
    val context: Context,
    val version: String,
    val environmentKey: String,
    @Deprecated("It no longer works and will be removed in the next major version.") val sandbox: Boolean = false,
    val certificatePinningConfig: CertificatePinningConfig? = null,
    val debugMode: Boolean = false,
    val prefetchResources: Boolean = false,
    val alternativeInfrastructure: AlternativeInfrastructure? = null,
    var maxConfigureTimeout: Long? = 20000L,
    var showWorkspaceBanner: Boolean = false,
    val theme: ThemeConfig? = null
)
