package tech.pritafen.ralrirel.android

import tech.pritafen.ralrirel.android.publicModels.ExposedMethodDescriptor

/** Exposes methods whose calls the host receives raw (DynamicMethodAddressableMessage) and answers later. */
class RawBridge internal constructor(
    private val exposeRawMethodsRef: (List<ExposedMethodDescriptor>, (Any?) -> Any?) -> Unit,
    private val rawAnswerPromiseRef: (String, String, Boolean) -> Unit
) {
    /**
     * The listener gets each call to these methods; the page waits until answerPromise gets its
     * promiseId.
     */
    fun exposeMethods(methods: List<ExposedMethodDescriptor>, listener: (Any?) -> Any?) {
        exposeRawMethodsRef(methods, listener)
    }

    /** Settles the page's promise [promiseId] with [result], a JSON value. */
    fun answerPromise(promiseId: String, result: String, success: Boolean) {
        rawAnswerPromiseRef(promiseId, result, success)
    }
}
