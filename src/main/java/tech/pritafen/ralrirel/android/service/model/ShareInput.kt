/*
 * Share content: optional text and optional link, both null by default.
 */
package tech.pritafen.ralrirel.android.service.model

data class ShareInput(
    val text: String? = null,
    val link: String? = null
)
