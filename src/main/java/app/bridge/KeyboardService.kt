/*
 * Hides the soft keyboard in the machine's UI activity.
 */
package app.bridge

import android.content.Context
import android.view.inputmethod.InputMethodManager
import app.ralrirel.RalrirelSuperApp

class KeyboardService(private val superApp: RalrirelSuperApp) {
    /** Hides the soft keyboard of the activity's focused view. */
    fun dismiss() {
        val activity = superApp.machineContext.requireUiActivity()
        // With no focused view there is no window token to hide from, so nothing is done.
        val view = activity.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
