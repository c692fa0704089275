package tech.pritafen.ralrirel.android.customNavigation

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.TabViewInput

/** The player listener of the bottom tab view: sets the tabs up on the main thread once the activity registers. */
internal class RalrirelBottomTabViewPlayerListener(
    private val view: RalrirelBottomTabView,
    private val tabViewInput: TabViewInput,
    private val dedicatedRalrirelMachine: RalrirelMachine
) : (Activity) -> Unit {
    /**
     * Each call starts a new coroutine that is not cancelled with the activity; other activity
     * types are ignored by the setup.
     */
    override fun invoke(player: Activity) {
        CoroutineScope(Dispatchers.Main).launch(
            block = RalrirelBottomTabViewSetup(player, view, tabViewInput, dedicatedRalrirelMachine)
        )
    }
}
