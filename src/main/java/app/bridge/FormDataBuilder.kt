/*
 * A function object that appends every entry of a Gson map as a field on a Ktor form builder.
 */
package app.bridge

import com.google.gson.internal.LinkedTreeMap
import io.ktor.client.request.forms.FormBuilder

class FormDataBuilder(private val fields: LinkedTreeMap<*, *>) : (FormBuilder) -> Unit {
    override fun invoke(builder: FormBuilder) {
        for ((key, value) in fields.entries) {
            // Throws at the first non-string key or value; entries appended before it stay on the
            // builder.
            if (key !is String || value !is String) {
                throw Exception("Ralrirel.MultipartFormDataError.onlyStringsAllowed")
            }
            builder.append(key, value)
        }
    }
}
