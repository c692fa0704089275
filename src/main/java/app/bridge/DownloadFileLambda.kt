package app.bridge

import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import kotlinx.coroutines.CoroutineScope
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod

/**
 * Downloads the file at the input's URL and appends its content to [file].
 *
 * @property service the service that prepares the request and checks the response
 * @property input the input parameters to download the file
 * @property file the file to write the downloaded content
 */
internal class DownloadFileLambda(
    private val service: HttpService,
    private val input: DownloadInput,
    private val file: File,
) {

    /**
     * Declared on CoroutineScope, so it runs with a scope as receiver.
     */
    suspend operator fun CoroutineScope.invoke() {
        val httpClient = service.httpClient

        val statement = httpClient.prepareRequest {
            this.url(input.url)
            // Shared request setup runs before the method is forced to GET below, so any method it
            // sets is overridden.
            this@DownloadFileLambda.service.prepareRequest(
                builder = this,
                httpMethod = HttpMethod.GET,
                httpArgs = HttpCallParams(url = input.url, config = input.httpConfig),
            )
            method = io.ktor.http.HttpMethod.Get
        }

        // The body streams inside this block and is released when it returns, so all reads stay
        // here.
        statement.execute { response ->
            val channel = response.call.body<ByteReadChannel>()
            // Runs before any byte reaches file.
            service.checkHttpErrors(input.httpConfig, response, forceBodyAsText = false)

            while (!channel.isClosedForRead) {
                // At most 8192 bytes per read, so large downloads don't sit in memory at once.
                val packet = channel.readRemaining(8192)
                while (!packet.endOfInput) {
                    val bytes = packet.readBytes()
                    // Appends, keeping existing content, so a clean copy needs an empty file
                    // first.
                    file.appendBytes(bytes)
                }
            }
        }
    }
}
