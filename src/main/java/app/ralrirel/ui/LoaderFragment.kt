/*
 * Runs a web app inside a WebView, wiring it to a per-instance machine context looked up by
 * `ralrirelMachineInstanceId`. `onCreate` decodes the JSON argument, loads the machine
 * synchronously and registers the fragment on its context. `onCreateView` stores the layout in
 * `mainView`, and `onViewCreated` then calls `setupLoaderView`. That method finds the WebView,
 * applies the theme background and shows a loading view before `loadBootstrapUrl` attaches the
 * bridge, settings and cookies and loads the URL. `stopLoading` swaps the loading view for the
 * WebView and starts a bounded auto-focus loop, while `showErrorScreen` replaces the layout with a
 * custom or default error view whose actions retry or close.
 */
package app.ralrirel.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.jakewharton.processphoenix.ProcessPhoenix
import app.bridge.JsBridge
import util.ThemeHelper
import util.CookieHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tech.pritafen.ralrirel.android.models.Cookie
import tech.pritafen.ralrirel.android.models.RalrirelAppOpenType
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import tech.pritafen.ralrirel.ralrirel_android.R
import app.ralrirel.RalrirelMachineContextRegistry
import app.ralrirel.RalrirelMachineContext

class LoaderFragment : Fragment() {
    /**
     * Assigned in `setupLoaderView`, and destroyed and nulled in `onDestroy`; `loadBootstrapUrl`
     * loads nothing while it is null.
     */
    var webView: WebView? = null
    /**
     * Holds the view returned by the super app's `loadingAnimationGenerator`; `stopLoading`
     * removes it from the root layout.
     */
    var customView: View? = null
    /**
     * Set in `onCreate`, so the `machineContext` getter throws if it is read before `onCreate` has
     * run with arguments.
     */
    lateinit var ralrirelMachineInstanceId: String
    lateinit var mainView: View
    /**
     * `setupLoaderView` stores its parameter here, and it reads both this field and the decoded
     * `ralrirelAppLoaderInput`: the banner check uses the decoded one, while theme, URI and cookie
     * come from the parameter.
     */
    var input: RalrirelAppLoaderInput? = null
    lateinit var ralrirelAppLoaderInput: RalrirelAppLoaderInput

    companion object {
        private const val TAG = "LoaderFragment"

        /** A LoaderFragment for the serialized RalrirelAppLoaderInput. */
        fun createInstance(paramJsonRalrirelAppLoaderInput: String): LoaderFragment {
            return LoaderFragment().apply {
                arguments = Bundle().apply {
                    // This key must match the `getString` call in `onCreate`.
                    putString("paramJsonRalrirelAppLoaderInput", paramJsonRalrirelAppLoaderInput)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are required: without them neither lateinit field is assigned, and
        // `onViewCreated` later throws when it reads `ralrirelAppLoaderInput`.
        arguments?.let {
            val gson = JsonUtils.baseGson
            val paramJsonRalrirelAppLoaderInput = it.getString("paramJsonRalrirelAppLoaderInput")
            ralrirelAppLoaderInput = gson.fromJson(paramJsonRalrirelAppLoaderInput, RalrirelAppLoaderInput::class.java)
            ralrirelMachineInstanceId = ralrirelAppLoaderInput.machineInstanceId
            Log.d("recoverState", "loaderFragment.onCreate (${ralrirelMachineInstanceId})")
            // `runBlocking` holds the main thread until the machine lambda finishes, so the
            // machine is loaded before the fragment registers itself and before its view is
            // created.
            runBlocking {
                LoadRalrirelMachineLambda(this@LoaderFragment)()
            }
            machineContext.loaderFragment = this
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with `attachToRoot` set to false because the fragment manager attaches the
        // returned view.
        val view = inflater.inflate(R.layout.fragment_ralrirel_app_loader, container, false)
        mainView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLoaderView(ralrirelAppLoaderInput)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed before both references are dropped, the bridge's own reference
        // included; the registry map is read directly, so teardown never creates a context.
        webView?.destroy()
        webView = null
        RalrirelMachineContextRegistry.contexts[ralrirelMachineInstanceId]?.superApp?.webViewBridge?.webView = null
    }

    fun setupLoaderView(input: RalrirelAppLoaderInput) {
        this.input = input
        val root: RelativeLayout = mainView.findViewById(R.id.root_layout)
        val textView: AppCompatTextView = mainView.findViewById(R.id.dev_mode_ribbon)

        // The banner appears only for workspace opens that also set `showWorkspaceBanner`;
        // otherwise it keeps its layout visibility.
        if (ralrirelAppLoaderInput.openType === RalrirelAppOpenType.WORKSPACE) {
            if (ralrirelAppLoaderInput.showWorkspaceBanner) {
                textView.visibility = View.VISIBLE
            }
        }

        var webView: WebView? = mainView.findViewById(R.id.wv_ralrirel)

        // If the WebView is missing, the root's children are cleared and the layout is inflated
        // into the root again. `mainView.findViewById` then searches those new children.
        if (webView == null) {
            root.removeAllViews()
            layoutInflater.inflate(R.layout.fragment_ralrirel_app_loader, root)
            webView = mainView.findViewById<WebView>(R.id.wv_ralrirel)
        }

        // If the WebView is still absent, the method stops here: no spinner, no theme and no load.
        if (webView == null) {
            return
        }

        this.webView = webView

        // The background changes only when a theme id is given, the theme resolves and it has a
        // background color; the WebView and the root get the same color.
        input.theme?.let { themeDefId ->
            val context = requireContext()
            val theme = ThemeHelper.getTheme(context, themeDefId)
            val color = theme?.backgroundColor

            color?.let {
                val backgroundColor = ThemeHelper.parseColor(color)
                webView.setBackgroundColor(backgroundColor)
                root.setBackgroundColor(backgroundColor)
            }
        }

        val spinner = mainView.findViewById<ProgressBar>(R.id.loading_spinner)

        // Below API 25 a plain spinner is shown. Otherwise the custom view is used only when the
        // generator, the super app and a non-blank slug all exist. For example, a blank slug falls
        // back to the animated spinner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            spinner.visibility = View.VISIBLE
        } else {
            val ralrirelSuperApp = machineContext.superApp
            val customCallback = ralrirelSuperApp?.loadingAnimationGenerator
            val currentContext = ralrirelSuperApp?.superAppContext?.currentRalrirelAppContext
            val appSlug = currentContext?.slug
            if (customCallback != null && ralrirelSuperApp != null && !appSlug.isNullOrBlank()) {
                val customViewContainer: RelativeLayout = mainView.findViewById(R.id.root_layout)
                this.customView = customCallback(appSlug, customViewContainer)
                customViewContainer.addView(this.customView)
            } else {
                val avd = AnimatedVectorDrawableCompat.create(
                    requireContext(),
                    R.drawable.spinner
                )
                spinner.indeterminateDrawable = avd
                spinner.visibility = View.VISIBLE
                // The animation callback is registered only when the drawable could be created;
                // `stopLoading` clears these callbacks again.
                if (avd != null) {
                    val callback = SpinnerAnimationCallback(avd)
                    avd.registerAnimationCallback(callback)
                }
            }
        }

        val url = input.uri
        // A null `albCookie` is passed on as an empty string.
        val cookie = input.albCookie ?: ""
        loadBootstrapUrl(url, cookie)
    }

    fun stopLoading(origin: String) {
        Log.d("RalrirelAppLoader", "stopLoading ($origin)")
        if (this.customView != null) {
            val customViewContainer: RelativeLayout = mainView.findViewById(R.id.root_layout)
            customViewContainer.removeView(customView)
        }
        // If the spinner is gone, for example after the error screen cleared the root, the method
        // returns early and the WebView visibility is not touched.
        val spinner: ProgressBar = mainView.findViewById(R.id.loading_spinner) ?: return
        if (spinner.indeterminateDrawable is AnimatedVectorDrawableCompat) {
            (spinner.indeterminateDrawable as AnimatedVectorDrawableCompat).clearAnimationCallbacks()
        }
        // Callbacks are cleared and the drawable dropped before hiding the spinner, so its
        // animation does not keep running.
        spinner.indeterminateDrawable = null
        spinner.visibility = View.GONE
        val webView = mainView.findViewById<WebView>(R.id.wv_ralrirel)
        val oldVisibility = webView.visibility
        webView.visibility = View.VISIBLE
        // Auto-focus starts, at attempt 0, only when this call is the one that makes the WebView
        // visible, so a repeated call does not start a second loop.
        if (oldVisibility != View.VISIBLE) {
            startAutoFocus(webView, 0)
        }
    }

    /**
     * Recomputed on every read from the registry, which creates a context for the id if none
     * exists.
     */
    val machineContext: RalrirelMachineContext
        get() {
            return RalrirelMachineContextRegistry.getOrCreateContext(ralrirelMachineInstanceId)
        }

    fun showErrorScreen() {
        // Any exception is only printed, which can leave the layout partly replaced.
        try {
            stopLoading("showErrorScreen")
            val root: RelativeLayout = mainView.findViewById(R.id.root_layout)
            // This removes the WebView and the spinner from the tree, but the `webView` field
            // still refers to the removed WebView.
            root.removeAllViews()
            root.background = null
            val ralrirelSuperApp = machineContext.superApp
            val errorScreenGenerator = ralrirelSuperApp?.errorScreenGenerator
            val currentContext = ralrirelSuperApp?.superAppContext?.currentRalrirelAppContext
            val appSlug = currentContext?.slug

            // This uses the same three-part test as the loading view. The error context records
            // whether the host activity is the bottom-tab one.
            if (errorScreenGenerator != null && ralrirelSuperApp != null && !appSlug.isNullOrBlank()) {
                val customViewContainer: RelativeLayout = mainView.findViewById(R.id.root_layout)
                val ralrirelAppErrorContext = RalrirelAppErrorContext(appSlug, this.machineContext.uiActivity is RalrirelBottomTabViewActivity)
                customViewContainer.addView(
                    errorScreenGenerator(
                        ralrirelAppErrorContext,
                        customViewContainer,
                        RetryFunctionReference(this),
                        CloseFunctionReference(this)
                    )
                )
            } else {
                layoutInflater.inflate(R.layout.activity_ralrirel_app_loader_error, root)
                val retryButton: Button = mainView.findViewById(R.id.retry_button)
                val cancelButton: Button = mainView.findViewById(R.id.cancel_button)

                // Cancel is shown only outside the bottom-tab activity; otherwise it keeps its
                // layout visibility.
                if (this.machineContext.uiActivity !is RalrirelBottomTabViewActivity) {
                    cancelButton.visibility = View.VISIBLE
                }

                cancelButton.setOnClickListener(::onCancelClicked)
                retryButton.setOnClickListener(::onRetryClicked)
            }
        } catch (e: Exception) {
            println("RalrirelAppLoaderFragment.showErrorScreen.error = (${e.message})")
        }
    }

    private fun onRetryClicked(view: View) {
        // The retry runs on the main dispatcher in a fresh scope; the clicked view is not used.
        CoroutineScope(Dispatchers.Main).launch {
            this@LoaderFragment.retryLoad()
        }
    }

    private fun onCancelClicked(view: View) {
        CoroutineScope(Dispatchers.Main).launch {
            this@LoaderFragment.closeSuperApp()
        }
    }

    /**
     * Each call builds a new reference object and invokes it at once, the same action the error
     * generator receives.
     */
    fun retryLoad() = RetryFunctionReference(this)()

    fun closeSuperApp() = CloseFunctionReference(this)()

    @SuppressLint("UseValueOf", "AddJavascriptInterface")
    fun loadBootstrapUrl(bootstrapUrl: String, cookie: String) {
        Log.d("recoverState", "creating webview($ralrirelMachineInstanceId)")
        val webView: WebView? = this.webView
        val machineContext = this.machineContext
        println("RalrirelMachineContext.fillWebContext (${machineContext.instanceId})")
        val webViewBridge = machineContext.superApp?.webViewBridge
        val superAppContext = this.machineContext.superApp?.superAppContext
        // Content debugging is a process-wide switch, and it is only ever turned on here.
        if (superAppContext?.debugMode == true) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // safe check
        if (webViewBridge == null) {
            // Without a bridge the process is restarted through ProcessPhoenix and no page is
            // loaded.
            Log.d("recoverState", "force restart by (${machineContext.instanceId})")
            println("RalrirelMachineContext.illegal.state.fragment (${machineContext.instanceId})")
            ProcessPhoenix.triggerRebirth(getContext())
            return
        }

        if (webView != null) {
            // The bridge, settings, client and cookies are all set before `loadUrl`, so the first
            // request and its page already see them.
            webView.addJavascriptInterface(JsBridge(webView, webViewBridge), "RalrirelAndroidBridge")
            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.setSupportZoom(false)
            webSettings.domStorageEnabled = true
            webView.webViewClient = RalrirelWebViewClient(this, bootstrapUrl, webViewBridge)
            val cookies = CookieHelper.getCookies(bootstrapUrl, cookie)
            val cookieManager = CookieManager.getInstance()
            for (cookie: Cookie in cookies) {
                // Each cookie is set under its own domain; the loop variable shadows the `cookie`
                // parameter.
                cookieManager.setCookie(cookie.domain, cookie.toCookieString())
            }
            Log.d("RalrirelAppLoaderFragment", ".bootstrapUrl = ($bootstrapUrl)")
            webView.loadUrl(bootstrapUrl)
        }
    }

    @SuppressLint("SoonBlockedPrivateApi")
    fun startAutoFocus(webView: WebView?, countAttempt: Int) {
        // Never runs in the bottom-tab activity. Because only counts above 3 stop the loop,
        // attempts 0 to 3 run, which makes at most four.
        if (this.machineContext.uiActivity is RalrirelBottomTabViewActivity) return
        if (countAttempt > 3) {
            Log.d(TAG, "startAutoFocus: max attempts / stopping")
            return
        }

        val selector = "[data-startNativeFocus=true]"

        try {
            // This hidden method is looked up by reflection before the visibility check; if the
            // lookup throws, the outer catch logs it and no attempt is made.
            val getInputMethodWindowVisibleHeightMethod = InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight")

            val isShown = webView?.isShown == true
            // If the WebView is not shown, nothing is scheduled and the loop ends.
            if (isShown) {
                Log.d(TAG, "startAutoFocus attempt($countAttempt)")
                // The script yields the element's top offset, or null; the callback receives it as
                // a string, which is "null" when no element matches.
                webView?.evaluateJavascript("document.querySelector(\"${selector}\")?.getBoundingClientRect()?.top") { hasElement ->
                    try {
                        // A missing element skips straight to the retry. For example, a page that
                        // never renders the element gets attempts 0 to 3, one second apart, then
                        // stops.
                        if (hasElement != null && hasElement != "null") {
                            Log.d(TAG, "startAutoFocus: hasElement")
                            val inputManager = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE)

                            if (inputManager == null || inputManager !is InputMethodManager) {
                                Log.d(TAG, "startAutoFocus: inputManagerUnavailable / stopping")
                                return@evaluateJavascript  // stop retrying
                            }

                            // Should stop auto focus when the keyboard is already open
                            val windowVisibleHeight = getInputMethodWindowVisibleHeightMethod.invoke(inputManager) as Int
                            // The keyboard counts as open only when the manager is accepting text
                            // and the IME window's visible height is above zero.
                            val keyboardOpen = inputManager.isAcceptingText && windowVisibleHeight > 0

                            if (keyboardOpen) {
                                Log.d(TAG, "startAutoFocus: keyboard is open / stopping")
                                return@evaluateJavascript  // stop retrying

                            }
                            // After focusing, control falls through to the retry, so focusing
                            // repeats until the keyboard is seen open or the attempt limit is
                            // reached.
                            focusWebElement(webView, selector)
                        }
                        Log.d(TAG, "startAutoFocus.retrying")
                        // Schedule the next attempt after 1000 milliseconds
                        val handler = Handler(Looper.getMainLooper())
                        // The next attempt is posted to the main looper and runs after 1000 ms.
                        handler.postDelayed({
                            startAutoFocus(webView, countAttempt + 1)
                        }, 1000)
                    } catch (e: Exception) {
                        Log.i(TAG, "startAutoFocus.error ${e.message}")
                    }
                }

            }
        } catch (e: Exception) {
            Log.i(TAG, "startAutoFocus.error ${e.message}")
        }
    }

    fun focusWebElement(webView: WebView?, css: String) {
        try {
            Log.d(TAG, "startAutoFocus focusWebElement.start")
            // The `javascript:` URL focuses the element inside the page, and `requestFocus` then
            // gives the WebView native focus.
            webView?.loadUrl("javascript:document.querySelector(\"$css\")?.focus();")
            webView?.apply {
                requestFocus()
                if (hasWindowFocus()) {
                    showKeyboardWhenFocused()
                } else {
                    // Without window focus, showing the keyboard is deferred to a
                    // `WindowFocusListener` on the view tree observer.
                    viewTreeObserver.addOnWindowFocusChangeListener(WindowFocusListener(this))
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "startNativeFocus.error", e)
        }
    }

    fun View.showKeyboardWhenFocused() {
        // This acts only if the view holds focus, and it posts so that the keyboard request runs
        // after the current UI-thread work.
        if (isFocused) {
            post {
                showKeyboard()
            }
        }
    }

    fun View.showKeyboard() {
        // The cast throws if the service is not an `InputMethodManager`. `SHOW_IMPLICIT` requests
        // the keyboard without forcing it.
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

}
