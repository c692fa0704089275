/*
 * Carries a CSS query selector string naming a page element.
 */
package tech.pritafen.ralrirel.android.service.model

data class WebUIFocusModel(
    val querySelector: String
)
