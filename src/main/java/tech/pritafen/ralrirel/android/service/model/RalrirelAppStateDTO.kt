/*
 * Bundles one mini app's state: permission is untyped, while extras, dev key, focused app and
 * group may be null.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppStateDTO(
    val permission: Any,
    val miniAppBootstrapUrl: String,
    val slug: String,
    val initializationParams: String,
    val extras: RalrirelAppExtrasDTO?,
    val devEnvKey: String?,
    val focusedRalrirelApp: String?,
    val appGroupId: String?
)
