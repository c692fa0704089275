/*
 * Routes a system back press to the active machine: when its bridge holds a web view it navigates
 * back inside it, otherwise it closes the app from a coroutine on the main dispatcher.
 */
package app.ralrirel.ui

import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackPressCallback(
    private val player: ClosableActivity
) : OnBackPressedCallback(true) {
    /**
     * With no active machine or no bridge the press is still consumed, because the callback was
     * created enabled.
     */
    override fun handleOnBackPressed() {
        val ralrirelMachine = this.player.getActiveMachine()
        if (ralrirelMachine == null) {
            return;
        }
        println("RalrirelBasePlayer.handleOnBackPressed ralrirelMachine(${ralrirelMachine.instanceId})")
        val navigator = ralrirelMachine.superApp?.webViewBridge ?: return;
        if (navigator.webView != null) {
            navigator.navigateBack()
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                ralrirelMachine.superApp?.navigationStack?.closeApp(null)
            }
        }
    }
}
