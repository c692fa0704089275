package tech.pritafen.ralrirel.android.customNavigation

import android.app.Activity
import android.content.Intent
import android.util.Log
import app.ralrirel.FetchEnvironmentConfig
import app.ralrirel.RalrirelMachineContextRegistry
import java.lang.ref.WeakReference
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.RunInFrameOutput
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import app.ralrirel.ui.RalrirelTabViewActivityItem

class RalrirelBottomTabView(
    private val mainRalrirelMachine: RalrirelMachine
) {
    /**
     * List of ralrirel machines, one entry per tab (null for fragment and custom action tabs)
     */
    val ralrirelMachineList: MutableList<RalrirelMachine?> = mutableListOf()

    /**
     * List of runInFrame outputs
     */
    internal val frameList: MutableList<RunInFrameOutput> = mutableListOf()

    /**
     * List of TabViewActivityItem, to be used in the TabViewActivity
     */
    internal val ralrirelTabViewActivityItemList: MutableList<RalrirelTabViewActivityItem> = mutableListOf()

    /**
     * Reference to the player activity
     */
    internal var playerRef: WeakReference<RalrirelBottomTabViewActivity?> =
        WeakReference(null)

    /**
     * Check if the required ralrirel apps are available to run
     */
    private suspend fun checkRequiredRalrirelAppsToRun(tabViewInput: TabViewInput, machine: RalrirelMachine) {
        // Any failure here is only logged, so run() still launches the player when the config
        // fetch throws.
        try {
            val ralrirelSuperApp = machine.superApp
            val configurePlayerAppList: ConfigureRalrirelEnvironmentResponse? =
                FetchEnvironmentConfig(ralrirelSuperApp, false)()

            // find missing slugs
            /// check if the slugs are inside the configure player app list
            val missingSlugList = tabViewInput
                /// get all slugs from runInput
                .run {
                    tabViewItemList.mapNotNull { it.runInput?.slug }
                }
                /// find missing slugs
                .filter { runInputSlug ->
                    configurePlayerAppList?.apps?.firstOrNull {
                        it.slug == runInputSlug || it.slugAlias?.contains(runInputSlug) == true
                    } == null
                }

            val hasMissingRequiredApps = missingSlugList.isNotEmpty()

            // A forced refresh runs at most once, and its result is not checked again.
            if (!hasMissingRequiredApps) {
                return
            }

            Log.i(LOG_TAG, "checkRequiredAppsToRun: missing required ralrirel-apps")

            /// fetch environment config again, forcing a refresh, if there are missing required apps
            FetchEnvironmentConfig(machine.superApp, true)()
        } catch (e: Exception) {
            Log.i(LOG_TAG, "error.checkRequiredAppsToRun")
        }
    }

    suspend fun run(tabViewInput: TabViewInput) {
        // One-shot guard: run() throws if ralrirelMachineList already holds entries.
        if (ralrirelMachineList.size > 0) {
            throw Exception("RalrirelBottomTabView.already.initialized")
        }

        if (tabViewInput.tabViewItemList.isEmpty()) {
            throw Exception("RalrirelBottomTabView.empty.runInputList")
        }

        // This is awaited before the activity starts, so any forced refresh finishes first.
        checkRequiredRalrirelAppsToRun(tabViewInput, mainRalrirelMachine)

        /// Create a replica of the main ralrirel machine for the player
        val newRalrirelMachine = mainRalrirelMachine.createReplica()

        // Context comes only from the first tab, trying runInput, then fragment, then
        // customAction.
        val context =
            tabViewInput.tabViewItemList[0].runInput?.context ?: tabViewInput.tabViewItemList[0].fragment?.context
            ?: tabViewInput.tabViewItemList[0].customAction?.context
            ?: throw IllegalArgumentException(
                "context.not.found"
            )

        val instanceId = newRalrirelMachine.instanceId()

        val intent = Intent(context, RalrirelBottomTabViewActivity::class.java).apply {
            putExtra(RalrirelBottomTabViewActivity.PARAM_MACHINE_INSTANCE_ID, instanceId)
            // Custom intentFlags replace the defaults rather than adding to them. The defaults
            // clear the existing task.
            addFlags(
                tabViewInput.intentFlags ?: (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }

        context.startActivity(intent)

        // The activity gets the same instanceId through the extra, so both sides reach one
        // registry context.
        val machineContext = RalrirelMachineContextRegistry.getOrCreateContext(instanceId)
        machineContext.playerListener = RalrirelBottomTabViewPlayerListener(this, tabViewInput, newRalrirelMachine)
    }

    /**
     * The current active ralrirel machine
     */
    fun getCurrentRalrirelMachine(): RalrirelMachine? {
        // Null until the activity is set, or after it has been collected.
        val activity = playerRef.get()
        activity ?: return null

        val activityInput = activity.activityInput
        activityInput ?: return null
        // Assumes selectedTabIndex is within itemList.
        return activityInput.itemList[activity.selectedTabIndex].ralrirelMachine
    }

    /**
     * The ralrirel main view
     */
    fun getMainView(): Activity? {
        val activity = playerRef.get()
        return activity
    }

    companion object {
        /**
         * The log tag for debugging
         */
        private const val LOG_TAG = "RalrirelBottomTabView"
    }
}
