/*
 * Five possible location permission or availability outcomes for GeolocationResponse.
 */
package tech.pritafen.ralrirel.android.service.model

enum class GeolocationStatus {
    GRANTED,
    LIMITED,
    DENIED,
    BLOCKED,
    UNAVAILABLE
}
