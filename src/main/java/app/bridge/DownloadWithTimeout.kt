/*
 * Runs the download built by DownloadFileLambda under a coroutine timeout taken from
 * resolveTimeout on the input's HTTP config, so a slow download is cancelled.
 */
package app.bridge

import java.io.File
import kotlinx.coroutines.withTimeout
import tech.pritafen.ralrirel.android.service.HttpService
import tech.pritafen.ralrirel.android.service.model.DownloadInput

suspend fun downloadWithTimeout(
    httpService: HttpService,
    input: DownloadInput,
    file: File,
) {
    val timeoutMs = httpService.resolveTimeout(input.httpConfig?.timeout)
    withTimeout(timeoutMs) {
        with(DownloadFileLambda(httpService, input, file)) { invoke() }
    }
}
