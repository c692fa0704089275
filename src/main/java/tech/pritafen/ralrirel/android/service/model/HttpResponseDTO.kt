/*
 * Successful response: body text, status, header map and optional status text.
 */
package tech.pritafen.ralrirel.android.service.model

data class HttpResponseDTO(
    val data: String?,
    val status: Int,
    val headers: Map<String, String>,
    val statusText: String? = null
)
