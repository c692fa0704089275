/*
 * Groups the open services in one object. make builds the biometric service bound to the given
 * super app, and the internal constructor keeps creation inside the module.
 */
package tech.pritafen.ralrirel.android.service.open

import app.ralrirel.RalrirelSuperApp

class RalrirelOpenServicesFacade internal constructor(
    val biometricService: OpenBiometricService,
) {

    companion object {
        internal fun make(superApp: RalrirelSuperApp): RalrirelOpenServicesFacade {
            return RalrirelOpenServicesFacade(
                biometricService = OpenBiometricService.make(superApp)
            )
        }
    }

}
