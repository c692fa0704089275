/*
 * Two-valued outcome stored in BiometricAuthenticateOutput.result.
 */
package tech.pritafen.ralrirel.android.service.model

enum class BiometricResult {
    SUCCESS,
    FAILURE
}
