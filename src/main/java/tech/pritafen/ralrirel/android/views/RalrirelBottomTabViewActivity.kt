/*
 * Shows a tabbed screen where each pager page belongs to a machine context, looked up by instance
 * id in RalrirelMachineContextRegistry, with a bottom menu fragment. onCreate takes the main
 * instance id from the intent or the saved state. It restarts the process when that context has no
 * superApp, and otherwise inflates and themes the layout. setupTabs then stores the input that
 * builds the pager and the menu and links each tab's context back to this activity. Taps from the
 * menu arrive in reportSelectedItem, which switches pages and sends focus events to web view
 * bridges or custom fragments. onDestroy drops the tab contexts from the registry unless the
 * activity is only being recreated.
 */
package tech.pritafen.ralrirel.android.views

import android.os.Bundle
import android.util.Log
import androidx.viewpager.widget.ViewPager
import app.ralrirel.RalrirelMachineContext
import app.ralrirel.RalrirelMachineContextRegistry
import app.ralrirel.ui.ClosableActivity
import app.ralrirel.ui.RalrirelAppLoaderFragment
import app.ralrirel.ui.RalrirelAppPagerAdapter
import app.ralrirel.ui.TabLaunchAction
import app.ralrirel.ui.RalrirelTabViewActivityInput
import com.jakewharton.processphoenix.ProcessPhoenix
import util.ThemeHelper
import tech.pritafen.ralrirel.android.customNavigation.RalrirelTabViewDelegate
import tech.pritafen.ralrirel.android.models.SafeAreaInsets
import tech.pritafen.ralrirel.android.publicModels.RalrirelCustomFragmentDelegate
import tech.pritafen.ralrirel.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelBottomTabViewActivity: ClosableActivity(), RalrirelTabViewDelegate, RalrirelCustomFragmentDelegate {

    /**
     * Stays null until setupTabs runs; until then the tab callbacks return early or use the main
     * context.
     */
    var activityInput: RalrirelTabViewActivityInput? = null

    /**
     * Reading this before onCreate sets it throws, so restartProcess and the catch block check
     * isInitialized first.
     */
    lateinit var mainRalrirelMachineInstanceId: String

    companion object {
        const val PARAM_MACHINE_INSTANCE_ID = "paramMainRalrirelMachineInstanceId"
    }

    /**
     * Used by reportSelectedItem to tell a new tab from a second tap on the current one; tabs with
     * a custom action never change it.
     */
    var selectedTabIndex = 0

    @Suppress("TooGenericExceptionCaught")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The intent extra wins, and the saved bundle is used only when the extra is absent.
            val id = intent.getStringExtra(PARAM_MACHINE_INSTANCE_ID) ?: savedInstanceState?.getString(PARAM_MACHINE_INSTANCE_ID)

            if (id == null) {
                throw Exception("RalrirelTabViewActivity.empty.bundle")
            }

            mainRalrirelMachineInstanceId = id
            val instance = RalrirelMachineContextRegistry.getOrCreateContext(id)
            // A context without a superApp cannot drive this screen, so the process is restarted
            // and the rest of setup is skipped.
            if (instance.superApp == null) {
                restartProcess()
                return
            }
            instance.uiActivity = this
            val view = layoutInflater.inflate(R.layout.activity_ralrirel_tab_view, null, false)
            // The background colour is applied only when the theme config, the resolved theme and
            // its colour all exist; otherwise the layout keeps its own.
            instance.superApp?.superAppContext?.theme?.let { themeConfig ->
                ThemeHelper.getTheme(this, themeConfig)?.let { theme ->
                    theme.backgroundColor?.let { color ->
                        view?.setBackgroundColor(ThemeHelper.parseColor(color))
                    }
                }

            }
            setContentView(view)
            afterContentSet()
        } catch (e: Exception) {
            // Any failure, including a missing id, ends in a process restart; the id is logged
            // only if it was assigned before the failure.
            val instanceId = if (::mainRalrirelMachineInstanceId.isInitialized) mainRalrirelMachineInstanceId else null
            Log.e("recoverState", "RalrirelBottomTabViewActivity.onCreate.error ($instanceId)")
            restartProcess()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a recreated activity whose intent lacks the extra can still find its
        // context.
        outState.putString(PARAM_MACHINE_INSTANCE_ID, mainRalrirelMachineInstanceId)
    }

    fun setupTabs(activityInput: RalrirelTabViewActivityInput) {
        this.activityInput = activityInput

        val adapter = RalrirelAppPagerAdapter(supportFragmentManager, activityInput.itemList)
        @Suppress("DEPRECATION")
        findViewById<ViewPager>(R.id.viewPager).let {
            it.adapter = adapter
            // Keeps up to ten pages on each side of the current one alive, so switching tabs does
            // not tear down their fragments.
            it.offscreenPageLimit = 10
        }

        val menuFragment = activityInput.layout.menuFragment
        menuFragment.receiveDelegate(this)

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.bottomNavigationViewFrame, menuFragment)
                .commitAllowingStateLoss()

        activityInput.itemList.forEachIndexed { index, item ->
            val appFrame = item.ralrirelAppFrame
            val fragment = appFrame.ralrirelAppFragment
            val machine = item.ralrirelMachine
            if (machine != null) {
                // Each tab's context points at this activity as its UI, just as the main context
                // does in onCreate.
                RalrirelMachineContextRegistry.getOrCreateContext(machine.instanceId()).uiActivity = this
            }
            item.ralrirelAppFrame.customFragment?.receiveDelegate(this)

            if (fragment is RalrirelAppLoaderFragment) {
                // Loader fragments get an action that can relaunch this tab at its index.
                fragment.retryCallback = TabLaunchAction(fragment, item, activityInput, index, this)
            }
        }

        onBackPressedDispatcher.addCallback(backPressedCallback)
    }

    override fun notifyScrollDirectionChanged(direction: String) {
        val menuFragment = activityInput?.layout?.menuFragment
        menuFragment?.scrollDirectionChanged(direction)
    }

    override fun reportSafeArea(safeAreaTop: Int) {
        // Every tab's machine receives the same insets, built from the activity's top inset and
        // the reported value.
        val safeAreaInsets = SafeAreaInsets(topInset(), safeAreaTop)
        val itemList = activityInput?.itemList ?: return
        for (item in itemList) {
            item.ralrirelMachine?.let {
                val ralrirelMachineContext = RalrirelMachineContextRegistry.getOrCreateContext(it.instanceId())
                ralrirelMachineContext.superApp?.superAppContext?.safeAreaInsets = safeAreaInsets
            }
        }
    }

    @Suppress("ThrowsCount")
    override fun reportSelectedItem(index: Int): Boolean {
        @Suppress("DEPRECATION")
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Worked out before selectedTabIndex is updated; tapping tab 2 while 2 is selected gives
        // false.
        val isNewTab = this.selectedTabIndex != index
        // An index past the pager's attached children is rejected without changing any state.
        if (index > viewPager.childCount - 1) {
            return false
        }
        val frame = activityInput?.let {
            it.itemList[index]?.ralrirelAppFrame
        }

        // Captured before the switch so that the previous tab's bridge can be told it lost focus.
        val previousRalrirelMachine = getActiveMachine()

        // A tab with a custom action runs it instead of switching pages
        if (frame?.customAction != null) {
            frame.customAction.action()
            return false
        } else {
            this.selectedTabIndex = index
            viewPager.setCurrentItem(index, false)
        }

        // Now resolves against the new selectedTabIndex.
        val ralrirelMachine = getActiveMachine()
        if (ralrirelMachine != null) {
            ralrirelMachine.superApp?.webViewBridge?.let { navigator ->
                if (isNewTab) {
                    navigator.notifyListeners(AppListenerCommonKeys.ON_RESUME, null)
                    val previousWebViewBridge = previousRalrirelMachine?.superApp?.webViewBridge
                    if (previousRalrirelMachine != null && previousWebViewBridge != null) {
                        previousWebViewBridge.notifyListeners(AppListenerCommonKeys.ON_LOST_USER_FOCUS, null)
                    }
                } else {
                    navigator.notifyListeners(AppListenerCommonKeys.ON_USER_TAPPED_ACTIVE_TAB, null)
                }
            } ?: run {
                // A machine tab whose superApp has no bridge counts as an illegal state.
                throw Exception("reportSelectedItem.ralrirelMachineContext.illegal.state")
            }
            return true
        }

        // Tabs without a machine fall back to their custom fragment, and the method returns false
        // when there is none.
        frame?.customFragment?.let { customFragment ->
            if (isNewTab) {
                customFragment.onResume()
            } else {
                customFragment.onUserTappedActiveTab()
            }
            return true
        } ?: run {
            return false
        }
    }

    override fun getActiveMachine(): RalrirelMachineContext? {
        return this.activityInput?.let {
            // The return inside let leaves getActiveMachine itself, so a tab without a machine
            // yields null rather than the main context.
            val ralrirelMachine = it.itemList[selectedTabIndex].ralrirelMachine ?: return null

            RalrirelMachineContextRegistry.getOrCreateContext(ralrirelMachine.instanceId())
        } ?: run {
            // Reached only before setupTabs, when the main context is the only one.
            RalrirelMachineContextRegistry.getOrCreateContext(mainRalrirelMachineInstanceId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        val items = activityInput?.itemList
        // A configuration change keeps the contexts for the recreated activity; any other destroy
        // removes each tab's context.
        if (!isChangingConfigurations && items != null) {
            for (item in items) {
                item.ralrirelMachine?.let {
                    RalrirelMachineContextRegistry.removeContext(it.instanceId())
                }
                finish()
            }
        }
    }

    fun restartProcess() {
        val instanceId = if (::mainRalrirelMachineInstanceId.isInitialized) mainRalrirelMachineInstanceId else null
        Log.e("recoverState", "RalrirelMachineContext.illegal.state.bottomTabViewActivity ($instanceId)")
        // Restarts the whole app process, and finish closes this activity in the meantime.
        ProcessPhoenix.triggerRebirth(applicationContext)
        finish()
    }
}
