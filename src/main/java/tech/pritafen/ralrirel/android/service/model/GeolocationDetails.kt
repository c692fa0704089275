/*
 * Carries the non-null precision reported inside a GeolocationResponse.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationDetails(
    val precision: GeolocationPrecisionTypes
)
