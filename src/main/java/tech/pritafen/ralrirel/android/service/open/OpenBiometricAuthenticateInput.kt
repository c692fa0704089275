/*
 * Public biometric input: a required prompt plus an optional device-password fallback, null by
 * default.
 */
package tech.pritafen.ralrirel.android.service.open

import tech.pritafen.ralrirel.android.service.model.BiometricPromptInfo

data class OpenBiometricAuthenticateInput(
    val promptInfo: BiometricPromptInfo,
    val useDevicePasswordAsFallback: Boolean? = null
)
