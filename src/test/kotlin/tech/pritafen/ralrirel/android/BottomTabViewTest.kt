/*
 * Runs RalrirelBottomTabView under Robolectric and checks the tabbed activity it starts. Each test
 * builds a view on a configured machine and passes a TabViewInput to show, which calls run, builds
 * the RalrirelBottomTabViewActivity from the next started intent and waits until the Menu holds
 * its delegate. The Menu and HostTab doubles record what the activity tells them, so assertions
 * read their lists. Pages come from the ViewPager adapter, and mini-app tabs are told apart by the
 * path of the URL their web view last loaded. The platform stub's request log is read to count
 * config requests, and its dispatcher is swapped to make share calls fail.
 */
package tech.pritafen.ralrirel.android

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import app.ralrirel.RalrirelMachineContextRegistry
import app.ralrirel.ui.LoaderFragment
import app.ralrirel.ui.RalrirelAppLoaderFragment
import app.ralrirel.ui.RalrirelAppPagerAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.RalrirelPlatformStub
import tech.pritafen.ralrirel.android.customNavigation.RalrirelBottomTabView
import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI
import tech.pritafen.ralrirel.android.customNavigation.RalrirelTabViewDelegate
import tech.pritafen.ralrirel.android.publicModels.RalrirelTabViewItemCustomFragment
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.publicModels.TabViewItem
import tech.pritafen.ralrirel.android.publicModels.TabViewItemCustomAction
import tech.pritafen.ralrirel.android.publicModels.TabViewLayout
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import tech.pritafen.ralrirel.ralrirel_android.R

@RunWith(RobolectricTestRunner::class)
class BottomTabViewTest : RalrirelTestBase() {
    /**
     * Bottom-menu double: keeps the delegate the activity hands over and records each scroll
     * direction in arrival order, which the scroll test compares as a list.
     */
    class Menu : RalrirelCustomAbstractTabUI() {
        /**
         * Null until the activity calls receiveDelegate; show waits on this to know the activity
         * finished wiring the menu.
         */
        var delegate: RalrirelTabViewDelegate? = null
        val directions = mutableListOf<String>()
        override fun receiveDelegate(delegate: RalrirelTabViewDelegate) { this.delegate = delegate }
        override fun scrollDirectionChanged(direction: String) { directions += direction }
    }

    /**
     * Host-supplied tab fragment that logs onResume as "resume" and active-tab taps as "tapped",
     * so a test can tell a fresh selection from a re-tap.
     */
    class HostTab : RalrirelTabViewItemCustomFragment() {
        val events = mutableListOf<String>()
        /**
         * A bare FrameLayout gives the fragment a view; no test inspects its content.
         */
        override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?) = FrameLayout(requireContext())
        /**
         * super.onResume has to be called, because Android fragments throw when it is skipped.
         */
        override fun onResume() { super.onResume(); events += "resume" }
        override fun onUserTappedActiveTab() { events += "tapped" }
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with a fresh menu whose
     * delegate is null and whose directions list is empty.
     */
    private val menu = Menu()

    /**
     * run is suspending, hence runBlocking; nextStartedActivity removes the intent it returns, so
     * each show call takes exactly one launch.
     */
    private fun show(tabView: RalrirelBottomTabView, vararg items: TabViewItem): ActivityController<RalrirelBottomTabViewActivity> {
        runBlocking { tabView.run(TabViewInput(items.toList(), TabViewLayout(menu))) }
        val intent = shadowOf(app).nextStartedActivity
        // setup drives create, start and resume, and waitFor then polls until receiveDelegate has
        // run.
        return Robolectric.buildActivity(RalrirelBottomTabViewActivity::class.java, intent).setup().also { waitFor { menu.delegate != null } }
    }

    /**
     * Path only, so a query string on the loaded URL does not affect comparisons, e.g.
     * /apps/demo/index.html.
     */
    private fun pathOf(fragment: LoaderFragment) = Uri.parse(shadowOf(fragment.webView).lastLoadedUrl).path

    @Test
    fun runShowsEachMiniAppAsATabUnderTheHostMenu() {
        val tabView = RalrirelBottomTabView(configuredMachine())
        val activity = show(tabView, TabViewItem(RunInput(app, slug = "demo")), TabViewItem(RunInput(app, slug = "dev-app"))).get()

        // Compared as a set, so the check does not depend on the order of the fragments.
        val tabs = activity.supportFragmentManager.fragments.filterIsInstance<LoaderFragment>()
        assertEquals(setOf("/apps/demo/index.html", "/apps/dev-app/index.html"), tabs.map(::pathOf).toSet())
        assertSame(menu, activity.supportFragmentManager.findFragmentById(R.id.bottomNavigationViewFrame))
        assertSame(activity, menu.delegate)
        assertSame(activity, tabView.getMainView())
        // With no selection yet, the current machine is the one made for tab 0.
        assertSame(tabView.ralrirelMachineList[0], tabView.getCurrentRalrirelMachine())
    }

    @Test
    fun runRefusesASecondRunAndAnEmptyListAndRefreshesTheConfigOnceForAMissingSlug() {
        val machine = configuredMachine()
        val empty = TabViewInput(emptyList(), TabViewLayout(menu))
        // failure keeps only the exception message, so the error key is compared as plain text.
        assertEquals("RalrirelBottomTabView.empty.runInputList", failure { RalrirelBottomTabView(machine).run(empty) })

        val tabView = RalrirelBottomTabView(machine)
        // Drains the requests made so far, so the count below covers only this show call.
        configRequests()
        show(tabView, TabViewItem(RunInput(app, slug = "demo")))
        assertEquals(1, configRequests()) // read, not refreshed
        // A second run on a view that is already shown has to throw with already.initialized.
        val again = TabViewInput(listOf(TabViewItem(RunInput(app, slug = "demo"))), TabViewLayout(menu))
        assertEquals("RalrirelBottomTabView.already.initialized", failure { tabView.run(again) })

        // A slug missing from the loaded config causes exactly one more config request, not
        // repeated ones, and run completes without throwing.
        runBlocking { RalrirelBottomTabView(machine).run(TabViewInput(listOf(TabViewItem(RunInput(app, slug = "absent"))), TabViewLayout(menu))) }
        assertEquals(1, configRequests())
    }

    @Test
    fun eachKindOfTabShowsItsFragmentAndAFailedMiniAppRetries() {
        val hostTab = HostTab()
        var actions = 0
        val stub = RalrirelPlatformStub.server
        // The stub's own dispatcher is kept so every path other than a share lookup still reaches
        // it and it can be put back.
        val platform = stub.dispatcher
        stub.dispatcher = object : Dispatcher() { // the share API is down while the tabs are set up
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/share/")) MockResponse().setResponseCode(503) else platform.dispatch(request)
        }
        val activity = try {
            // Tab 0 is a workspace that cannot load while shares fail, tab 1 the host fragment,
            // tab 2 a custom action that counts its calls.
            show(RalrirelBottomTabView(configuredMachine()), TabViewItem(RunInput(app, workspaceId = "ws-1")),
                TabViewItem(fragment = hostTab), TabViewItem(customAction = TabViewItemCustomAction(app) { actions++ })).get()
        } finally {
            // Restored in finally so a setup that fails does not leave the 503 dispatcher in place
            // for later tests.
            stub.dispatcher = platform
        }
        // A fragment item is shown at its index as the same instance.
        assertSame(hostTab, page(activity, 1))

        // The workspace tab became the loader's failure fragment with a retry button.
        val failed = page(activity, 0) as RalrirelAppLoaderFragment
        // With the real dispatcher back, retrying loads the workspace and the page becomes a
        // LoaderFragment.
        failed.requireView().findViewById<Button>(R.id.retry_button).performClick()
        waitFor { page(activity, 0) is LoaderFragment }
        // The stub resolves workspace ws-1 to the dev-app mini-app, so that index page is the one
        // loaded.
        assertEquals("/apps/dev-app/index.html", pathOf(activity.supportFragmentManager.fragments.filterIsInstance<LoaderFragment>().single()))

        // Selecting a custom action reports false, runs its callback once and leaves the pager on
        // page 0.
        assertEquals(false, menu.delegate!!.reportSelectedItem(2))
        assertEquals(1, actions)
        assertEquals(0, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun aFailedTabIsRestoredWhenTheActivityIsRecreated() {
        // The absent slug makes the only tab fail, leaving the failure fragment in place.
        val controller = show(RalrirelBottomTabView(configuredMachine()), TabViewItem(RunInput(app, slug = "absent")))
        // After recreate the fragment manager restores the failure fragment, and its retry button
        // still has to be shown.
        controller.recreate()
        val restored = controller.get().supportFragmentManager.fragments.filterIsInstance<RalrirelAppLoaderFragment>().single()
        assertTrue(restored.requireView().findViewById<Button>(R.id.retry_button).isShown)
    }

    @Test
    fun theSafeAreaReachesEveryMiniAppAndSelectingATabSwitchesPageAndTellsTheTabs() {
        val hostTab = HostTab()
        val tabView = RalrirelBottomTabView(configuredMachine())
        val activity = show(tabView, TabViewItem(RunInput(app, slug = "demo")), TabViewItem(RunInput(app, slug = "dev-app")),
            TabViewItem(fragment = hostTab)).get()
        // Pages 0 and 1 are the demo and dev-app loader fragments, in item order.
        val (demo, dev) = listOf(0, 1).map { page(activity, it) as LoaderFragment }
        // Name of the last event notified to a tab's page: the text between notify(" and the next
        // quote, e.g. onResume.
        fun told(tab: LoaderFragment) = shadowOf(tab.webView).lastEvaluatedJavascript.substringAfter("notify(\"").substringBefore('"')
        val delegate = menu.delegate!!
        // A bottom inset of 40 reported by the menu reaches every mini-app tab and shows as
        // "bottom":40 in its getConfigs answer.
        delegate.reportSafeArea(40)
        listOf(demo, dev).forEach { assertTrue(postMessage(it, "getConfigs").contains("\"bottom\":40")) }

        // Selecting another mini-app returns true, moves the pager, tells the new tab onResume and
        // the old one onLostUserFocus, and makes its machine current.
        assertTrue(delegate.reportSelectedItem(1))
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("onResume", told(dev))
        assertEquals("onLostUserFocus", told(demo))
        assertSame(tabView.ralrirelMachineList[1], tabView.getCurrentRalrirelMachine())
        // Selecting the tab that is already active counts as a re-tap and is notified as
        // onUserTappedActiveTab.
        delegate.reportSelectedItem(1)
        assertEquals("onUserTappedActiveTab", told(dev))

        // Events are cleared so each check sees the effect of one selection only.
        hostTab.events.clear()
        delegate.reportSelectedItem(2)
        assertEquals("resume", hostTab.events.last())
        hostTab.events.clear()
        // The second selection yields exactly tapped, so a re-tap does not resume the fragment
        // again.
        delegate.reportSelectedItem(2)
        assertEquals(listOf("tapped"), hostTab.events)
    }

    @Test
    fun scrollDirectionReachesTheMenuAndDestroyingRemovesTheTabsMachines() {
        val hostTab = HostTab()
        val tabView = RalrirelBottomTabView(configuredMachine())
        val controller = show(tabView, TabViewItem(RunInput(app, slug = "demo")), TabViewItem(fragment = hostTab))
        val demo = page(controller.get(), 0) as LoaderFragment

        // A page message with direction down and a host tab's delegate call with up both reach the
        // menu, in that order.
        postMessage(demo, "scrollDirectionChanged", """{"direction":"down"}""")
        hostTab.delegate!!.notifyScrollDirectionChanged("up")
        assertEquals(listOf("down", "up"), menu.directions)

        // Destroying the activity removes tab 0's machine context from the registry.
        controller.destroy()
        assertFalse(RalrirelMachineContextRegistry.contexts.containsKey(tabView.ralrirelMachineList[0]!!.instanceId()))
    }

    /**
     * Tab fragment at index i as the adapter returns it; callers cast it to the kind they expect.
     */
    private fun page(activity: RalrirelBottomTabViewActivity, i: Int) =
        (activity.findViewById<ViewPager>(R.id.viewPager).adapter as RalrirelAppPagerAdapter).getItem(i)

    /**
     * Runs a suspending block and yields the message of the exception it threw, or null if it
     * completed normally.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    /** Config API requests that reached the platform since the last call. */
    private fun configRequests() = generateSequence { RalrirelPlatformStub.server.takeRequest(200, TimeUnit.MILLISECONDS) }
        .count { it.path!!.startsWith("/config/") }

    /**
     * Polls for up to 10 s; the final assert turns a timeout into a test failure instead of a
     * hang.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Each round runs pending work and sleeps 10 ms, so background threads get time to post
        // their results.
        while (!condition() && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(10) }
        assertTrue(condition())
    }
}
