package app.bridge

import app.ralrirel.RalrirelSuperApp
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.service.model.MethodOnMemory

class DynamicMethodBridge(val superApp: RalrirelSuperApp) {
    var methods: HashMap<String, MethodOnMemory> = hashMapOf()

    var callback: ((Any?) -> Any?)? = null


    companion object {
    fun methodKey(appId: String, name: String): String {
        return "${appId}_${name}"
    }
    }

    suspend fun invokeMethod(appId: String, name: String, params: SharedMethodParams): Any? {
        val method = this.methods[methodKey(appId, name)]
        val methodFn = method?.fn ?: throw Exception("dynamic.method.not.found")
        val result = methodFn(params)
        if (result is Unit) {
            return null
        }
        return result
    }



}
