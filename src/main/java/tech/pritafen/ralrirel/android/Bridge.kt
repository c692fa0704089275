package tech.pritafen.ralrirel.android

import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

/** Exposes host functions that a mini-app calls with the bridge method "dynamicMethod". */
class Bridge internal constructor(
    private val exposeMethodRef: (String, String, suspend (SharedMethodParams) -> Any?) -> Unit
) {
    /**
     * Only forwards; the machine that built this Bridge does the registration.
     */
    fun exposeMethod(namespace: String, methodName: String, fn: suspend (SharedMethodParams) -> Any?) {
        exposeMethodRef(namespace, methodName, fn)
    }
}
