/*
 * Shows the soft keyboard for a view once, when its window first gains focus.
 */
package app.ralrirel.ui

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/** Shows the keyboard for the focused [view] once its window gains focus. */
class WindowFocusListener(private val view: View) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) return
        // The listener removes itself on its first focus gain, so the keyboard is requested at
        // most once.
        view.viewTreeObserver.removeOnWindowFocusChangeListener(this)
        // If the view is no longer focused, no keyboard is shown.
        if (view.isFocused) {
            view.post {
                val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
