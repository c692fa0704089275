/*
 * Environment configuration reply: optional name, app list and free-form JSON config object.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonObject

data class ConfigureRalrirelEnvironmentResponse(
    val environment: String?,
    val apps: List<RalrirelAppOnConfigure>?,
    val config: JsonObject?
)
