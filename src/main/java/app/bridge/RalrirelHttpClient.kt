/*
 * Wraps an HttpService so that each HTTP verb goes through request, which calls the service and
 * converts the reply into the app's response DTO. Bodies whose content-type header starts with
 * application/json are parsed into Gson trees on both the success and the error path. Service
 * HttpErrors are rewrapped as SuperAppServiceError, carrying the status, the headers, the parsed
 * body and the request headers. Coroutine timeouts become an exception with an error key, and any
 * other exception is logged and rethrown.
 */
package app.bridge

import android.util.Log
import com.google.gson.JsonParser
import kotlinx.coroutines.TimeoutCancellationException
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpError
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpErrorResponse
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpResponseDTO
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpError
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO
import tech.pritafen.ralrirel.android.service.model.SuperAppServiceError

/**
 * httpService is a var, so the service used by later requests can be swapped.
 */
class RalrirelHttpClient(var httpService: HttpService) {

    suspend fun get(params: HttpCallParams): RalrirelAppHttpResponseDTO =
        request(HttpMethod.GET, params)

    suspend fun post(params: HttpCallParams): RalrirelAppHttpResponseDTO =
        request(HttpMethod.POST, params)

    suspend fun put(params: HttpCallParams): RalrirelAppHttpResponseDTO =
        request(HttpMethod.PUT, params)

    suspend fun delete(params: HttpCallParams): RalrirelAppHttpResponseDTO =
        request(HttpMethod.DELETE, params)

    suspend fun patch(params: HttpCallParams): RalrirelAppHttpResponseDTO =
        request(HttpMethod.PATCH, params)

    suspend fun head(params: HttpCallParams): RalrirelAppHttpResponseDTO =
        request(HttpMethod.HEAD, params)

    suspend fun options(params: HttpCallParams): RalrirelAppHttpResponseDTO =
        request(HttpMethod.OPTIONS, params)

    // ---- Core ----

    suspend fun request(method: HttpMethod, params: HttpCallParams): RalrirelAppHttpResponseDTO {
        return try {
            httpService.callHttpMethod(method, params).toResponse()
        } catch (error: HttpError) {
            Log.e(TAG, "HttpError on request", error)

            val rawData = error.response.data
            val headers = error.response.headers
            // The lookup uses the exact key content-type, so a value such as application/json;
            // charset=utf-8 still matches; the body is cast to String, which throws if a
            // JSON-typed body is not a String.
            val parsedData = if (headers["content-type"]?.startsWith("application/json") == true)
                JsonParser.parseString(rawData as String)
            else
                rawData

            val errorResponse = RalrirelAppHttpErrorResponse(
                data = parsedData,
                status = error.response.status,
                headers = error.response.headers,
            )

            val appError = RalrirelAppHttpError(response = errorResponse)
            // Request headers are copied into the app error only when the failed request had any.
            error.request.headers?.let { appError.request.headers = it }

            throw SuperAppServiceError(appError)
        } catch (timeout: TimeoutCancellationException) {
            throw Exception("Ralrirel.HttpServiceError.timeOutExceeded")
        } catch (exception: Exception) {
            Log.e(TAG, "GenericException on request", exception)
            throw exception
        }
    }

    // ---- Internal conversions ----

    private fun HttpResponseDTO.toResponse(): RalrirelAppHttpResponseDTO {
        val rawData = this.data
        val parsedData = if (headers["content-type"]?.startsWith("application/json") == true) {
            JsonParser.parseString(rawData as String)
        } else {
            rawData
        }

        return RalrirelAppHttpResponseDTO(
            data = parsedData,
            status = status,
            statusText = statusText,
            headers = headers
        )
    }

    companion object {
        private const val TAG = "RalrirelAppHttpService"
    }
}
