/*
 * Sends HTTP requests through a Ktor client and returns the status, body text and headers, or
 * throws HttpError for statuses of 300 and above. callHttpMethod rewrites the URL for older
 * Android versions. It then moves to Dispatchers.IO under a coroutine timeout, builds the request
 * with prepareRequest and checks the response with checkHttpErrors. prepareRequest chooses the
 * body encoding from the configured content-type header: multipart, URL-encoded form or JSON. The
 * OkHttp-based constructors disable OkHttp's own timeouts, so the coroutine timeout is the only
 * limit on a call.
 */
package tech.pritafen.ralrirel.android.service

import android.os.Build
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpConfig
import tech.pritafen.ralrirel.android.service.model.HttpError
import tech.pritafen.ralrirel.android.service.model.HttpErrorResponse
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO
import tech.pritafen.ralrirel.android.utils.JsonUtils

class HttpService {
    @JvmField
    val httpClient: HttpClient
    /**
     * Serializes request data into JSON or raw bodies in prepareRequest.
     */
    private var gson: Gson = JsonUtils.baseGson
    private val HEADER_CONTENT_TYPE = "content-type"
    /**
     * Used in milliseconds by withTimeout, so this is 60 000 ms.
     */
    private val DEFAULT_HTTP_TIMEOUT: Long = 60 * 1000

    /**
     * Any timeouts already set on the given builder are replaced with zero by generateHttpClient.
     */
    constructor(okHttp: OkHttpClient.Builder) {
        httpClient = generateHttpClient(okHttp)
    }

    constructor() {
        httpClient = generateHttpClient(OkHttpClient.Builder())
    }

    /**
     * The engine is used as given, so its own timeouts stay as they are.
     */
    constructor(engine: HttpClientEngine) {
        httpClient = HttpClient(engine)
    }

    /**
     * Returns the URL unchanged on API levels above N. On older levels it rebuilds the query and
     * percent-encodes each value that has characters outside the unreserved set. For example "?q=a
     * b" becomes "?q=a+b". Keys are never encoded, and a repeated key keeps only its last value.
     */
    private fun fixUrlEncodingOnOlderApis(url: String): String {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return url
        }
        val uri = URI(url)
        val scheme = uri.scheme
        val host = uri.authority
        val path = uri.path ?: ""
        val baseUrl = "$scheme://${host}$path"
        // getQuery returns the decoded query, so values that were already percent-encoded are
        // decoded here and encoded again below.
        val query = uri.query
        val params = mutableMapOf<String, String>()
        query?.split("&")?.forEach {
            val split = it.split("=")
            params[split[0]] = split.getOrElse(1) { "" }
        }
        if (params.isEmpty()) {
            return url
        }
        val regex = Regex("^[a-zA-Z0-9\\-_.~]*$")
        val pairs = params.map { (key, v) ->
            var value = v
            if (!value.matches(regex)) {
                value = URLEncoder.encode(value, "UTF-8")
            }
            "$key=$value"
        }.joinToString("&")
        return "$baseUrl?$pairs"
    }

    /**
     * Lets 1xx and 2xx responses through. For any other status it throws HttpError carrying the
     * body text, the status and the merged headers. With forceBodyAsText false the body is not
     * read and an empty string is stored.
     */
    suspend fun checkHttpErrors(
        config: HttpConfig?,
        response: HttpResponse,
        forceBodyAsText: Boolean = true
    ) {
        if (response.status.value < 300) return

        val body =
            if (forceBodyAsText) {
                response.bodyAsText()
            } else {
                ""
            }

        val error = HttpError(
            HttpErrorResponse(
                body,
                response.status.value,
                response.headers.toUniqueMap()
            )
        )

        // Copies the request headers from the config into the error, so callers can see what was
        // sent.
        config?.headers?.let {
            error.request.headers = it
        }

        throw error
    }

    fun prepareRequest(
        builder: HttpRequestBuilder,
        httpMethod: HttpMethod,
        httpArgs: HttpCallParams
    ): HttpRequestBuilder {
        // The content-type lookup ignores case and lowercases the value. Missing or
        // application/json selects a JSON body. A value with "text/plain" and String data "hi"
        // skips every branch and sends "hi" as it is; non-String data would go through gson.
        builder.method = httpMethod.ktorMethod
        var hasSetContentType = false
        val headers = httpArgs.config?.headers?.asJsonObject
        val contentType =
            headers?.entrySet()?.find { it.key.equals(HEADER_CONTENT_TYPE, ignoreCase = true) }?.value?.asString?.lowercase()

        val cType = contentType ?: ""

        if (contentType?.contains("multipart/form-data") == true) {
            processMultipartFormData(builder, httpArgs)
            hasSetContentType = true
        }
        if (contentType?.contains("application/x-www-form-urlencoded") == true) {
            processFormUrlEncoded(builder, httpArgs)
            hasSetContentType = true
        }
        if (cType.isEmpty() || cType.startsWith("application/json")) {
            builder.contentType(ContentType.Application.Json)
            hasSetContentType = true
            // Data whose toString is empty, such as an empty string, produces no body even though
            // the JSON content type is set.
            if (httpArgs.data != null && httpArgs.data.toString().isNotEmpty()) {
                val bodyAsText = gson.toJson(httpArgs.data)
                builder.setBody(bodyAsText)
            }
        }
        if (!hasSetContentType && httpArgs.data != null) {
            builder.setBody(httpArgs.data as? String ?: gson.toJson(httpArgs.data))
        }
        // The header loop skips content-type once a branch has set it, so the request does not
        // carry the type twice.
        headers?.keySet()?.forEach {
            if (it.equals(HEADER_CONTENT_TYPE, ignoreCase = true) && hasSetContentType) return@forEach
            builder.header(it, headers[it].asString)
        }
        return builder
    }

    /**
     * Requires non-null, non-empty data of Gson's LinkedTreeMap type. Other types fail the cast,
     * and each value is sent as its toString text.
     */
    private fun processMultipartFormData(
        builder: HttpRequestBuilder,
        httpArgs: HttpCallParams
    ) {
        builder.apply {
            contentType(ContentType.MultiPart.FormData)
            if (httpArgs.data != null) {
                val data = httpArgs.data as LinkedTreeMap<*, *>
                if (data.isEmpty()) {
                    throw Exception("Ralrirel.MultipartFormDataError.dataIsEmpty")
                }
                body = MultiPartFormDataContent(
                    formData {
                        data.forEach { (key, value) ->
                            append(key.toString(), value.toString())
                        }
                    }
                )
                // The body was assigned directly instead of through setBody, so its type info is
                // cleared.
                bodyType = null
            } else {
                throw Exception("Ralrirel.MultipartFormDataError.dataIsEmpty")
            }
        }
    }

    /**
     * A null, zero or negative value falls back to the default. For example 0 gives 60000 and 5000
     * gives 5000.
     */
    fun resolveTimeout(timeoutFromConfig: Long?): Long {
        var timeout = DEFAULT_HTTP_TIMEOUT

        if (timeoutFromConfig != null) {
            if (timeoutFromConfig > 0) {
                timeout = timeoutFromConfig
            }
        }

        return timeout
    }

    /**
     * Null or empty data leaves the form content type set but no body. Only String keys and values
     * are accepted, so a number that Gson parsed as 1.0 throws.
     */
    private fun processFormUrlEncoded(builder: HttpRequestBuilder, httpArgs: HttpCallParams) {
        builder.apply {
            contentType(ContentType.Application.FormUrlEncoded)
            val data = httpArgs.data as LinkedTreeMap<*, *>?
            if (data.isNullOrEmpty()) {
                return@apply
            }
            val parameters = ParametersBuilder()
            data.forEach { (key, value) ->
                if (key is String && value is String) {
                    parameters.append(key, value)
                } else {
                    throw Exception("Ralrirel.FormUrlEncoded.onlyStringsAllowed")
                }
            }
            body = FormDataContent(parameters.build())
            bodyType = null
        }
    }

    /**
     * OkHttp treats 0 as no timeout, so only the withTimeout wrappers in this class bound a call.
     */
    private fun generateHttpClient(okHttp: OkHttpClient.Builder): HttpClient {
        okHttp
            .connectTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)

        return HttpClient(OkHttp) {
            engine {
                preconfigured = okHttp.build()
            }
        }
    }

    /**
     * Keys are lowercased and multiple values are joined with ", ". Keys that differ only by case
     * end up as one entry, and the last one written wins.
     */
    fun Headers.toUniqueMap(): Map<String, String> {
        val uniqueMap = HashMap<String, String>()
        for ((key, value) in entries()) {
            val normalizedKey = key.lowercase()
            val concatenatedValue = value.joinToString(separator = ", ")
            uniqueMap[normalizedKey] = concatenatedValue
        }
        return uniqueMap
    }


    @Throws(TimeoutCancellationException::class)
    suspend fun callHttpMethod(
        httpMethod: HttpMethod,
        args: HttpCallParams
    ): HttpResponseDTO {
        // Null or empty URLs are rejected before any network work.
        if (args.url.isNullOrEmpty()) {
            throw Exception("url.invalid")
        }
        val url = fixUrlEncodingOnOlderApis(args.url)
        return withContext(Dispatchers.IO) {
            // The timeout covers sending the request, checking errors and reading the body text.
            withTimeout(resolveTimeout(args.config?.timeout)) {
                val response = httpClient.request(url) {
                    prepareRequest(this, httpMethod, args)
                }
                checkHttpErrors(args.config, response)
                HttpResponseDTO(
                    response.bodyAsText(),
                    response.status.value,
                    response.headers.toUniqueMap()
                )
            }
        }
    }

    @Throws(TimeoutCancellationException::class)
    suspend fun downloadFile(args: DownloadInput, file: File) {
        if (args.url.isEmpty()) {
            throw Exception("url.invalid")
        }
        withContext(Dispatchers.IO) {
            withTimeout(DEFAULT_HTTP_TIMEOUT) {
                val response = httpClient.get(args.url)
                checkHttpErrors(null, response)
                file.writeBytes(response.readBytes())
            }
        }
    }
}
