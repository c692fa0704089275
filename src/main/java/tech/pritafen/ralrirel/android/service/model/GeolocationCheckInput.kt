/*
 * Optional precision for a location check; null leaves it unspecified.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationCheckInput(
    val precision: GeolocationPrecisionTypes? = null
)
