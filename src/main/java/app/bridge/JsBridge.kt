/*
 * Exposes postMessage to page JavaScript in a WebView. It parses the raw message string and passes
 * it, with the WebView, to the bridge's processMessage.
 */
package app.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView

class JsBridge(private val webView: WebView, private val messageProcessor: WebViewBridge) {
    /**
     * Android calls JavascriptInterface methods on a WebView background thread, not the main
     * thread.
     */
    @JavascriptInterface
    fun postMessage(bridgeMessage: String) {
        val innerMessage = tech.pritafen.ralrirel.android.service.model.BridgeUtils.toBridgeMessageInput(bridgeMessage)
        messageProcessor.processMessage(innerMessage, webView)
    }
}
