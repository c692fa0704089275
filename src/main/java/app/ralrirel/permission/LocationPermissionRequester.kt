/*
 * Turns a location permission request into a GeolocationResponse. Subclasses choose which
 * permissions to ask, and requestPermission suspends until the player activity reports the grants,
 * then ranks precise above approximate.
 */
package app.ralrirel.permission

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.ralrirel.ui.ClosableActivity
import app.ralrirel.ui.ResumePermissionsLambda
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.ralrirel.android.service.model.GeolocationDetails
import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.ralrirel.android.service.model.GeolocationResponse
import tech.pritafen.ralrirel.android.service.model.GeolocationStatus

/** Asks the user for its [permissions] through the player activity and answers the resulting status. */
abstract class LocationPermissionRequester {
    abstract val permissions: Array<String>

    suspend fun requestPermission(activity: ClosableActivity, precision: GeolocationPrecisionTypes): GeolocationResponse {
        // The continuation resumes with a suspend function that is called at once to get the map
        // from each permission to its grant.
        val result = suspendCancellableCoroutine<suspend () -> Map<Any?, Any?>> { continuation ->
            activity.askPermissions(permissions, ResumePermissionsLambda(continuation))
        }()
        // a permission not asked this time keeps its current state
        fun granted(type: GeolocationPrecisionTypes) = result[type.androidPermission] as? Boolean
            ?: (ContextCompat.checkSelfPermission(activity, type.androidPermission) == PackageManager.PERMISSION_GRANTED)
        val precise = GeolocationPrecisionTypes.precise
        val approximate = GeolocationPrecisionTypes.approximate
        // Precise wins whatever was asked. Approximate gives GRANTED only when approximate was the
        // requested precision, and LIMITED otherwise. For example, asking for precise while the
        // user grants only approximate gives LIMITED.
        return when {
            granted(precise) -> GeolocationResponse(GeolocationStatus.GRANTED, GeolocationDetails(precise))
            granted(approximate) && precision == approximate ->
                GeolocationResponse(GeolocationStatus.GRANTED, GeolocationDetails(approximate))
            granted(approximate) -> GeolocationResponse(GeolocationStatus.LIMITED, GeolocationDetails(approximate))
            // With nothing granted, a rationale still to show means the user may be asked again
            // (DENIED); otherwise the answer is BLOCKED.
            ActivityCompat.shouldShowRequestPermissionRationale(activity, precision.androidPermission) ->
                GeolocationResponse(GeolocationStatus.DENIED, null)
            else -> GeolocationResponse(GeolocationStatus.BLOCKED, null)
        }
    }
}
