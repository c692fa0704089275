package app.bridge

import android.location.Location
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the continuation with the device position,
 * or fails it when no location is available.
 */
class LocationSuccessCallback(
    private val continuation: Continuation<Map<String, Double>>
) : (Location?) -> Unit {
    /**
     * A null location fails the continuation instead of resuming with a partial or empty map.
     */
    override fun invoke(location: Location?) {
        if (location != null) {
            val position = mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
            )

            // Values are the degrees reported by Location, under the keys "latitude" and
            // "longitude".
            continuation.resume(position)
        } else {
            continuation.resumeWithException(Exception("Ralrirel.GeolocationService.cannot.get.location"))
        }
    }
}
