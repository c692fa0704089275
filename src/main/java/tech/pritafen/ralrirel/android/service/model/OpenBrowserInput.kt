/*
 * A URL to open and an in-app flag, both nullable.
 */
package tech.pritafen.ralrirel.android.service.model

data class OpenBrowserInput(
    val url: String?,
    val inApp: Boolean?
)
