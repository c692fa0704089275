/*
 * Adapts a Play services success listener to a location callback by casting each result to a
 * nullable Location.
 */
package app.bridge

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener

class FunctionSuccessListener (
    private val callback: LocationSuccessCallback
) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        callback(result as Location?)
    }
}
