/*
 * Android-side biometric options, holding one optional BiometricPromptInfo.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricConfigs(
    val promptInfo: BiometricPromptInfo?
)
