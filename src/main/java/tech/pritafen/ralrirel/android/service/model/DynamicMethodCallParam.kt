/*
 * Namespace, method name and raw JSON args of a dynamic call, all nullable.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement

data class DynamicMethodCallParam(
    val namespace: String?,
    val methodName: String?,
    val args: JsonElement?
)
