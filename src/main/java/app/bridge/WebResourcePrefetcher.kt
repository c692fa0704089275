package app.bridge

import android.content.Context
import android.webkit.WebView

object WebResourcePrefetcher {
    /** Warms the WebView cache with [url] by loading it in an off-screen WebView. */
    fun prefetch(context: Context, url: String) {
        WebView(context).loadUrl(url)
    }
}
