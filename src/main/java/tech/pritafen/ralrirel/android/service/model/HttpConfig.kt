/*
 * Optional request headers as raw JSON and an optional timeout value.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement

data class HttpConfig(
    val headers: JsonElement? = null,
    val timeout: Long? = null
)
