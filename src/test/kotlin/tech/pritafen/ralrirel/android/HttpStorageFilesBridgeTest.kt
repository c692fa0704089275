/*
 * Tests the HTTP, storage and file bridge methods a mini-app page calls, each against a page
 * opened by slug on a newly configured machine. call posts a bridge message with a file-wide
 * counter as promise id and reduces the reply script to its args as JSON text, prefixed with !
 * when the promise was rejected, so assertions compare plain strings. The HTTP and file tests send
 * requests to a MockWebServer started with the test class and shut down after each test. Downloads
 * are read back from the app's external ralrirel directory, where each name carries an encoded
 * slug prefix.
 */
package tech.pritafen.ralrirel.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.bridge.JsBridge
import app.ralrirel.RalrirelMachineContextRegistry
import app.ralrirel.ui.LoaderFragment
import com.google.gson.JsonParser
import crypto.SlugEncoder
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.publicModels.RunInput

/**
 * Counter for promise ids c0, c1, … shared by every test in the file; ids only need to differ, not
 * restart per test.
 */
private var calls = 0

/**
 * Configures a new machine on each call and opens the slug in the player.
 */
private fun RalrirelTestBase.page(slug: String) = loaderFragment(runInPlayer(configuredMachine(), RunInput(app, slug = slug)))

/** Posts [method] as the page does; the answer's args as JSON text, after "!" when rejected. */
private fun RalrirelTestBase.call(page: LoaderFragment, method: String, args: String = "{}") =
    argsOf(postMessage(page, method, args, "c${calls++}"))

/**
 * The regex captures the connector method and its argument text, e.g.
 * connector.rejectPromise({...}); gives rejectPromise; a script with no connector call fails on
 * !!.
 */
private fun argsOf(js: String): String {
    val (how, json) = Regex("connector\\.(\\w+)\\((.*)\\);").find(js)!!.destructured
    // Gson writes the args member back as JSON, so a string keeps its quotes: a rejection with x
    // becomes !"x".
    return (if (how == "rejectPromise") "!" else "") + JsonParser.parseString(json).asJsonObject["args"]
}

@RunWith(RobolectricTestRunner::class)
class HttpBridgeTest : RalrirelTestBase() {
    /**
     * Started when JUnit constructs the class for each test, and shut down in stop.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun eachVerbSendsThePagesRequestAndAnswersDataStatusAndHeaders() {
        val page = page("demo")
        // Every verb reuses the same page, one queued reply and one recorded request per pass.
        for (verb in listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")) {
            val reply = MockResponse().addHeader("Content-Type", "application/json").addHeader("X-Id", "7")
            // HEAD replies carry no body, so none is queued for them.
            server.enqueue(if (verb == "HEAD") reply else reply.setBody("""{"ok":1}"""))
            val body = verb !in listOf("GET", "HEAD") // OkHttp sends no body with these
            // Bridge names are http plus the verb with only its first letter upper-case, e.g.
            // PATCH becomes httpPatch.
            val res = JsonParser.parseString(call(page, "http" + verb.lowercase().replaceFirstChar(Char::uppercase),
                """{"url":"${server.url("/x")}","data":${if (body) """{"a":[1]}""" else "null"},"config":{"headers":{"X-Key":"k"}}}""")).asJsonObject
            val sent = server.takeRequest()
            // Response header names come back lower-cased, so X-Id is read as x-id.
            assertEquals(listOf(verb, "k", 200, "7"),
                listOf(sent.method, sent.getHeader("X-Key"), res["status"].asInt, res["headers"].asJsonObject["x-id"].asString))
            if (verb != "HEAD") assertEquals("""{"ok":1}""", res["data"].toString())
            // For verbs with a body, the JSON data is sent unchanged with a JSON content type.
            if (body) assertEquals("application/json" to """{"a":[1]}""", sent.getHeader("Content-Type") to sent.body.readUtf8())
        }
    }

    @Test
    fun formContentTypesTakeOnlyStringsAndMultipartNeedsData() {
        val page = page("demo")
        fun post(type: String, data: String) =
            call(page, "httpPost", """{"url":"${server.url("/f")}","data":$data,"config":{"headers":{"Content-Type":"$type"}}}""")
        server.enqueue(MockResponse().setBody("plain"))
        // Form data is sent URL-encoded with the space as +, and a plain-text reply comes back as
        // a JSON string.
        assertEquals("\"plain\"", JsonParser.parseString(post("application/x-www-form-urlencoded", """{"a":"b c"}""")).asJsonObject["data"].toString())
        assertEquals("a=b+c", server.takeRequest().body.readUtf8())
        server.enqueue(MockResponse())
        // Multipart sends each key as its own part with a Content-Length.
        assertTrue(post("multipart/form-data", """{"k":"v"}""").contains("\"status\":200"))
        assertTrue(server.takeRequest().body.readUtf8().contains("name=k\r\nContent-Length: 1\r\n\r\nv\r\n"))
        server.enqueue(MockResponse())
        // A string body with text/plain is sent raw, with the charset added to the content type.
        post("text/plain", "\"hi\"")
        assertEquals("text/plain; charset=UTF-8" to "hi", server.takeRequest().run { getHeader("Content-Type") to body.readUtf8() })
        // A non-string form value and an empty multipart object are both rejected.
        assertEquals("!\"Ralrirel.FormUrlEncoded.onlyStringsAllowed\"", post("application/x-www-form-urlencoded", """{"a":1}"""))
        assertEquals("!\"Ralrirel.MultipartFormDataError.dataIsEmpty\"", post("multipart/form-data", "{}"))
    }

    @Test
    fun errorStatusTimeoutAndEmptyUrlReject() {
        val page = page("demo")
        // A 404 rejects with the response's data, status and lower-cased headers plus the
        // request's headers.
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"why":"gone"}""").addHeader("Content-Type", "application/json"))
        val error = call(page, "httpGet", """{"url":"${server.url("/e")}","config":{"headers":{"X-Key":"k"}}}""")
        assertTrue(error, error.startsWith("""!{"response":{"data":{"why":"gone"},"status":404,"headers":{""") &&
            error.contains("\"content-type\":\"application/json\"") && error.endsWith("""},"request":{"headers":{"X-Key":"k"}}}"""))
        // Headers held 2 s against a 200 ms config timeout reject with the timeout error.
        server.enqueue(MockResponse().setHeadersDelay(2, TimeUnit.SECONDS))
        assertEquals("!\"Ralrirel.HttpServiceError.timeOutExceeded\"", call(page, "httpGet", """{"url":"${server.url("/")}","config":{"timeout":200}}"""))
        assertEquals("!\"url.invalid\"", call(page, "httpGet", """{"url":""}"""))
    }
}

@RunWith(RobolectricTestRunner::class)
class StorageBridgeTest : RalrirelTestBase() {
    @Test
    fun aPageSetsGetsListsRemovesAndClearsItsItems() {
        val demo = page("demo")
        // Keys list in insertion order here, a then b; removing a makes its read answer null.
        call(demo, "storageSetItem", """{"key":"a","value":"1"}""")
        call(demo, "storageSetItem", """{"key":"b","value":"2"}""")
        assertEquals("\"1\"", call(demo, "storageGetItem", """{"key":"a"}"""))
        assertEquals("""["a","b"]""", call(demo, "storageKeys"))
        call(demo, "storageRemoveItem", """{"key":"a"}""")
        assertEquals("null", call(demo, "storageGetItem", """{"key":"a"}"""))
        call(demo, "storageClear")
        assertEquals("[]", call(demo, "storageKeys"))
    }

    @Test
    fun keysAreScopedToTheAppOrItsGroupAndOutliveTheMachine() {
        // Plain keys belong to one app: demo and dev-app each keep their own k.
        call(page("demo"), "storageSetItem", """{"key":"k","value":"demo"}""")
        val dev = page("dev-app")
        call(dev, "storageSetItem", """{"key":"k","value":"dev"}""")
        // With shared true, a key goes to a separate space for the app's group, listed only when
        // shared is asked for.
        call(dev, "storageSetItem", """{"key":"g","value":"group","shared":true}""")
        assertEquals("\"dev\"", call(dev, "storageGetItem", """{"key":"k"}"""))
        assertEquals("""["k"]""", call(dev, "storageKeys"))
        assertEquals("""["g"]""", call(dev, "storageKeys", """{"shared":true}"""))
        // storageClear without shared leaves the group key in place.
        call(dev, "storageClear")
        assertEquals("\"group\"", call(dev, "storageGetItem", """{"key":"g","shared":true}"""))
        // A new machine opening demo still reads its old value, so the items are not held by the
        // machine.
        val demo = page("demo")
        assertEquals("\"demo\"", call(demo, "storageGetItem", """{"key":"k"}"""))
        // With the current app context cleared on every registered machine, the page's slug can no
        // longer be found and storage calls reject.
        RalrirelMachineContextRegistry.contexts.values.forEach { it.superApp?.superAppContext?.currentRalrirelAppContext = null }
        assertEquals("!\"Ralrirel.StorageServiceError.slugNotFound\"", call(demo, "storageKeys"))
    }
}

@RunWith(RobolectricTestRunner::class)
class FilesBridgeTest : RalrirelTestBase() {
    /**
     * Answers hello to every request, so each download is 5 bytes.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setBody("hello") }
        start()
    }
    private val dir get() = app.getExternalFilesDir("ralrirel")!!

    @After
    fun stop() = server.shutdown()

    private fun download(page: LoaderFragment, name: String, shared: Boolean = false) =
        call(page, "fileDownload", """{"url":"${server.url("/d")}","fileName":"$name","shared":$shared}""")

    @Test
    fun aPageDownloadsListsEncodesOpensSharesDeletesAndPicksFiles() {
        val page = page("demo")
        val activity = page.requireActivity()
        // The file lands under the encoded slug, a dash and the given name.
        assertEquals("""{"fileName":"r.txt","size":5}""", download(page, "r.txt"))
        val file = File(dir, SlugEncoder.encode("demo") + "-r.txt")
        assertEquals("hello", file.readText())
        assertEquals("""[{"fileName":"r.txt","size":5}]""", call(page, "fileList"))
        // Encoding returns the file's bytes as base64.
        assertEquals("""{"type":"base64","data":"aGVsbG8="}""", call(page, "fileEncode", """{"fileName":"r.txt"}"""))
        // The open and share intents use the app's FileProvider URI; their queries are removed
        // before comparing.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.ralrirel.file.provider", file)
        call(page, "fileOpen", """{"fileName":"r.txt"}""")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to uri, view.action to view.data!!.buildUpon().clearQuery().build())
        call(page, "fileShare", """{"fileName":"r.txt"}""")
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, uri),
            listOf(chooser.action, send.action, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.buildUpon().clearQuery().build()))
        call(page, "fileDelete", """{"fileName":"r.txt"}""")
        assertFalse(file.exists())

        // The picked file sits in the same directory without a slug prefix.
        val picked = File(dir, "p.pdf").apply { writeText("%PDF") }
        (shadowOf(page.webView).getJavascriptInterface("RalrirelAndroidBridge") as JsBridge)
            .postMessage("""{"methodName":"filePickerOpen","promiseId":"pick","args":{"fileExtension":[".pdf"]}}""")
        idle()
        // The picker opens ACTION_OPEN_DOCUMENT filtered by the MIME type of the requested
        // extension.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertArrayEquals(arrayOf("application/pdf"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, uri.authority!!, picked)))
        idle()
        // The page gets a file id rather than a name for the picked file, and fileEncode accepts
        // that id.
        val id = Regex("""\[\{"fileId":"(.+)","fileName":"p.pdf","size":4}]""").matchEntire(argsOf(shadowOf(page.webView).lastEvaluatedJavascript))!!.groupValues[1]
        assertEquals("""{"type":"base64","data":"JVBERg=="}""", call(page, "fileEncode", """{"fileId":"$id"}"""))
    }

    @Test
    fun namesAreCheckedNumberedAndKeptUnderTheAppsPrefix() {
        val dev = page("dev-app")
        val demo = page("demo")
        // An over-long name, a name with a path step and a disallowed extension each fail with
        // their own error.
        for ((name, error) in listOf("a".repeat(201) + ".txt" to "file.name.is.too.big", "../x.txt" to "failed.to.save", "x.exe" to "invalidExtension"))
            assertEquals("!\"Ralrirel.FileServiceError.$error\"", download(demo, name))
        // Repeated names are numbered before the last extension: the second b.txt becomes b-0.txt,
        // the third b-1.txt, and the second A.v1.pdf becomes A.v1-0.pdf. The list is expected in
        // name order.
        listOf("b.txt", "b.txt", "b.txt", "A.v1.pdf", "A.v1.pdf").forEach { download(demo, it) }
        download(dev, "d.txt")
        // A shared download goes under the group's encoded prefix, so the directory holds three
        // prefixes while dev-app's own list shows only d.txt.
        download(dev, "g.txt", shared = true)
        fun names(page: LoaderFragment) = Regex("\"fileName\":\"([^\"]+)\"").findAll(call(page, "fileList")).map { it.groupValues[1] }.toList()
        assertEquals(listOf("A.v1-0.pdf", "A.v1.pdf", "b-0.txt", "b-1.txt", "b.txt"), names(demo))
        assertEquals(listOf("d.txt"), names(dev))
        assertEquals(setOf("demo", "dev-app", "group-a").map(SlugEncoder::encode).toSet(), dir.list()!!.map { it.substringBefore('-') }.toSet())
        // Deleting a name that does not exist rejects.
        assertEquals("!\"Ralrirel.FileServiceError.failedToDeleteFile\"", call(demo, "fileDelete", """{"fileName":"none.txt"}"""))
        // A file one byte over 10 MiB, created directly under demo's prefix, is refused by
        // fileEncode.
        RandomAccessFile(File(dir, SlugEncoder.encode("demo") + "-big.txt"), "rw").use { it.setLength(10L * 1024 * 1024 + 1) }
        assertEquals("!\"Ralrirel.FileServiceError.encode.file.too.large\"", call(demo, "fileEncode", """{"fileName":"big.txt"}"""))
    }
}
