/*
 * Shared setup for the Robolectric tests. Before each test it resets process-wide singletons, and
 * its helpers build machines and players. The helpers idle the main looper, so UI work has run
 * before a test asserts.
 */
package tech.pritafen.ralrirel.android

import android.app.Application
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.bridge.CacheService
import app.bridge.JsBridge
import app.bridge.PreferencesStorage
import app.ralrirel.RalrirelMachineContextRegistry
import app.ralrirel.RalrirelSuperApp
import app.ralrirel.ui.LoaderFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RalrirelPlatformStub
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity

/** What the tests share: a new process's state, a configured machine, a running player, the page's side of the bridge. */
abstract class RalrirelTestBase {
    val app: Application
        get() = RuntimeEnvironment.getApplication()

    @Before
    fun startFromANewProcess() {
        // The stub server starts once per process; the lines below clear the singletons and the
        // registry that would otherwise carry state from one test into the next in the same JVM.
        RalrirelPlatformStub.start()
        PreferencesStorage.instance = null
        CacheService.instance = null
        RalrirelSuperApp.resourcesPrefetched = false
        RalrirelMachineContextRegistry.contexts.clear()
    }

    fun configuredMachine(environmentKey: String = "demo-env"): RalrirelMachine = runBlocking {
        // apply returns the machine only after configure has finished, because runBlocking waits
        // for the suspend call.
        RalrirelMachine().apply { configure(ConfigureInput(app, version = "1.0.0", environmentKey = environmentKey)) }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs [input] and launches the RalrirelAppLoaderActivity that run started, as Android would. */
    fun runInPlayer(machine: RalrirelMachine, input: RunInput): RalrirelAppLoaderActivity {
        runBlocking { machine.run(input) }
        // run only asks Android to start the player; under Robolectric the intent is just
        // recorded, so the test takes it and builds the activity itself, with setup running it
        // through create, start and resume.
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    fun loaderFragment(activity: FragmentActivity): LoaderFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<LoaderFragment>().single()

    /** Plays the page: posts a bridge message and returns the JavaScript injected back for its promise. */
    fun postMessage(fragment: LoaderFragment, methodName: String, args: String = "{}", promiseId: String = "p1"): String {
        val webView = fragment.webView!!
        val bridge = shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge") as JsBridge
        // args is spliced in raw and must be valid JSON; methodName and promiseId are not escaped.
        bridge.postMessage("""{"methodName":"$methodName","promiseId":"$promiseId","args":$args}""")
        // The reply may come from another thread, so this polls for up to ten seconds, idling the
        // looper each round, until injected JavaScript mentions this promiseId.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js.contains("\"promiseId\":\"$promiseId\"")) return js
            Thread.sleep(10)
        }
        fail("no answer to $methodName")
        // fail is declared void, so this throw gives the function an exit that fits its String
        // return type.
        throw AssertionError()
    }
}
