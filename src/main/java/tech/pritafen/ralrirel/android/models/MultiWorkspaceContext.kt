/*
 * Multi-workspace settings: disabled by default, with an optional albCookie.
 */
package tech.pritafen.ralrirel.android.models

data class MultiWorkspaceContext(
    val enabled: Boolean = false,
    val albCookie: String? = null
)
