/*
 * Calls functions registered in memory by namespace and name, returning null in place of Unit so
 * callers get either a real value or null.
 */
package app.bridge

import app.ralrirel.RalrirelSuperApp
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.service.model.MethodOnMemory

class DynamicMethodBridge(val superApp: RalrirelSuperApp) {
    var methods: HashMap<String, MethodOnMemory> = hashMapOf()

    var callback: ((Any?) -> Any?)? = null


    companion object {
    /**
     * Joins the namespace and name with an underscore: ui and open give ui_open, the key used in
     * methods.
     */
    fun methodKey(namespace: String, name: String): String {
        return "${namespace}_${name}"
    }
    }

    suspend fun invokeMethod(namespace: String, name: String, params: SharedMethodParams): Any? {
        val method = this.methods[methodKey(namespace, name)]
        // An unregistered key, or an entry whose fn is null, raises dynamic.method.not.found
        // before anything is called.
        val methodFn = method?.fn ?: throw Exception("dynamic.method.not.found")
        val result = methodFn(params)
        if (result is Unit) {
            return null
        }
        return result
    }



}
