package app.bridge

import com.google.android.gms.tasks.OnSuccessListener

class FunctionSuccessListener (
    private val callback: LocationCallbackFunction
) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        callback(result)
    }
}
