/*
 * Converts an org.json object into an Android Bundle, recursing into nested objects and into
 * objects inside arrays. It also supplies a Gson set up for JSON parsing. Leaf values are stored
 * by their runtime type through putAny, which drops any type it does not match.
 */
package tech.pritafen.ralrirel.android.utils

import adapters.StringTypeAdapter
import android.os.Bundle
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

class JsonUtils {
    companion object {
        /**
         * Calls the Bundle setter that matches the value's runtime type. Null and unmatched types
         * store nothing.
         */
        private fun Bundle.putAny(key: String, value: Any?) =
            value?.let {
                when (it) {
                    is Int      -> putInt(key, it)
                    is Double   -> putDouble(key, it)
                    is Long   -> putLong(key, it)
                    is Boolean  -> putBoolean(key, it)
                    is Float    -> putFloat(key, it)
                    is String   -> putString(key, it)
                    is Bundle   -> putBundle(key, it)
                    is ArrayList<*> -> {
                        // For lists, only the first element's type is checked to choose the
                        // parcelable list setter.
                        if (it.isEmpty()) {
                            return@let
                        }
                        (it.first()).let { first ->
                            when (first) {
                                is Parcelable, is Serializable -> {
                                    val arrayList = it as? ArrayList<Parcelable>
                                    arrayList?.let { putParcelableArrayList(key, arrayList) }
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            } ?: Unit

        fun convertJSONObjectToBundle(from: JSONObject): Bundle {
            return Bundle().apply {
                // Each key is handled by its value's type. JSONObject.NULL matches no case in
                // putAny, so null members are absent from the Bundle.
                from.keys().forEach { key ->
                    when (val value = from[key]) {
                        is JSONArray -> {
                            val list = arrayListOf<Any>()
                            for (i in 0 until value.length()) {
                                val any = value[i]
                                // Objects inside an array become Bundles, so a list of them can be
                                // stored as a parcelable list. Other elements are added as they
                                // are.
                                list.add(if (any is JSONObject) convertJSONObjectToBundle(any) else any)
                            }
                            // An empty array leaves its key out of the Bundle rather than storing
                            // an empty list.
                            if (list.size > 0)
                                putAny(key, list)
                        }
                        is JSONObject -> putBundle(key, convertJSONObjectToBundle(value))
                        else -> putAny(key, value)
                    }
                }
            }
        }

        /**
         * This is a getter, so each access builds a new Gson. Nulls are written, untyped numbers
         * parse as Long when they are integral and as Double otherwise, and Strings go through
         * StringTypeAdapter.
         */
        val baseGson: Gson get() {
            return GsonBuilder()
                .serializeNulls()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .registerTypeAdapter(String::class.java, StringTypeAdapter())
                .create()
        }
    }
}
