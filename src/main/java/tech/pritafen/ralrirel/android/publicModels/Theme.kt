/*
 * Carries a single optional background color, kept as unparsed text.
 */
package tech.pritafen.ralrirel.android.publicModels

data class Theme(
    val backgroundColor: String?
)
