/*
 * Names a raw-bridge method by namespace and method name.
 */
package tech.pritafen.ralrirel.android.publicModels

data class ExposedMethodDescriptor(
    val namespace: String,
    val methodName: String
)
