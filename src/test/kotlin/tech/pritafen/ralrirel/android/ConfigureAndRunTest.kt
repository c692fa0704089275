/*
 * Drives RalrirelMachine through configure and run under Robolectric. For each kind of RunInput
 * (slug, workspace id, deeplink, frame), it checks which mini-app page the loader's WebView last
 * loaded and which query parameters that URL carries. Each test builds its own machine, either
 * bare or from the base class's configuredMachine(). Most runs go through the private run helper,
 * which reads the LoaderFragment and then stops the machine so the next run in the same test is
 * accepted. Failures are checked only by exception message through fails. Order inside a test
 * matters: configure comes before forceLanguage or run, and configure or run while an app is
 * running is refused.
 */
package tech.pritafen.ralrirel.android

import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import androidx.fragment.app.FragmentActivity
import app.ralrirel.ui.LoaderFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.ralrirel_android.R

@RunWith(RobolectricTestRunner::class)
class ConfigureAndRunTest : RalrirelTestBase() {
    /**
     * Runs the suspend block in runBlocking and passes only if it throws an Exception whose
     * message equals message exactly; a different message, or no throw at all, fails the test.
     */
    private fun fails(message: String, block: suspend () -> Unit) =
        assertEquals(message, assertThrows(Exception::class.java) { runBlocking { block() } }.message)

    /**
     * Parses the last URL that Robolectric's WebView shadow recorded for the fragment; the tests
     * read hl and envKey from its query.
     */
    private fun url(fragment: LoaderFragment) = Uri.parse(shadowOf(fragment.webView).lastLoadedUrl)

    /**
     * Reads the fragment first and stops the machine only afterwards, so the fragment can still be
     * checked while the machine is free for the next run.
     */
    private fun run(machine: RalrirelMachine, input: RunInput): LoaderFragment =
        loaderFragment(runInPlayer(machine, input)).also { runBlocking { machine.stop() } }

    /**
     * Pages are expected as $APPS/<folder>/index.html on the local test platform.
     */
    private val APPS = "http://localhost:8765/apps"

    /**
     * Drops the whole query string so a loaded URL can be compared with a plain page path, e.g.
     * $APPS/demo/index.html?hl=pt-BR becomes $APPS/demo/index.html.
     */
    private fun Uri.base() = buildUpon().clearQuery().build().toString()

    @Test
    fun configureAnswersRemoteConfigsAndForcesTheLanguage() {
        val machine = RalrirelMachine()
        // Before configure, forceLanguage must throw; the same call succeeds once configure has
        // completed.
        fails("SuperAppErrors.must.call.configure.before.force.language") { machine.forceLanguage("pt-BR") }
        runBlocking { machine.configure(ConfigureInput(app, "1.0.0", "demo-env")) }
        // isConfigured() is already completed when configure returns, and the remote configs then
        // hold the platform's greeting.
        assertTrue(machine.isConfigured().isCompleted)
        assertEquals("hello", runBlocking { machine.getRemoteConfigs() }!!.getString("greeting"))
        machine.forceLanguage("pt-BR")
        // The forced language reaches the page as the hl parameter, and the fragment carries this
        // machine's instance id.
        val fragment = run(machine, RunInput(app, slug = "demo"))
        assertEquals("pt-BR", url(fragment).getQueryParameter("hl"))
        assertEquals(machine.instanceId(), fragment.ralrirelMachineInstanceId)
    }

    @Test
    fun runBySlugFindsAliasesDevelopmentAppsAndSplitVersions() {
        val machine = configuredMachine()
        // The alias opens demo's page with no envKey, while dev-app is given the configured key
        // demo-env.
        val alias = run(machine, RunInput(app, slug = "demo-alias"))
        assertEquals("$APPS/demo/index.html", url(alias).base())
        assertNull(url(alias).getQueryParameter("envKey"))
        assertEquals("demo-env", url(run(machine, RunInput(app, slug = "dev-app"))).getQueryParameter("envKey"))
        // Ten runs keep a random split choice from passing by luck; every run must open
        // split-app-v2.
        repeat(10) { // its paused version (weight 0) never opens
            assertEquals("$APPS/split-app-v2/index.html", url(run(machine, RunInput(app, slug = "split-app"))).base())
        }
    }

    @Test
    fun failedRunsAndConfiguresLeaveTheMachineAbleToRun() {
        // A run before configure and a configure with a blank environment key both fail, yet a
        // valid configure still succeeds afterwards.
        val machine = RalrirelMachine()
        fails("SuperAppErrors.must.call.configure.before.run.ralrirel.app") { machine.run(RunInput(app, slug = "demo")) }
        fails("Ralrirel.environmentKey.missing") { machine.configure(ConfigureInput(app, "1.0.0", " ")) }
        runBlocking { machine.configure(ConfigureInput(app, "1.0.0", "demo-env")) }
        // An unknown slug and an unparsable deeplink fail with the same message, and the run that
        // follows shows neither left the machine stuck.
        fails("invalid.mini-app.url") { machine.run(RunInput(app, slug = "no-such-app")) }
        fails("invalid.mini-app.url") { machine.run(RunInput(app, deeplink = "not a deeplink")) }
        runBlocking { machine.run(RunInput(app, slug = "demo")) }
        // While demo runs, configure and a second run are refused; the test then expects one more
        // run to succeed.
        fails("SuperAppErrors.unableToConfigureWhileRunningRalrirelApps") { machine.configure(ConfigureInput(app, "1.0.0", "demo-env")) }
        fails("RalrirelRunError.isAlreadyRunning") { machine.run(RunInput(app, slug = "demo")) }
        runBlocking { machine.run(RunInput(app, slug = "demo")) } // runs again
    }

    @Test
    fun runByWorkspaceIdLoadsTheBootstrapUrlWithItsCookieAndBanner() {
        val machine = RalrirelMachine()
        // showWorkspaceBanner is what makes dev_mode_ribbon visible below; the ws-2 test, using
        // configuredMachine(), expects it gone.
        runBlocking { machine.configure(ConfigureInput(app, "1.0.0", "demo-env", showWorkspaceBanner = true)) }
        // Per the assertions, running by workspace id opens dev-app with the dev-env key, enables
        // the multi-workspace context and sets group-a as the app group.
        val fragment = loaderFragment(runInPlayer(machine, RunInput(app, workspaceId = "ws-1")))
        assertEquals("$APPS/dev-app/index.html", url(fragment).base())
        assertEquals("dev-env", url(fragment).getQueryParameter("envKey"))
        assertTrue(machine.superApp.superAppContext!!.multiWorkspaceContext.enabled)
        assertEquals("group-a", fragment.ralrirelAppLoaderInput.ralrirelAppContext.appGroup!!.id)
        // The cookie jar for the loaded URL must hold both cookies from the bootstrap answer; the
        // cookie string doubles as the failure message.
        val cookies = CookieManager.getInstance().getCookie(url(fragment).toString())
        assertTrue(cookies, cookies.contains("AWSALB=alb-token") && cookies.contains("AWSALBCORS=alb-cors-token"))
        assertEquals(View.VISIBLE, fragment.mainView.findViewById<View>(R.id.dev_mode_ribbon).visibility)
        // The workspace's init params reach the page through getInitializationInfos; only the user
        // field is checked.
        assertTrue(postMessage(fragment, "getInitializationInfos").contains("\"user\":\"ana\""))
    }

    @Test
    fun workspaceInitParamsGivenAsAJsonString() {
        // The ws-2 init params must also reach getInitializationInfos with a user field, and
        // without the banner option the ribbon stays hidden.
        val fragment = loaderFragment(runInPlayer(configuredMachine(), RunInput(app, workspaceId = "ws-2")))
        assertTrue(postMessage(fragment, "getInitializationInfos").contains("\"user\":\"bo\""))
        assertEquals(View.GONE, fragment.mainView.findViewById<View>(R.id.dev_mode_ribbon).visibility)
    }

    @Test
    fun runByDeeplinkOpensTheSlugOrTheSharedWorkspace() {
        val machine = configuredMachine()
        assertEquals("$APPS/demo/index.html", url(run(machine, RunInput(app, deeplink = "ralrirel://apps/demo"))).base())
        assertEquals("dev-env", url(run(machine, RunInput(app, deeplink = "https://host/share/ws-1"))).getQueryParameter("envKey"))
    }

    @Test
    fun runInFrameGivesAFragmentThatLoadsTheMiniApp() {
        // runInFrame hands back a fragment instead of starting the player, so the test hosts it in
        // a set-up activity, commits it synchronously and calls idle() before reading the loaded
        // URL.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = runBlocking { configuredMachine().runInFrame(RunInput(host, slug = "demo")) }.fragment
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        assertEquals("$APPS/demo/index.html", url(fragment as LoaderFragment).base())
    }
}
