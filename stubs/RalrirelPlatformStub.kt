// Stand-in for the Ralrirel platform, a server this project can't have: the config API (an environment's
// mini-apps), the share API (workspaces), a signed alternative configuration and the mini-app pages.
// It serves the files under stubs/platform/ by request path, on localhost:8765, the address that the
// library's default settings (src/main/res/values/ralrirel_settings.xml) name; okhttp's MockWebServer does
// the HTTP work. alt/config.json.hash was signed once with the key pair whose public key is that setting.
package stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object RalrirelPlatformStub {
    const val PORT = 8765
    const val BASE_URL = "http://localhost:$PORT"

    /** The running server, for a test that checks what reached the platform. */
    val server = MockWebServer()
    private var started = false

    /** Starts the stand-in once per process. */
    @Synchronized
    fun start() {
        if (started) return
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath ?: "/"
                val file = RalrirelPlatformStub::class.java.getResourceAsStream("/platform$path")
                    ?: return MockResponse().setResponseCode(404)
                val contentType = when (path.substringAfterLast('.')) {
                    "json" -> "application/json"
                    "html" -> "text/html"
                    else -> "text/plain"
                }
                return MockResponse()
                    .setHeader("Content-Type", contentType)
                    .setBody(Buffer().readFrom(file))
            }
        }
        server.start(InetAddress.getByName("localhost"), PORT)
        started = true
    }
}
