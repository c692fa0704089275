/*
 * Packages one bridge message and its web view as a suspending function of a coroutine scope;
 * invoking it dispatches the message through the bridge and ignores the scope.
 */
package app.bridge

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import tech.pritafen.ralrirel.android.service.model.BridgeMessageInput

class BridgeMessageLambda(
    private val bridge: WebViewBridge,
    private val input: BridgeMessageInput,
    private val webView: WebView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bridge.dispatchMessage(input, webView)
    }
}
