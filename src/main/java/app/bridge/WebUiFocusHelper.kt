/*
 * Focuses the first element that matches a CSS selector by running a script in the web view, then
 * gives the WebView itself view focus.
 */
package app.bridge

import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import tech.pritafen.ralrirel.android.service.model.WebUIFocusModel

object WebUiFocusHelper {

    fun focusElement(model: WebUIFocusModel, webView: WebView) {
        // The selector is inserted as an escaped JS string literal
        val js = """
            try {
               document.querySelector(${JSONObject.quote(model.querySelector)})?.focus();
            } catch(e) {
                console.debug("focusElement error: ", e);
            }
            true;
        """
        webView.evaluateJavascript(js, null)
        // evaluateJavascript is asynchronous, so this focus request can run before the script
        // does.
        webView.requestFocus(View.FOCUS_DOWN)
    }
}
