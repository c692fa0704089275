package adapters

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Reads a String field from any JSON value: a value that is not a string is kept as its JSON text. */
class StringTypeAdapter : TypeAdapter<String>() {
    /**
     * Always writes a JSON string or null, so a value read from a number is written back as a
     * string.
     */
    override fun write(out: JsonWriter, value: String?) {
        out.value(value)
    }

    /**
     * For example, 42 reads as "42" and {"a":1} as the text {"a":1}; JSON null stays null.
     */
    override fun read(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        JsonToken.STRING -> reader.nextString()
        else -> JsonParser.parseReader(reader).toString()
    }
}
