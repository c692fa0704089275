/*
 * Bundles a slug, optional JSON init and restoration objects, and a reset-stack flag defaulting to
 * false.
 */
package tech.pritafen.ralrirel.android.models

import com.google.gson.JsonObject

data class OpenInput(
    val slug: String,
    val initParams: JsonObject? = null,
    val restorationContext: JsonObject? = null,
    val resetStack: Boolean = false
)
