package util

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object InitParamsConverter {
    /** A workspace's init params, given as a JSON object's text or as a JSON string holding one. */
    fun convert(initializationParams: String?): JsonObject? {
        // Null, empty or blank text gives null.
        if (initializationParams.isNullOrBlank()) return null
        // Malformed JSON throws from JsonParser.
        val element = JsonParser.parseString(initializationParams)
        return when {
            element.isJsonObject -> element.asJsonObject
            // A quoted JSON text is unwrapped once more, e.g. "{\"a\":1}" in quotes gives {"a":1};
            // arrays, numbers, booleans and JSON null give null.
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> convert(element.asString)
            else -> null
        }
    }
}
