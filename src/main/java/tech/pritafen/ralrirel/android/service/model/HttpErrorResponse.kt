/*
 * Failed response: body text, status code and headers as a string map.
 */
package tech.pritafen.ralrirel.android.service.model

data class HttpErrorResponse(
    val data: String?,
    val status: Int,
    val headers: Map<String, String>
)
