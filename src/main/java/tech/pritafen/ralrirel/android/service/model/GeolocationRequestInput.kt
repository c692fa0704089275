/*
 * Optional precision for a location request, null when the caller omits it.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationRequestInput(
    val precision: GeolocationPrecisionTypes? = null
)
