/*
 * Registers a suspend handler as a NATIVE method on the super app's dynamic method bridge, stored
 * under a key built from namespace and method name. Callers use an instance as a three-argument
 * function value.
 */
package app.ralrirel

import app.bridge.DynamicMethodBridge
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.service.model.MethodOnMemory
import tech.pritafen.ralrirel.android.service.model.MethodType

internal class ExposeMethodRef(private val superApp: RalrirelSuperApp) :
    (String, String, suspend (SharedMethodParams) -> Any?) -> Unit {
    override fun invoke(namespace: String, methodName: String, fn: suspend (SharedMethodParams) -> Any?) {
        val bridge = superApp.dynamicMethodBridge
        val type = MethodType.NATIVE
        val key = DynamicMethodBridge.methodKey(namespace, methodName)
        val existingMethod = bridge.methods[key]
        // Exposing the same key again as NATIVE replaces the earlier handler. Only a key already
        // held by another method type is rejected.
        if (existingMethod != null && existingMethod.type != type) {
            throw Exception("api.already.exposed")
        }
        bridge.methods[key] = MethodOnMemory(
            type,
            namespace,
            methodName,
            fn
        )
    }
}
