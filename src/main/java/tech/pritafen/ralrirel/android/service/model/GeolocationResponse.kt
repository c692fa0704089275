/*
 * Location answer: a GeolocationStatus plus details that may be null.
 */
package tech.pritafen.ralrirel.android.service.model

data class GeolocationResponse(
    val status: GeolocationStatus,
    val data: GeolocationDetails?
)
