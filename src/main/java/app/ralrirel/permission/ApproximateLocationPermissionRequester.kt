/*
 * Asks only for the approximate location permission, through the shared location request flow.
 */
package app.ralrirel.permission

import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes

class ApproximateLocationPermissionRequester : LocationPermissionRequester() {
    override val permissions = arrayOf(GeolocationPrecisionTypes.approximate.androidPermission)
}
