/*
 * Drives the mini-app player under Robolectric through its loading and error screens. Each test
 * runs a configured machine into a RalrirelAppLoaderActivity via the base class and finds its
 * single LoaderFragment. It then plays the page: the bridge message notifyBifrostLoad stands for a
 * finished load, and failMainFrameLoad feeds the fragment's WebView client a main-frame error.
 * retryThenCancel captures the failing WebView and URL before it retries, so it must be called
 * while an error screen is up.
 */
package tech.pritafen.ralrirel.android

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.ralrirel.ui.LoaderFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import java.lang.reflect.Proxy
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.publicModels.*
import tech.pritafen.ralrirel.ralrirel_android.R

@RunWith(RobolectricTestRunner::class)
class LoaderScreenTest : RalrirelTestBase() {
    /**
     * The page URL that RunSmokeTest shows the demo slug loading; failMainFrameLoad reports its
     * error for this URL.
     */
    private val demoUrl = "http://localhost:8765/apps/demo/index.html"

    private fun failMainFrameLoad(fragment: LoaderFragment) {
        val webView = fragment.webView!!
        // The proxy answers getUrl with demoUrl, and answers every other method with true only
        // when it is isForMainFrame, so the request reads as a main-frame load.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "getUrl") Uri.parse(demoUrl) else method.name == "isForMainFrame"
        } as WebResourceRequest
        val error = object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "offline" }
        // Calls the client the fragment installed, as WebView would, then idles the main looper so
        // any work the client posted runs before the assertions.
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
        idle()
    }

    /** Retries, then fails again and cancels: the player closes. */
    private fun retryThenCancel(activity: FragmentActivity, retry: () -> Unit, cancel: () -> Unit) {
        val fragment = loaderFragment(activity)
        val failedWebView = fragment.webView
        val failedUrl = loadedUrl(fragment)
        retry()
        idle()
        // Retry must replace the WebView rather than reload the old one, yet load the same base
        // URL.
        assertNotSame(failedWebView, fragment.webView)
        assertEquals(failedUrl, loadedUrl(fragment))
        cancel()
        idle()
        assertTrue(activity.isFinishing)
    }

    /**
     * Drops the query string, so the comparison ignores the query parameters added to the base
     * URL.
     */
    private fun loadedUrl(fragment: LoaderFragment) = shadowOf(fragment.webView).lastLoadedUrl.substringBefore('?')

    @Test
    fun spinnerOnTheThemeBackgroundShowsUntilThePageLoads() {
        // The string #1234ab parses to Color.rgb(0x12, 0x34, 0xab), and the test expects that
        // colour on the root layout and on the WebView while the page is hidden.
        val blue = Theme("#1234ab")
        val machine = RalrirelMachine()
        runBlocking { machine.configure(ConfigureInput(app, "1.0.0", "demo-env", theme = ThemeConfig(blue, blue))) }
        val fragment = loaderFragment(runInPlayer(machine, RunInput(app, slug = "demo")))
        val spinner = fragment.mainView.findViewById<ProgressBar>(R.id.loading_spinner)
        assertTrue(spinner.indeterminateDrawable is AnimatedVectorDrawableCompat)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertTrue(fragment.webView!!.visibility != View.VISIBLE)
        assertEquals(Color.rgb(0x12, 0x34, 0xab), (fragment.mainView.findViewById<View>(R.id.root_layout).background as ColorDrawable).color)
        assertEquals(Color.rgb(0x12, 0x34, 0xab), shadowOf(fragment.webView).backgroundColor)

        // The page's load notification hides the spinner and reveals the WebView; postMessage
        // idles until the reply arrives, so the checks below see the result.
        postMessage(fragment, "notifyBifrostLoad")
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(View.VISIBLE, fragment.webView!!.visibility)
    }

    @Test
    fun hostLoadingViewShowsUntilThePageLoads() {
        val machine = configuredMachine()
        var slug: String? = null
        // The generator records the name it receives; running by demo-alias but receiving demo
        // shows that the alias is resolved to its slug before the generator is called.
        machine.setLoadingAnimationGeneratorFunction { name, container -> slug = name; TextView(container.context) }
        val fragment = loaderFragment(runInPlayer(machine, RunInput(app, slug = "demo-alias")))
        val loadingView = fragment.customView!!
        assertEquals("demo", slug)
        // The host's view is attached to root_layout while the page loads and detached after the
        // load message.
        assertEquals(fragment.mainView.findViewById(R.id.root_layout), loadingView.parent)

        postMessage(fragment, "notifyBifrostLoad")
        assertNull(loadingView.parent)
    }

    @Test
    fun loadErrorShowsTheDefaultOrHostErrorScreenThatRetriesAndCancels() {
        val workspace = RalrirelMachine()
        // The first half uses the default error screen; the run goes by workspaceId with
        // showWorkspaceBanner set, and the end of this half expects dev_mode_ribbon to be visible.
        runBlocking { workspace.configure(ConfigureInput(app, "1.0.0", "demo-env", showWorkspaceBanner = true)) }
        val activity = runInPlayer(workspace, RunInput(app, workspaceId = "ws-1"))
        val fragment = loaderFragment(activity)
        failMainFrameLoad(fragment)
        val button = { id: Int -> fragment.mainView.findViewById<Button>(id) }
        assertEquals(View.VISIBLE, button(R.id.cancel_button).visibility)
        // The cancel lambda fails the load again first; failMainFrameLoad reads fragment.webView
        // at call time, so it fails the WebView created by the retry.
        retryThenCancel(activity, { button(R.id.retry_button).performClick() },
            { failMainFrameLoad(fragment); button(R.id.cancel_button).performClick() })
        assertEquals(View.VISIBLE, fragment.mainView.findViewById<View>(R.id.dev_mode_ribbon).visibility)

        val machine = configuredMachine()
        val calls = mutableListOf<Triple<RalrirelAppErrorContext, () -> Unit, () -> Unit>>()
        // With a host generator set, the test keeps the context and the retry and cancel callbacks
        // that the player passes in.
        machine.setCustomErrorScreenGeneratorFunction { context, container, retry, cancel ->
            calls.add(Triple(context, retry, cancel)); TextView(container.context)
        }
        val second = runInPlayer(machine, RunInput(app, slug = "demo"))
        failMainFrameLoad(loaderFragment(second))
        // single() also asserts that the generator ran exactly once for the one failed load.
        val (context, retry, cancel) = calls.single()
        assertEquals(RalrirelAppErrorContext("demo", false), context)
        // Here the host's own retry and cancel callbacks drive the same checks as the default
        // buttons did.
        retryThenCancel(second, retry, cancel)
    }
}
