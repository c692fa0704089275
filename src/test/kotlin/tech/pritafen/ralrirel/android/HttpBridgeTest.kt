package tech.pritafen.ralrirel.android

import app.ralrirel.ui.LoaderFragment
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pritafen.ralrirel.android.publicModels.RunInput

private var calls = 0

fun RalrirelTestBase.page(slug: String) = loaderFragment(runInPlayer(configuredMachine(), RunInput(app, slug = slug)))

/** Posts [method] as the page does; the answer's args as JSON text, after "!" when rejected. */
fun RalrirelTestBase.call(page: LoaderFragment, method: String, args: String = "{}") =
    argsOf(postMessage(page, method, args, "c${calls++}"))

fun argsOf(js: String): String {
    val (how, json) = Regex("connector\\.(\\w+)\\((.*)\\);").find(js)!!.destructured
    return (if (how == "rejectPromise") "!" else "") + JsonParser.parseString(json).asJsonObject["args"]
}

@RunWith(RobolectricTestRunner::class)
class HttpBridgeTest : RalrirelTestBase() {
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun eachVerbSendsThePagesRequestAndAnswersDataStatusAndHeaders() {
        val page = page("demo")
        for (verb in listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")) {
            val reply = MockResponse().addHeader("Content-Type", "application/json").addHeader("X-Id", "7")
            server.enqueue(if (verb == "HEAD") reply else reply.setBody("""{"ok":1}"""))
            val body = verb !in listOf("GET", "HEAD") // OkHttp sends no body with these
            val res = JsonParser.parseString(call(page, "http" + verb.lowercase().replaceFirstChar(Char::uppercase),
                """{"url":"${server.url("/x")}","data":${if (body) """{"a":[1]}""" else "null"},"config":{"headers":{"X-Key":"k"}}}""")).asJsonObject
            val sent = server.takeRequest()
            assertEquals(listOf(verb, "k", 200, "7"),
                listOf(sent.method, sent.getHeader("X-Key"), res["status"].asInt, res["headers"].asJsonObject["x-id"].asString))
            if (verb != "HEAD") assertEquals("""{"ok":1}""", res["data"].toString())
            if (body) assertEquals("application/json" to """{"a":[1]}""", sent.getHeader("Content-Type") to sent.body.readUtf8())
        }
    }

    @Test
    fun formContentTypesTakeOnlyStringsAndMultipartNeedsData() {
        val page = page("demo")
        fun post(type: String, data: String) =
            call(page, "httpPost", """{"url":"${server.url("/f")}","data":$data,"config":{"headers":{"Content-Type":"$type"}}}""")
        server.enqueue(MockResponse().setBody("plain"))
        assertEquals("\"plain\"", JsonParser.parseString(post("application/x-www-form-urlencoded", """{"a":"b c"}""")).asJsonObject["data"].toString())
        assertEquals("a=b+c", server.takeRequest().body.readUtf8())
        server.enqueue(MockResponse())
        assertTrue(post("multipart/form-data", """{"k":"v"}""").contains("\"status\":200"))
        assertTrue(server.takeRequest().body.readUtf8().contains("name=k\r\nContent-Length: 1\r\n\r\nv\r\n"))
        assertEquals("!\"Ralrirel.FormUrlEncoded.onlyStringsAllowed\"", post("application/x-www-form-urlencoded", """{"a":1}"""))
        assertEquals("!\"Ralrirel.MultipartFormDataError.dataIsEmpty\"", post("multipart/form-data", "{}"))
    }

    @Test
    fun errorStatusTimeoutAndEmptyUrlReject() {
        val page = page("demo")
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"why":"gone"}""").addHeader("Content-Type", "application/json"))
        val error = call(page, "httpGet", """{"url":"${server.url("/e")}","config":{"headers":{"X-Key":"k"}}}""")
        assertTrue(error, error.startsWith("""!{"response":{"data":{"why":"gone"},"status":404,"headers":{""") &&
            error.contains("\"content-type\":\"application/json\"") && error.endsWith("""},"request":{"headers":{"X-Key":"k"}}}"""))
        server.enqueue(MockResponse().setHeadersDelay(2, TimeUnit.SECONDS))
        assertEquals("!\"Ralrirel.HttpServiceError.timeOutExceeded\"", call(page, "httpGet", """{"url":"${server.url("/")}","config":{"timeout":200}}"""))
        assertEquals("!\"url.invalid\"", call(page, "httpGet", """{"url":""}"""))
    }
}
