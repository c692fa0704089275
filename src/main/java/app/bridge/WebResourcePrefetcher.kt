package app.bridge

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

object WebResourcePrefetcher {
    /** Warms the WebView cache with [url] by loading it in an off-screen WebView, destroyed once the page has loaded. */
    fun prefetch(context: Context, url: String) {
        // Must be called on the main thread, as WebView requires; this view is never attached to a
        // window.
        WebView(context).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) = view.destroy()
            }
            loadUrl(url)
        }
    }
}
