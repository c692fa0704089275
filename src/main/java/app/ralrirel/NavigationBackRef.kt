/*
 * Triggers back navigation by injecting a script into the bridge's page.
 */
package app.ralrirel

import app.bridge.WebViewBridge

internal class NavigationBackRef(private val bridge: WebViewBridge) : () -> Unit {
    override fun invoke() {
        // The script prefers the page's own RALRIREL navigation. Without it, the script posts a
        // close message with an empty promise id through the Android bridge. Errors are only
        // logged to the console.
        bridge.injectJavascript(
            """
            try {
                if(window.RALRIREL){
                    window.RALRIREL.navigation.back()
                } else {
                    if (window.RalrirelAndroidBridge) {
                        window.RalrirelAndroidBridge.postMessage(JSON.stringify( { "methodName": "close", "promiseId": "", "args": {} }))
                    }
                }               
            } catch(e) {
                console.debug('Error RALRIREL.navigation.back()');
                console.debug(e.message);
            }
        """
        )
    }
}
