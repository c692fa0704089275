/*
 * Answers location questions for the web bridge, using the UI activity from the super app's
 * machine context. getPermissionStatus reads the granted permissions without prompting and maps
 * them to UNAVAILABLE, GRANTED, LIMITED, DENIED or BLOCKED. fetchLocationPermission prompts
 * through a requester chosen by precision. getCurrentPosition first runs the status check, then
 * suspends on a one-shot fused location request. All three paths first confirm location is enabled
 * through isProviderEnabled, getCurrentPosition by way of the status check.
 */
package app.bridge

import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.ralrirel.RalrirelSuperApp
import app.ralrirel.permission.ApproximateLocationPermissionRequester
import app.ralrirel.permission.LocationPermissionRequester
import app.ralrirel.permission.PreciseLocationPermissionRequester
import app.ralrirel.ui.ClosableActivity
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.suspendCoroutine
import tech.pritafen.ralrirel.android.service.model.GeolocationCheckInput
import tech.pritafen.ralrirel.android.service.model.GeolocationDetails
import tech.pritafen.ralrirel.android.service.model.GeolocationPrecisionTypes
import tech.pritafen.ralrirel.android.service.model.GeolocationRequestInput
import tech.pritafen.ralrirel.android.service.model.GeolocationResponse
import tech.pritafen.ralrirel.android.service.model.GeolocationStatus

class GeolocationHelper(private val superApp: RalrirelSuperApp) {

    /**
     * Reports the current location permission status without prompting the user.
     *
     * @param input Optional; the requested precision defaults to [GeolocationPrecisionTypes.precise].
     */
    fun getPermissionStatus(input: GeolocationCheckInput?): GeolocationResponse {
        val ctx = superApp.machineContext.requireUiActivity() as ClosableActivity
        val desiredPrecision = input?.precision ?: GeolocationPrecisionTypes.precise

        // UNAVAILABLE is reported only when both checks fail; on API 28 and later
        // isProviderEnabled ignores its argument, so both calls read the same device-wide location
        // switch.
        if (!isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return GeolocationResponse(status = GeolocationStatus.UNAVAILABLE, data = null)
        }

        // For an approximate request a coarse grant is enough for GRANTED, and the details report
        // precise when the fine permission is also held; coarse alone gives approximate, coarse
        // plus fine gives precise.
        if (desiredPrecision == GeolocationPrecisionTypes.approximate) {
            val approxGranted = ContextCompat.checkSelfPermission(ctx, GeolocationPrecisionTypes.approximate.androidPermission) ==
                    PackageManager.PERMISSION_GRANTED
            return if (approxGranted) {
                val config = if (ContextCompat.checkSelfPermission(ctx, GeolocationPrecisionTypes.precise.androidPermission) ==
                    PackageManager.PERMISSION_GRANTED)
                    GeolocationPrecisionTypes.precise else GeolocationPrecisionTypes.approximate
                GeolocationResponse(status = GeolocationStatus.GRANTED, data = GeolocationDetails(precision = config))
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, desiredPrecision.androidPermission)) {
                GeolocationResponse(status = GeolocationStatus.DENIED, data = null)
            } else {
                GeolocationResponse(status = GeolocationStatus.BLOCKED, data = null)
            }
        }

        // desiredPrecision == precise
        val fineGranted = ContextCompat.checkSelfPermission(ctx, GeolocationPrecisionTypes.precise.androidPermission) ==
                PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(ctx, GeolocationPrecisionTypes.approximate.androidPermission) ==
                PackageManager.PERMISSION_GRANTED

        // A precise request is GRANTED only when both permissions are held; coarse alone yields
        // LIMITED with approximate precision.
        return when {
            fineGranted && coarseGranted -> GeolocationResponse(
                status = GeolocationStatus.GRANTED,
                data = GeolocationDetails(precision = GeolocationPrecisionTypes.precise),
            )
            !fineGranted && coarseGranted -> GeolocationResponse(
                status = GeolocationStatus.LIMITED,
                data = GeolocationDetails(precision = GeolocationPrecisionTypes.approximate),
            )
            // On this path desiredPrecision is precise, so the rationale is checked for the fine
            // permission.
            !fineGranted && !coarseGranted && ActivityCompat.shouldShowRequestPermissionRationale(ctx, desiredPrecision.androidPermission) ->
                GeolocationResponse(status = GeolocationStatus.DENIED, data = null)
            else -> GeolocationResponse(status = GeolocationStatus.BLOCKED, data = null)
        }
    }

    /**
     * Asks the user for location permission with the requester matching the desired precision.
     *
     * @param input Optional; the requested precision defaults to [GeolocationPrecisionTypes.precise].
     */
    suspend fun fetchLocationPermission(input: GeolocationRequestInput?): Any? {
        // The cast throws if the current UI activity is not a ClosableActivity;
        // getPermissionStatus makes the same cast.
        val activity = superApp.machineContext.requireUiActivity() as ClosableActivity
        val desiredPrecision = input?.precision ?: GeolocationPrecisionTypes.precise

        if (!isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return GeolocationResponse(status = GeolocationStatus.UNAVAILABLE, data = null)
        }

        // Only precise selects the precise requester; any other precision falls to the approximate
        // one, and the requester's result is returned unchanged.
        val requester: LocationPermissionRequester = when (desiredPrecision) {
            GeolocationPrecisionTypes.precise -> PreciseLocationPermissionRequester()
            else -> ApproximateLocationPermissionRequester()
        }
        return requester.requestPermission(activity, desiredPrecision)
    }

    /**
     * Returns the device's current location once location permission is granted.
     *
     * Throws when location services are off or the permission is not granted.
     */
    suspend fun getCurrentPosition(): Any? {
        val activity = superApp.machineContext.requireUiActivity()
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        // Below Android 10 the check asks for precise, so both grants are needed; from Android 10
        // it asks for approximate, so a coarse grant is enough. For example, coarse-only on API 28
        // gives LIMITED and throws permissionNotGranted.
        val requestedPrecision = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            GeolocationPrecisionTypes.precise else GeolocationPrecisionTypes.approximate

        val permissionResult = getPermissionStatus(GeolocationCheckInput(requestedPrecision))

        // Only GRANTED continues; UNAVAILABLE and every other status become exceptions whose
        // messages are error keys.
        when (permissionResult.status) {
            GeolocationStatus.UNAVAILABLE -> throw Exception("Ralrirel.PermissionError.locationNotEnable")
            GeolocationStatus.GRANTED -> {}
            else -> throw Exception("Ralrirel.PermissionError.permissionNotGranted")
        }

        // Permission-level granularity lets the fix follow the permission actually held, so a
        // coarse-only grant still yields an approximate location.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
            .build()

        // Bridges the Play services task into the coroutine by passing the continuation to both
        // listeners; the null cancellation token means the request is not cancelled from here.
        // Success results go through FunctionSuccessListener, which casts them to Location?.
        return suspendCoroutine { continuation ->
            fusedLocationClient.getCurrentLocation(request, null)
                .addOnSuccessListener(
                    FunctionSuccessListener(
                    callback = LocationSuccessCallback(continuation)
                ))
                .addOnFailureListener(
                    LocationFailureCallback(continuation)
                )
        }
    }

    // ---- Internal helpers ----

    private fun isProviderEnabled(provider: String): Boolean {
        // The !! throws if the system returns no LocationManager.
        val locationManager = ContextCompat.getSystemService(
            superApp.machineContext.requireUiActivity(),
            LocationManager::class.java,
        )!!
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(provider)
        }
    }
}
