/*
 * Performs one HTTP request through the shared client of an HttpService and packs the reply into
 * an HttpResponseDTO. The service shapes the request, checks the response for errors and flattens
 * its headers, while call() only runs these steps in order.
 */
package app.bridge

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO

class HttpRequestCall(
    private val url: String,
    private val service: HttpService,
    private val params: HttpCallParams,
    private val method: HttpMethod
) {

    suspend fun call(): HttpResponseDTO {
        val client = service.httpClient
        val build = HttpRequestBuilder().apply {
            url(this@HttpRequestCall.url)
            // The URL is set first, then prepareRequest receives the same builder to apply the
            // method and params.
            service.prepareRequest(this, this@HttpRequestCall.method, params)
        }
        val statement = HttpStatement(build, client)
        val response = statement.execute()
        // Runs before the body is read, so its checks see the response before bodyAsText is
        // called.
        service.checkHttpErrors(params.config, response)
        val body = response.bodyAsText()

        return HttpResponseDTO(
            data = body,
            status = response.status.value,
            statusText = response.status.description,
            headers = with(service) { response.headers.toUniqueMap() }
        )
    }
}
