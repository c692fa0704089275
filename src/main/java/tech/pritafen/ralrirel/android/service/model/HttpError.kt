/*
 * Exception carrying an HttpErrorResponse; its message embeds the status, e.g. HttpError(404).
 */
package tech.pritafen.ralrirel.android.service.model

class HttpError(
    val response: HttpErrorResponse,
    val request: HttpErrorRequest = HttpErrorRequest()
) : Exception("HttpError(${response.status})")
