/*
 * Maps each precision to its Android permission: precise to fine, approximate to coarse location.
 */
package tech.pritafen.ralrirel.android.service.model

import android.Manifest

enum class GeolocationPrecisionTypes(val androidPermission: String) {
    precise(Manifest.permission.ACCESS_FINE_LOCATION),
    approximate(Manifest.permission.ACCESS_COARSE_LOCATION)
}
