/*
 * Built by BridgeUtils.toBridgeMessageInput from page text, which it keeps unchanged as
 * rawMessageFromBridge.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement

data class BridgeMessageInput(
    val methodName: String,
    val promiseId: String,
    val args: JsonElement?,
    val rawMessageFromBridge: String
)
