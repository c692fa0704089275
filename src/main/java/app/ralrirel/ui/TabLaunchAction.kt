/*
 * Callback that starts loading one tab: it takes the run input from the tab's loader fragment and
 * the machine from the item, then runs a TabFragmentLoader in the activity's lifecycle scope.
 */
package app.ralrirel.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

class TabLaunchAction(
    private val fragment: Fragment,
    private val item: RalrirelTabViewActivityItem,
    private val tabInput: RalrirelTabViewActivityInput,
    private val index: Int,
    private val activity: RalrirelBottomTabViewActivity
) : () -> Unit {
    override fun invoke() {
        // The fragment must be a RalrirelAppLoaderFragment; any other type throws here, outside
        // the loader's try.
        val ralrirelAppFragment = fragment as RalrirelAppLoaderFragment
        // With no input or no machine, nothing is launched.
        val input = ralrirelAppFragment.input ?: return
        val machine = item.ralrirelMachine ?: return

        // lifecycleScope cancels the load if the activity is destroyed.
        activity.lifecycleScope.launch {
            TabFragmentLoader(
                machine = machine,
                runInput = input,
                tabInput = tabInput,
                tabIndex = index,
                activity = activity
            ).load()
        }
    }
}
