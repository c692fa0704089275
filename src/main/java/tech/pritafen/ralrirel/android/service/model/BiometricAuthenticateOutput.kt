/*
 * Mutable result pair: a success or failure outcome plus an untyped detail.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricAuthenticateOutput(
    var result: BiometricResult? = null,
    var detail: Any? = null
)
