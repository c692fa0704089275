/*
 * Like HttpResponseDTO, but data is untyped instead of text.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppHttpResponseDTO(
    val data: Any?,
    val status: Int,
    val statusText: String?,
    val headers: Map<String, String>
)
