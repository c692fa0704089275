/*
 * Carries one deeplink URL string, the kind DeeplinkParser.parse reads.
 */
package tech.pritafen.ralrirel.android.service.model

data class DeeplinkInput(
    val url: String
)
