// The example host app. ExampleHostActivity is what a host writes: it creates a RalrirelMachine, configures it
// against the Ralrirel platform stand-in (stubs/) and runs the "demo" mini-app by slug. Robolectric plays
// Android: ExampleHostApp starts the host activity, launches the player activity that run asked for, and prints
// the URL that the mini-app's WebView loaded and the answer injected for a getConfigs message the page posts.
// Run it with: mvn -B test -Dtest=ExampleHostApp
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import app.bridge.JsBridge
import app.ralrirel.ui.LoaderFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RalrirelPlatformStub
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity

class ExampleHostActivity : Activity() {
    private val machine = RalrirelMachine()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both calls run in one coroutine, so run starts only after configure has returned.
        CoroutineScope(Dispatchers.Main).launch {
            machine.configure(ConfigureInput(this@ExampleHostActivity, version = "1.0.0", environmentKey = "demo-env"))
            machine.run(RunInput(this@ExampleHostActivity, slug = "demo"))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleHostApp {
    /**
     * Polls up to 1000 times, about 10 seconds of sleep plus main-thread work, then fails the
     * test.
     */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(1000) {
            // Runs the queued main-thread tasks, where the host's coroutine and the page callbacks
            // execute.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw IllegalStateException("timed out")
    }

    @Test
    fun runTheDemoMiniApp() {
        // Started before the host activity, whose onCreate begins configuring against it.
        RalrirelPlatformStub.start()
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // Robolectric does not launch started activities, so the player is built by hand from the
        // intent that run issued.
        val playerIntent = waitFor { shadowOf(host).nextStartedActivity }
        val player = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, playerIntent).setup().get()
        val webView = waitFor { player.supportFragmentManager.fragments.filterIsInstance<LoaderFragment>().firstOrNull()?.webView }
        println("Mini-app URL loaded: ${shadowOf(webView).lastLoadedUrl}")

        // the page's side: window.RalrirelAndroidBridge.postMessage(JSON.stringify({...}))
        val bridge = shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge") as JsBridge
        bridge.postMessage("""{"methodName":"getConfigs","promiseId":"1","args":{}}""")
        // Other scripts may be evaluated first; only the one answering promise 1 ends the wait.
        val injected = waitFor { shadowOf(webView).lastEvaluatedJavascript?.takeIf { it.contains("\"promiseId\":\"1\"") } }
        // Prints only the resolvePromise argument, or null when the answer took another form.
        println("Bridge answer to getConfigs: ${Regex("resolvePromise\\((.*)\\);").find(injected)?.groupValues?.get(1)}")
    }
}
