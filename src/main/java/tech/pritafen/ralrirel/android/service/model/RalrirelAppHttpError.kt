/*
 * Gson-exposed HTTP error: a response plus a request that defaults to empty headers.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.annotations.Expose

data class RalrirelAppHttpError(
    @Expose val response: RalrirelAppHttpErrorResponse,
    @Expose val request: HttpErrorRequest = HttpErrorRequest()
)
