/*
 * Optional biometric request settings; both fields default to null when omitted.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricAuthenticateInput(
    val useDevicePasswordAsFallback: Boolean? = null,
    val android: BiometricConfigs? = null
)
