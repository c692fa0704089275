/*
 * Wraps one non-null BiometricCheckStatus in an object with a status field.
 */
package tech.pritafen.ralrirel.android.service.model

data class BiometricCheckStatusOutput(
    val status: BiometricCheckStatus
)
