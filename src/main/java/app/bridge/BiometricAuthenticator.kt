/*
 * Checks whether strong biometrics can be used and, if so, shows a BiometricPrompt and suspends
 * until BiometricAuthCallback resumes with the result. authenticate calls checkAvailability first
 * and returns a FAILURE output without showing any prompt when hardware or enrollment is not
 * ready. The prompt, its info and its executor are kept in lateinit fields that each authenticate
 * call overwrites before reading them.
 */
package app.bridge

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.ralrirel.RalrirelSuperApp
import java.util.concurrent.Executor
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateInput
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.ralrirel.android.service.model.BiometricCheckStatus
import tech.pritafen.ralrirel.android.service.model.BiometricCheckStatusOutput
import tech.pritafen.ralrirel.android.service.model.BiometricResult

class BiometricAuthenticator(private val superApp: RalrirelSuperApp) {
    /**
     * These are assigned only inside authenticate, and reading one before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt

    fun checkAvailability(): BiometricCheckStatusOutput {
        val biometricManager = BiometricManager.from(superApp.machineContext.requireAndroidContext())
        // Maps the platform code for BIOMETRIC_STRONG to a status: missing or unsupported hardware
        // becomes NOT_SUPPORTED, while busy hardware, a pending security update or no enrolled
        // biometric becomes UNAVAILABLE.
        when (biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                return BiometricCheckStatusOutput(status = BiometricCheckStatus.AVAILABLE)

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> return BiometricCheckStatusOutput(status = BiometricCheckStatus.NOT_SUPPORTED)
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> return BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> return BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> return BiometricCheckStatusOutput(status = BiometricCheckStatus.NOT_SUPPORTED)
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> return BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
        }

        // Any other code, such as BIOMETRIC_STATUS_UNKNOWN, falls back to UNAVAILABLE.
        return BiometricCheckStatusOutput(status = BiometricCheckStatus.UNAVAILABLE)
    }

    @Suppress("TooGenericExceptionThrown")
    suspend fun authenticate(input: BiometricAuthenticateInput): Any? {
        val appContext = superApp.machineContext

        val availability = checkAvailability()
        if (availability.status != BiometricCheckStatus.AVAILABLE) {
            // Callers get a FAILURE result with the availability status as the second argument,
            // not an exception.
            return BiometricAuthenticateOutput(BiometricResult.FAILURE, availability.status)
        }

        return suspendCancellableCoroutine { continuation ->
            val promptInfoConfig = input.android?.promptInfo
            val title = promptInfoConfig?.title
            val subtitle = promptInfoConfig?.subtitle
            val cancelButton = promptInfoConfig?.cancelButton

            // All three prompt texts are required, and a missing one makes the suspended call
            // throw instead of showing a prompt.
            if (promptInfoConfig == null || title == null || subtitle == null || cancelButton == null) {
                continuation.resumeWithException(Exception("BiometricsServiceError.promptInputRequired"))
                return@suspendCancellableCoroutine
            }

            val promptBuilder = BiometricPrompt.PromptInfo.Builder()
            // The main executor runs the callbacks on the UI thread.
            executor = ContextCompat.getMainExecutor(appContext.requireAndroidContext())

            promptBuilder.setTitle(title)
            promptBuilder.setSubtitle(subtitle)
            val useDevicePasswordAsFallback = input.useDevicePasswordAsFallback == true
            // With device credential allowed, the system supplies its own fallback and a negative
            // button text is not permitted. Biometric-only prompts need one, hence the else
            // branch.
            if (useDevicePasswordAsFallback) {
                promptBuilder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                        or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
            } else {
                promptBuilder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                )
                promptBuilder.setNegativeButtonText(cancelButton)
            }

            promptInfo = promptBuilder.build()

            // Created empty here, the callback fills in result and detail before resuming with it.
            val output = BiometricAuthenticateOutput()

            (appContext.requireUiActivity() as FragmentActivity).let { activity ->
                biometricPrompt = BiometricPrompt(
                    activity, executor,
                    BiometricAuthCallback(continuation, output)
                )
            }

            // Shows the prompt, and the coroutine stays suspended until the callback resumes it or
            // the caller is cancelled.
            biometricPrompt.authenticate(promptInfo)
        }
    }
}
