/*
 * Exercises the JavaScript bridge end to end in a player activity. A test posts a message the way
 * the page does, through a helper or directly through the RalrirelAndroidBridge JsBridge
 * interface, and then reads the last script the web view evaluated. settled pulls out which
 * connector function ran and its JSON payload, and call also checks that the payload carries the
 * promise id it sent. Results resolve the promise, errors reject it with a message key, and raw
 * methods stay pending until the host answers them through rawBridge.answerPromise.
 */
package tech.pritafen.ralrirel.android

import app.bridge.JsBridge
import app.ralrirel.ui.LoaderFragment
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.ralrirel.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppExecutingMethod
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.utils.JsonUtils

/** The page's side of the bridge: JsBridge.postMessage in, window.RALRIREL.connector.* injected back. */
@RunWith(RobolectricTestRunner::class)
class BridgeRoundTripTest : RalrirelTestBase() {
    /**
     * Counter for unique promise ids p1, p2 and so on, so each answer can be matched to its call.
     */
    private var ids = 0
    private fun json(s: String) = JsonParser.parseString(s)
    /**
     * Runs input in a player activity on m and returns its loader fragment; the demo slug by
     * default.
     */
    private fun player(m: RalrirelMachine, input: RunInput = RunInput(app, slug = "demo")) = loaderFragment(runInPlayer(m, input))

    /** The connector function injected and its message, from the injected [js]. */
    private fun settled(js: String): Pair<String, JsonElement> {
        // The lazy {…} with DOT_MATCHES_ALL stops at the first "}" followed by ");", so
        // connector.resolvePromise({"promiseId":"p1","args":{"x":1}}); gives resolvePromise and
        // the whole object, nested braces included; only the first connector call is found.
        val found = Regex("""connector\.(\w+)\(\s*(\{.*?\})\s*\);""", RegexOption.DOT_MATCHES_ALL).find(js)!!
        return found.groupValues[1] to json(found.groupValues[2])
    }

    /** Posts [method] as the page does; returns the connector function called and the answer's args. */
    private fun LoaderFragment.call(method: String, args: String = "{}"): Pair<String, JsonElement> {
        val id = "p${++ids}"
        // postMessage returns the script the page was given in answer.
        val (fn, msg) = settled(postMessage(this, method, args, id))
        // The answer has to carry the same promise id, or it settled some other call.
        assertEquals(id, msg.asJsonObject["promiseId"].asString)
        return fn to msg.asJsonObject["args"]
    }

    /**
     * Expected pair for a rejection: the message key arrives as a bare JSON string in args.
     */
    private fun reject(error: String) = "rejectPromise" to JsonPrimitive(error)

    @Test
    fun aPageCallResolvesItsPromiseWithTheMethodsResultAsJson() {
        val f = player(configuredMachine())
        // environmentGetRemoteConfigs answers with the stub's remote config object.
        assertEquals("resolvePromise" to json("""{"greeting":"hello","maxItems":3}"""), f.call("environmentGetRemoteConfigs"))
    }

    @Test
    fun unknownMethodsAndMalformedArgsRejectThePromise() {
        val f = player(configuredMachine())
        // An unknown method name and args of the wrong shape, an array where an object is read,
        // each reject with their own key.
        assertEquals(reject("method.not.found"), f.call("noSuchMethod"))
        assertEquals(reject("Ralrirel.MessageProcessor.parse.error"), f.call("openBrowser", "[1]"))
    }

    @Test
    fun anExposedHostMethodGetsTheCallAndResolvesWithItsResult() {
        val m = configuredMachine()
        var got: SharedMethodParams? = null
        // The handler keeps its SharedMethodParams so the scope, UI context and mini-app identity
        // can be checked after the call.
        m.bridge.exposeMethod("host", "greet") { p -> got = p; mapOf("hello" to p.data.getString("name")) }
        val activity = runInPlayer(m, RunInput(app, slug = "demo"))
        val answer = loaderFragment(activity).call("dynamicMethod", """{"namespace":"host","methodName":"greet","args":{"name":"ana"}}""")
        assertEquals("resolvePromise" to json("""{"hello":"ana"}"""), answer)
        // scopeR is the running slug, androidUIContext the player activity, and miniApp the slug
        // with version 1.0.0.
        assertEquals("demo", got!!.scopeR)
        assertSame(activity, got!!.androidUIContext)
        assertEquals(RalrirelAppExecutingMethod("demo", "1.0.0"), got!!.miniApp)
    }

    @Test
    fun dynamicMethodRejectsMissingAndUnknownNamesAndANameExposesOnlyOneKind() {
        val m = configuredMachine()
        m.bridge.exposeMethod("host", "greet") { null }
        m.rawBridge.exposeMethods(listOf(ExposedMethodDescriptor("host", "pay"))) { null }
        // A namespace and name pair can be exposed through only one of bridge and rawBridge;
        // either order throws api.already.exposed.
        assertEquals("api.already.exposed", assertThrows(Exception::class.java) { m.bridge.exposeMethod("host", "pay") { null } }.message)
        assertEquals("api.already.exposed", assertThrows(Exception::class.java) {
            m.rawBridge.exposeMethods(listOf(ExposedMethodDescriptor("host", "greet"))) { null }
        }.message)
        val f = player(m)
        // A call without a namespace is rejected with its own key, and a known namespace with an
        // unknown name gets a different one.
        assertEquals(reject("namespace.or.methodName.missing"), f.call("dynamicMethod", """{"methodName":"greet"}"""))
        assertEquals(reject("dynamic.method.not.found"), f.call("dynamicMethod", """{"namespace":"host","methodName":"nope"}"""))
    }

    @Test
    fun aRawMethodCallGoesToTheListenerAndTheHostSettlesItLater() {
        val m = configuredMachine()
        val calls = mutableListOf<Any?>()
        // The raw listener only records what it receives.
        m.rawBridge.exposeMethods(listOf(ExposedMethodDescriptor("host", "pay"))) { calls.add(it) }
        val web = shadowOf(player(m).webView)
        // Posted through the interface the page sees, with promise id r1.
        val message = """{"methodName":"dynamicMethod","promiseId":"r1","args":{"namespace":"host","methodName":"pay"}}"""
        (web.getJavascriptInterface("RalrirelAndroidBridge") as JsBridge).postMessage(message)
        idle()
        // The listener gets the promise id, the slug, the message text unchanged and the machine
        // id.
        assertEquals(listOf(DynamicMethodAddressableMessage("r1", "demo", message, m.instanceId())), calls)
        // No script ran, so the page's promise is still pending.
        assertNull(web.lastEvaluatedJavascript)
        // answerPromise settles r1 later: true resolves and false rejects, and the JSON text given
        // reaches the page parsed, under res.
        for ((success, fn) in listOf(true to "resolvePromise", false to "rejectPromise")) {
            m.rawBridge.answerPromise("r1", """{"paid":$success}""", success)
            val (called, msg) = settled(web.lastEvaluatedJavascript)
            assertEquals(fn, called)
            assertEquals("r1", msg.asJsonObject["promiseId"].asString)
            assertEquals(json("""{"paid":$success}"""), msg.asJsonObject["res"])
        }
    }

    @Test
    fun eventsAndBackNavigationAreInjectedIntoThePage() {
        val m = configuredMachine()
        val view = player(m).webView!!
        // onPageStarted is called by hand because no real page loads under Robolectric; events and
        // back are sent after it.
        view.webViewClient.onPageStarted(view, view.url, null)
        val web = shadowOf(view)
        // An event published as cart reaches the page as user-cart with its data as JSON, e.g.
        // {"count":2}.
        m.currentRalrirelApp.eventBus.publish("cart", mapOf("count" to 2))
        assertTrue(web.lastEvaluatedJavascript.contains("""window.RALRIREL.connector.getListenerPool()?.notify("user-cart", {"count":2});"""))
        // navigateBack hands back navigation to the page's script.
        m.currentRalrirelApp.navigateBack()
        assertTrue(web.lastEvaluatedJavascript.contains("window.RALRIREL.navigation.back()"))
    }

    @Test
    fun configsAndInitInfosDescribeTheRunningMiniApp() {
        val m = configuredMachine()
        // initParams given as a JSONObject come back unchanged from getInitializationInfos.
        val f = player(m, RunInput(app, slug = "demo", initParams = JSONObject("""{"a":1}""")))
        // The expected insets go through the same Gson, so their format matches what the machine
        // holds.
        val insets = JsonUtils.baseGson.toJson(m.superApp.superAppContext!!.safeAreaInsets)
        assertEquals("resolvePromise" to json("""{"miniAppData":{"slug":"demo"},"superAppData":
            {"environment":"stub","safeAreaInsets":$insets,"version":"2.36.1","bridgeVersion":"1.0.0"}}"""), f.call("getConfigs"))
        assertEquals("resolvePromise" to json("""{"a":1}"""), f.call("getInitializationInfos"))
    }
}
