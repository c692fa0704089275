/*
 * Settles a pending web-view promise by id with a result string and a success flag.
 */
package app.ralrirel

import app.bridge.WebViewBridge

internal class RawAnswerPromiseRef(private val webView: WebViewBridge) :
    (String, String, Boolean) -> Unit {
    override fun invoke(promiseId: String, result: String, success: Boolean) {
        webView.settlePromise(promiseId, result, success)
    }
}
