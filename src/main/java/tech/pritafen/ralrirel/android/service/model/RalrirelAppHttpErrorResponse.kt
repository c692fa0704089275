/*
 * Exposed error response whose data may be any value, not only text.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.annotations.Expose

data class RalrirelAppHttpErrorResponse(
    @Expose val data: Any?,
    @Expose val status: Int,
    @Expose val headers: Map<String, String>
)
