/*
 * Three optional texts for the biometric prompt: title, subtitle, cancel label.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricPromptInfo(
    val title: String?,
    val subtitle: String?,
    val cancelButton: String?
)
