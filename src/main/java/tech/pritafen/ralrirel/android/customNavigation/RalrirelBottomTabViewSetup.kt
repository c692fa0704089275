/*
 * Links a bottom-tab player activity to its RalrirelBottomTabView and hands the activity the tabs
 * to show. The tab items are built only on the first call. Fragment tabs and custom-action tabs
 * get a null machine slot. Each run-input tab gets a fresh replica of the dedicated machine, shown
 * in a frame, or in a loader fragment if running the frame throws. The finished item list is then
 * passed to the activity's setupTabs.
 */
package tech.pritafen.ralrirel.android.customNavigation

import android.app.Activity
import android.util.Log
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.TabViewInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import app.ralrirel.ui.RalrirelAppFrame
import app.ralrirel.ui.RalrirelAppLoaderFragment
import app.ralrirel.ui.RalrirelTabViewActivityInput
import app.ralrirel.ui.RalrirelTabViewActivityItem

/**
 * It is itself a suspend function of a CoroutineScope, so callers invoke it like a lambda; the
 * body never reads the scope.
 */
internal class RalrirelBottomTabViewSetup(
    private val player: Activity,
    private val view: RalrirelBottomTabView,
    private val tabViewInput: TabViewInput,
    private val dedicatedRalrirelMachine: RalrirelMachine
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With any other activity type the call does nothing, and playerRef keeps its old value.
        if (player !is RalrirelBottomTabViewActivity) {
            return
        }
        // Held weakly, so the view does not keep the activity alive; getCurrentRalrirelMachine and
        // getMainView read this reference.
        view.playerRef = WeakReference(player)
        /// Checks if the ralrirelTabViewActivityItemList is empty
        /// If it is, initialize the ralrirelTabViewActivityItemList
        if (view.ralrirelTabViewActivityItemList.isEmpty()) {
            // Items are built only while the list is empty, so a repeated invoke reuses the
            // existing items and replicas rather than creating more.
            tabViewInput.tabViewItemList.forEachIndexed { _, tabViewItem ->
                /// Check if is a Fragment or a CustomAction
                if (tabViewItem.runInput == null && tabViewItem.fragment != null) {
                    view.ralrirelTabViewActivityItemList.add(
                        RalrirelTabViewActivityItem(
                            null,
                            RalrirelAppFrame(null, tabViewItem.fragment, null, true)
                        )
                    )
                    // The null keeps ralrirelMachineList index-aligned with
                    // ralrirelTabViewActivityItemList.
                    view.ralrirelMachineList.add(null)
                    return@forEachIndexed
                }

                if (tabViewItem.runInput == null && tabViewItem.customAction != null) {
                    view.ralrirelTabViewActivityItemList.add(
                        RalrirelTabViewActivityItem(
                            null,
                            RalrirelAppFrame(null, null, tabViewItem.customAction, true)
                        )
                    )
                    view.ralrirelMachineList.add(null)
                    return@forEachIndexed
                }

                // An item with no runInput, fragment or customAction is skipped entirely and adds
                // to neither list.
                if (tabViewItem.runInput == null) {
                    return@forEachIndexed
                }

                /// Create a replica machine for each RunInput
                val machine = dedicatedRalrirelMachine.createReplica()
                // The machine is recorded before runInFrame, so a failing tab still keeps its
                // machine entry.
                view.ralrirelMachineList.add(machine)

                /// Add the main view to the RunInput to be rendered in the player
                val newRunInputWithMainView = tabViewItem.runInput!!.copy(
                    context = player
                )

                /// Run the RunInput in a frame
                /// If it fails, load the RalrirelAppLoader instead
                try {
                    val frameOutput = machine.runInFrame(
                        newRunInputWithMainView
                    )
                    // Only successful frames are added, so frameList indices need not match tab
                    // indices: tabs [run ok, fragment, run fails] give three items but one frame.
                    view.frameList.add(frameOutput)
                    view.ralrirelTabViewActivityItemList.add(
                        RalrirelTabViewActivityItem(
                            machine,
                            RalrirelAppFrame(frameOutput.fragment, null, null, true)
                        )
                    )
                } catch (e: Exception) {
                    // The loader gets the same replica's superApp and the run input with the
                    // player context; its frame is flagged false, unlike the other branches.
                    view.ralrirelTabViewActivityItemList.add(
                        RalrirelTabViewActivityItem(
                            machine,
                            RalrirelAppFrame(
                                RalrirelAppLoaderFragment(
                                    machine.superApp,
                                    newRunInputWithMainView
                                ), null, null, false
                            )
                        )
                    )
                    Log.e("RalrirelBottomTabView", "runInFrame.error", e)
                    return@forEachIndexed
                }
            }
        }

        // A failure in setupTabs is only logged, and the built items stay in the view.
        try {
            /// Finally, call the setupTabs method in the player activity to load the tabs
            player.setupTabs(
                RalrirelTabViewActivityInput(
                    tabViewInput.tabViewLayout,
                    view.ralrirelTabViewActivityItemList.toTypedArray()
                )
            )
        } catch (e: Exception) {
            Log.e("RalrirelBottomTabView", "player.loadView.error", e)
            return
        }
    }
}
