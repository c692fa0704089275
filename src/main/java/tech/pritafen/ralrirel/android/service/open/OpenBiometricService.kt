/*
 * Passes biometric availability checks and authentication on to the biometric service of the super
 * app that make attaches. Both calls go through requireSuperApp, so they throw if that super app
 * is gone.
 */
package tech.pritafen.ralrirel.android.service.open

import app.ralrirel.RalrirelSuperApp
import java.lang.ref.WeakReference
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateInput
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateOutput
import tech.pritafen.ralrirel.android.service.model.BiometricCheckStatusOutput
import tech.pritafen.ralrirel.android.service.model.BiometricConfigs

class OpenBiometricService : RalrirelOpenService() {
    companion object {
         /**
          * Holds the super app through a weak reference, so this service does not keep it alive.
          */
         internal fun make(superApp: RalrirelSuperApp): OpenBiometricService {
            val service = OpenBiometricService()
            service.superApp = WeakReference(superApp)
            return service
        }
    }

    fun checkStatus() : BiometricCheckStatusOutput {
        return requireSuperApp().superAppService.biometricService.checkAvailability()
    }

    /**
     * Maps the open input onto the internal input, passing the prompt info as the android config,
     * and casts the suspended result.
     */
    suspend fun authenticate(input: OpenBiometricAuthenticateInput) : BiometricAuthenticateOutput {
        return requireSuperApp()
            .superAppService
            .biometricService
            .authenticate(BiometricAuthenticateInput(
                useDevicePasswordAsFallback = input.useDevicePasswordAsFallback,
                android = BiometricConfigs(input.promptInfo)
            )) as BiometricAuthenticateOutput
    }

}
