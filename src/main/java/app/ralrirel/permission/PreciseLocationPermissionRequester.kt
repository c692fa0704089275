package app.ralrirel.permission

import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes

/** Precise location is asked together with approximate, so that the user may still grant the latter. */
class PreciseLocationPermissionRequester : LocationPermissionRequester() {
    /**
     * Both grants come back in one result map, which requestPermission reads.
     */
    override val permissions = arrayOf(
        GeolocationPrecisionTypes.precise.androidPermission,
        GeolocationPrecisionTypes.approximate.androidPermission
    )
}
