/*
 * Registered callable: its kind, namespace, name and suspending handler taking SharedMethodParams.
 */
package tech.pritafen.ralrirel.android.service.model

import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

data class MethodOnMemory(
    val type: MethodType,
    val namespace: String,
    val methodName: String,
    val fn: suspend (SharedMethodParams) -> Any?
)
