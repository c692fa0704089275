package tech.pritafen.ralrirel.android.publicModels

/** A raw method call of a mini-app, to be answered later through RawBridge.answerPromise. */
data class DynamicMethodAddressableMessage(
    val promiseId: String,
    val slug: String,
    val rawMessage: String,
    val instanceId: String
)
