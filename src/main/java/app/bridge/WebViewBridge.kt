/*
 * Carries messages between a web page in a WebView and a SuperAppService. Each incoming message is
 * handed to the service on the main dispatcher. Each result or failure goes back by injecting
 * JavaScript that resolves or rejects the page's promise with the same promiseId. Listener
 * notifications and back navigation use the same injection path, which targets the WebView held in
 * webView, set by dispatchMessage.
 */
package app.bridge

import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.ralrirel.android.service.SuperAppService
import tech.pritafen.ralrirel.android.service.model.BridgeMessageInput
import tech.pritafen.ralrirel.android.service.model.BridgeMessageOutput
import tech.pritafen.ralrirel.android.service.model.SpecialReturnTypes
import tech.pritafen.ralrirel.android.service.model.SuperAppServiceError
import tech.pritafen.ralrirel.android.utils.JsonUtils

class WebViewBridge(private val service: SuperAppService) {

    private val baseGson: Gson = JsonUtils.baseGson
    private val exposeGson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    /**
     * While this is null, injectJavascript does nothing, so answers, notifications and navigation
     * scripts are dropped.
     */
    internal var webView: WebView? = null;

    fun getWebView(): WebView? {
        return this.webView
    }

    fun processMessage(messageIn: BridgeMessageInput, webView: WebView) {
        try {
            val isDebug = this.service.superApp.superAppContext?.debugMode ?: false
            if (isDebug) "RalrirelAppMessageProcessor.processRalrirelAppMessage $messageIn".apply { println(this) }
            // The coroutine runs on the main thread, where WebView calls such as
            // evaluateJavascript must happen.
            CoroutineScope(Dispatchers.Main).launch {
                this@WebViewBridge.dispatchMessage(messageIn, webView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            rejectPromise(messageIn.promiseId, e.message)
        }
    }

    suspend fun dispatchMessage(messageIn: BridgeMessageInput, webView: WebView) {
        this.webView = webView

        Log.d("processRalrirelAppMessage", "invoking method ${messageIn.methodName} with ${messageIn.args}")

        try {
            val res: Any? = this.service.invokeMethod(messageIn, webView)
            // Identity check against the sentinel: a method returning doNotAnswer leaves its
            // promise unsettled here.
            if (res === SpecialReturnTypes.doNotAnswer) return

            resolvePromise(messageIn.promiseId, res)
        } catch (error: SuperAppServiceError) {
            // Service errors reject with their details; catches are tried in order, so the final
            // Exception branch only takes what the earlier ones miss.
            rejectPromise(promiseId = messageIn.promiseId, error = error.details)
        } catch (e: InvocationTargetException) {
            Log.e("processRalrirelAppMessage", "error invoking method ${messageIn.methodName}")
            e.targetException.printStackTrace()
            // Reflection wraps the invoked method's exception, so the message comes from its
            // cause.
            rejectPromise(promiseId = messageIn.promiseId, error = e.cause?.message)
        } catch (e: JsonParseException) {
            Log.e("processRalrirelAppMessage", "error invoking method ${messageIn.methodName} PARSE ERROR")
            rejectPromise(messageIn.promiseId, "Ralrirel.MessageProcessor.parse.error")
        } catch (e: Exception) {
            Log.e("processRalrirelAppMessage:", "error invoking method ${messageIn.methodName}", e)
            rejectPromise(promiseId = messageIn.promiseId, error = e.message)
        }
    }

    fun settlePromise(promiseId: String, res: String, resolve: Boolean) {
        val methodName = if (resolve) "resolvePromise" else "rejectPromise"

        // res is inserted as raw text, so it must already be a JSON or JavaScript value, e.g. res
        // = [1,2] yields "res": [1,2] in the object passed to the connector.
        val messageOut = """
            {
                "methodName": "$methodName",
                "promiseId": "$promiseId",
                "res": $res
            }
        """

        val code = """
            try {
                window.RALRIREL.connector.$methodName($messageOut);
            } catch(e) {
                console.debug('Error SuperApp.$methodName$({methodName: $methodName$, promiseId: $promiseId, res: {/*...*/}})');
                console.debug(e.message);
            }
        """

        this.injectJavascript(code)
    }

    fun resolvePromise(promiseId: String, value: Any?) {
        // The value travels as args of a BridgeMessageOutput; the Gson output is a JavaScript
        // object literal, so it is passed straight to the connector call.
        val messageOut = baseGson.toJson(BridgeMessageOutput(
            methodName = "resolvePromise",
            promiseId = promiseId,
            args = value
        ))

        val code = """
            try {
                window.RALRIREL.connector.resolvePromise($messageOut);
            } catch(e) {
                console.debug('Error SuperApp.resolvePromise({methodName: resolvePromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """

        this.injectJavascript(code)
    }

    fun rejectPromise(promiseId: String, error: Any?) {
        // Same envelope as resolvePromise, serialized with exposeGson.
        val messageOut = exposeGson.toJson(BridgeMessageOutput(
            methodName = "rejectPromise",
            promiseId = promiseId,
            args = error
        ))

        val code = """
            try {
                window.RALRIREL.connector.rejectPromise($messageOut);
            } catch(e) {
                console.debug('Error SuperApp.rejectPromise({methodName: rejectPromise, promiseId: \(promiseId), res: {/*...*/}})');
                console.debug(e.message);
            }
        """

        this.injectJavascript(code)
    }

    fun navigateBack() {
        // Prefers the page's own navigation.back(); without the RALRIREL object, it asks
        // RalrirelAndroidBridge, if present, to handle a close message.
        val code = """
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
        this.injectJavascript(code)
    }


    fun notifyListeners(key: String, value: Any?) {
        // A null value serializes to null, so the listeners receive null.
        val payload = baseGson.toJson(value)
        Log.d("notifyAppListenerPool", "($key) (${this.service.superApp.sessionId})")

        // The optional chaining skips notify when getListenerPool() returns null or undefined; key
        // is placed inside double quotes as given.
        val code = """
            try {
                window.RALRIREL.connector.getListenerPool()?.notify("$key", $payload);
            } catch(e) {
                console.debug('Error getListenerPool().notify($key, ...)');
                console.debug(e.message);
            }
        """

        this.injectJavascript(code)
    }

    // Wraps the code in a try/catch and evaluates it in the current WebView, if any
    fun injectJavascript(code: String) {
        // The trailing true gives the script a plain completion value, which the null callback
        // ignores.
        val jsCode = """
            try {
               $code
            } catch(e) {
                console.debug("injectJS error: ", e);
            }
            true;
        """

        this.webView?.evaluateJavascript(jsCode, null)
    }
}
