/*
 * Fails a waiting location coroutine with a fixed error message, dropping the exception the task
 * reported.
 */
package app.bridge

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

class LocationFailureCallback(
        private val continuation: Continuation<Map<String, Double>>
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        continuation.resumeWithException(Exception("Ralrirel.GeolocationService.error.getting.location"))
    }
}
