/*
 * Runs an HttpRequestCall under a coroutine deadline taken from the request config.
 */
package app.bridge

import kotlinx.coroutines.withTimeout
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.HttpResponseDTO

class HttpTimeoutCall(
    private val url: String,
    private val service: HttpService,
    private val params: HttpCallParams,
    private val method: HttpMethod
) {
    suspend fun call(): HttpResponseDTO {
        val timeout = params.config?.timeout
        // A missing config or timeout passes null to resolveTimeout; if the deadline passes,
        // withTimeout cancels the request and throws TimeoutCancellationException.
        return withTimeout(service.resolveTimeout(timeout)) {
            HttpRequestCall(url, service, params, method).call()
        }
    }
}
