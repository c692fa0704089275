/*
 * Mutable request part of an HTTP error, with headers as raw JSON.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.JsonElement
import com.google.gson.annotations.Expose

data class HttpErrorRequest(
    @Expose var headers: JsonElement? = null
)
