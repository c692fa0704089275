/*
 * A mini-app open request; initParams is its only mutable field.
 */
package tech.pritafen.ralrirel.android.models

import com.google.gson.JsonObject

data class OpenRalrirelAppIntent(
    val type: RalrirelAppOpenType,
    val action: String,
    val context: Any? = null,
    var initParams: JsonObject? = null
)
