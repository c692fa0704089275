/*
 * Parses bridge text with Gson into a BridgeMessageInput; args stays an unparsed JsonElement,
 * possibly null.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonParser

object BridgeUtils {
    /** Reads the page's {methodName, promiseId, args} message, keeping the raw text. */
    fun toBridgeMessageInput(bridgeMessage: String): BridgeMessageInput {
        // Text that is not a JSON object throws here; a missing methodName throws on the next
        // line.
        val json = JsonParser.parseString(bridgeMessage).asJsonObject
        return BridgeMessageInput(
            methodName = json.get("methodName").asString,
            promiseId = json.get("promiseId")?.takeIf { !it.isJsonNull }?.asString ?: "",
            args = json.get("args"),
            rawMessageFromBridge = bridgeMessage
        )
    }
}
