/*
 * Three possible outcomes of a biometric availability check, wrapped by
 * BiometricCheckStatusOutput.
 */
package tech.pritafen.ralrirel.android.service.model

enum class BiometricCheckStatus {
    AVAILABLE,
    NOT_SUPPORTED,
    UNAVAILABLE
}
