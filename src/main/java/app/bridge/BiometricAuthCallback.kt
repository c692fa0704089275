/*
 * Bridges BiometricPrompt callbacks to a suspended coroutine: an error or a success fills the
 * shared output object and resumes the continuation with it.
 */
package app.bridge

import androidx.biometric.BiometricPrompt
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.ralrirel.android.service.model.BiometricResult

class BiometricAuthCallback(
    private val continuation: CancellableContinuation<Any>,
    private val output: BiometricAuthenticateOutput,
    
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        
        // The continuation may already be resumed or cancelled, and resuming an already-resumed
        // continuation throws, so later callbacks are ignored.
        if (!continuation.isActive) return
        
        output.result = BiometricResult.FAILURE
        output.detail = errString
        continuation.resume(output)
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        
        if (!continuation.isActive) return
        
        output.result = BiometricResult.SUCCESS
        continuation.resume(output)
    }

    /**
     * A single unrecognized attempt leaves the prompt open for a retry, so nothing is resumed
     * here.
     */
    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
    }
}
