/*
 * Wraps a scroll direction as free text, with no set of allowed values enforced.
 */
package tech.pritafen.ralrirel.android.service.model

data class ScrollDirectionChangedModel(
    val direction: String
)
