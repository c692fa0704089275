/*
 * Watches the mini-app WebView's page loads. It hands the WebView to the bridge whenever a page
 * starts, and shows the fragment's error screen when the main document fails to load.
 */
package app.ralrirel.ui

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.WebViewBridge

class RalrirelWebViewClient(
    private val fragment: LoaderFragment,
    private val bootstrapUrl: String,
    private val webViewBridge: WebViewBridge
) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // the bridge answers and notifies the page in this WebView from its first load on
        webViewBridge.webView = view
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Errors of subresources such as images or scripts are ignored; only a failed main frame
        // brings up the error screen.
        if (request.isForMainFrame) {
            Log.e("RalrirelWebViewClient", "load.error ($bootstrapUrl) ${error.description}")
            fragment.showErrorScreen()
        }
    }
}
