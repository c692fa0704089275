/*
 * Registers a batch of RAW methods on the bridge and installs a single listener for them, as a
 * two-argument function value. Each descriptor becomes an entry whose handler is an empty
 * RawListenerHolder.
 */
package app.ralrirel

import app.bridge.DynamicMethodBridge
import app.bridge.RawListenerHolder
import tech.pritafen.ralrirel.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.ralrirel.android.service.model.MethodOnMemory
import tech.pritafen.ralrirel.android.service.model.MethodType

internal class ExposeRawMethodsRef(private val bridge: DynamicMethodBridge) :
    (List<ExposedMethodDescriptor>, (Any?) -> Any?) -> Unit {
    override fun invoke(methods: List<ExposedMethodDescriptor>, listener: (Any?) -> Any?) {
        // The listener is set once for the whole batch, before the loop, and replaces any earlier
        // bridge callback.
        bridge.callback = listener
        methods.forEach {
            val type = MethodType.RAW
            val namespace = it.namespace
            val methodName = it.methodName
            val fn = RawListenerHolder(null)
            val key = DynamicMethodBridge.methodKey(namespace, methodName)
            val existingMethod = bridge.methods[key]
            // A conflict partway through throws after earlier descriptors are registered and the
            // callback is replaced, so the batch is not all-or-nothing.
            if (existingMethod != null && existingMethod.type != type) {
                throw Exception("api.already.exposed")
            }
            bridge.methods[key] = MethodOnMemory(
                type,
                namespace,
                methodName,
                fn,
            )
        }
    }
}
