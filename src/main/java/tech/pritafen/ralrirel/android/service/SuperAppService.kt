/*
 * Dispatches named calls that arrive from a web view to native device services and sends back each
 * call's result. invokeMethod matches the message's method name, turns its JSON args into a typed
 * input with gson, and hands that input either to one of the services built when this class is
 * constructed or to a local method. The local methods cover configs, status bar colour, browser
 * opening, scroll events and dynamic methods. Every service shares the one superApp, and the local
 * methods read its superAppContext and machineContext.uiActivity at call time, so their answers
 * depend on which mini app and activity are current when the call runs.
 */
package tech.pritafen.ralrirel.android.service

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import app.bridge.BiometricAuthenticator
import app.bridge.ClipboardService
import app.bridge.DeeplinkService
import app.bridge.DocumentPickerService
import app.bridge.DynamicMethodBridge
import app.bridge.RalrirelAppStorageService
import app.bridge.RalrirelHttpClient
import app.bridge.FileService
import app.bridge.GeolocationHelper
import app.bridge.KeyboardService
import app.bridge.NotificationService
import app.bridge.ShareService
import app.bridge.SystemService
import app.bridge.VibrationHelper
import app.bridge.WebUiFocusHelper
import app.ralrirel.RalrirelSuperApp
import app.ralrirel.FetchEnvironmentConfig
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import util.ContextInitializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.pritafen.ralrirel.android.models.OpenInput
import tech.pritafen.ralrirel.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppExecutingMethod
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.service.model.BiometricAuthenticateInput
import tech.pritafen.ralrirel.android.service.model.BridgeMessageInput
import tech.pritafen.ralrirel.android.service.model.ClipboardTextModel
import tech.pritafen.ralrirel.android.service.model.CloseRalrirelAppOptions
import tech.pritafen.ralrirel.android.service.model.ConfigureRalrirelEnvironmentResponse
import tech.pritafen.ralrirel.android.service.model.DeeplinkInput
import tech.pritafen.ralrirel.android.service.model.DefaultItemInput
import tech.pritafen.ralrirel.android.service.model.DeleteFileInput
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.DynamicMethodCallParam
import tech.pritafen.ralrirel.android.service.model.RalrirelAppHttpResponseDTO
import tech.pritafen.ralrirel.android.service.model.EncodeInput
import tech.pritafen.ralrirel.android.service.model.GeolocationCheckInput
import tech.pritafen.ralrirel.android.service.model.GeolocationRequestInput
import tech.pritafen.ralrirel.android.service.model.GetConfigsDTO
import tech.pritafen.ralrirel.android.service.model.GetItemInput
import tech.pritafen.ralrirel.android.service.model.HttpCallParams
import tech.pritafen.ralrirel.android.service.model.HttpMethod
import tech.pritafen.ralrirel.android.service.model.MethodType
import tech.pritafen.ralrirel.android.service.model.MiniAppDataDTO
import tech.pritafen.ralrirel.android.service.model.OpenBrowserInput
import tech.pritafen.ralrirel.android.service.model.OpenFileInput
import tech.pritafen.ralrirel.android.service.model.OpenFilePickerInput
import tech.pritafen.ralrirel.android.service.model.RemoveItemInput
import tech.pritafen.ralrirel.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.ralrirel.android.service.model.SetItemInput
import tech.pritafen.ralrirel.android.service.model.ShareFileInput
import tech.pritafen.ralrirel.android.service.model.ShareInput
import tech.pritafen.ralrirel.android.service.model.SpecialReturnTypes
import tech.pritafen.ralrirel.android.service.model.SuperAppDataDTO
import tech.pritafen.ralrirel.android.service.model.WebUIFocusModel
import tech.pritafen.ralrirel.android.service.open.RalrirelOpenServicesFacade
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity

/**
 * Builds one instance of each service eagerly at construction, all bound to the same superApp; the
 * typed helpers below give direct Kotlin access to the HTTP and storage paths that invokeMethod
 * also reaches.
 */
class SuperAppService(val superApp: RalrirelSuperApp) {
    val systemService = SystemService(superApp)
    /**
     * VibrationHelper and WebUiFocusHelper are referenced without a constructor call, so they are
     * object declarations shared by every SuperAppService rather than per-instance services.
     */
    val hapticFeedbackService = VibrationHelper
    val webUIService = WebUiFocusHelper
    val geolocationService = GeolocationHelper(superApp)
    /**
     * The client below receives this instance at construction, so later reassigning httpService
     * does not change the client that ralrirelAppHttpService already holds; the same holds for
     * documentPickerService and fileService.
     */
    var httpService = HttpService()
    val ralrirelAppHttpService = RalrirelHttpClient(httpService)
    val ralrirelAppStorageService = RalrirelAppStorageService(superApp)
    val deeplinkService = DeeplinkService(superApp)
    val clipboardService = ClipboardService(superApp)
    var documentPickerService = DocumentPickerService()
    val fileService = FileService(superApp, documentPickerService)
    val keyboardService = KeyboardService(superApp)
    val shareService = ShareService(superApp)
    val notificationService = NotificationService(superApp)
    val biometricService = BiometricAuthenticator(superApp)
    /**
     * Used by invokeMethod to turn each message's args into the input class of the chosen branch.
     */
    private val gson = JsonUtils.baseGson

    /**
     * Reported as superAppData.version by getConfigs, separate from bridgeVersion, which comes
     * from the super app context.
     */
    fun getVersion() = "2.36.1"

    /**
     * Returns whatever the chosen branch produces as Any?; parsing errors and exceptions thrown by
     * a service propagate to the caller, and a name with no branch throws "method.not.found".
     */
    suspend fun invokeMethod(message: BridgeMessageInput, webView: WebView): Any? {
        when (message.methodName) {
            "scrollDirectionChanged" -> {
                val infos = gson.fromJson(message.args, ScrollDirectionChangedModel::class.java)
                return scrollDirectionChanged(infos)
            }

            "openBrowser" -> {
                val args = gson.fromJson(message.args, OpenBrowserInput::class.java)
                return openBrowser(args)
            }

            "fileShare" -> {
                val params = gson.fromJson(message.args, ShareFileInput::class.java)
                return fileService.shareFile(params)
            }

            "fileDelete" -> {
                val params = gson.fromJson(message.args, DeleteFileInput::class.java)
                return fileService.deleteFile(params)
            }

            "fileList" -> {
                // Ignores message.args entirely; the listing takes no input from the web side.
                return fileService.listSavedFiles(fileService)
            }

            "fileOpen" -> {
                val params = gson.fromJson(message.args, OpenFileInput::class.java)
                return fileService.openFile(params)
            }

            "filePickerOpen" -> {
                val params = gson.fromJson(message.args, OpenFilePickerInput::class.java)
                return fileService.pickFiles(params)
            }

            "fileEncode" -> {
                val params = gson.fromJson(message.args, EncodeInput::class.java)
                return fileService.encodeFile(params)
            }

            "fileDownload" -> {
                val params = gson.fromJson(message.args, DownloadInput::class.java)
                return fileService.downloadFile(params)
            }

            "httpGet" -> {
                // Each HTTP verb branch parses the same HttpCallParams and calls the client method
                // of the same name; the typed helpers further down go through request with an
                // explicit HttpMethod instead.
                val params = gson.fromJson(message.args, HttpCallParams::class.java)
                return ralrirelAppHttpService.get(params)
            }

            "httpPost" -> {
                val params = gson.fromJson(message.args, HttpCallParams::class.java)
                return ralrirelAppHttpService.post(params)
            }

            "httpOptions" -> {
                val params = gson.fromJson(message.args, HttpCallParams::class.java)
                return ralrirelAppHttpService.options(params)
            }

            "httpPatch" -> {
                val params = gson.fromJson(message.args, HttpCallParams::class.java)
                return ralrirelAppHttpService.patch(params)
            }

            "httpHead" -> {
                val params = gson.fromJson(message.args, HttpCallParams::class.java)
                return ralrirelAppHttpService.head(params)
            }

            "httpDelete" -> {
                val params = gson.fromJson(message.args, HttpCallParams::class.java)
                return ralrirelAppHttpService.delete(params)
            }

            "httpPut" -> {
                val params = gson.fromJson(message.args, HttpCallParams::class.java)
                return ralrirelAppHttpService.put(params)
            }

            "storageSetItem" -> {
                val params = gson.fromJson(message.args, SetItemInput::class.java)
                return ralrirelAppStorageService.setItem(params)
            }

            "storageGetItem" -> {
                val params = gson.fromJson(message.args, GetItemInput::class.java)
                return ralrirelAppStorageService.getItem(params)
            }

            "storageRemoveItem" -> {
                val params = gson.fromJson(message.args, RemoveItemInput::class.java)
                return ralrirelAppStorageService.removeItem(params)
            }

            "storageKeys" -> {
                // storageKeys and storageClear both take DefaultItemInput, so they read the same
                // fields from args.
                val params = gson.fromJson(message.args, DefaultItemInput::class.java)
                return ralrirelAppStorageService.keys(params)
            }

            "storageClear" -> {
                val params = gson.fromJson(message.args, DefaultItemInput::class.java)
                return ralrirelAppStorageService.clear(params)
            }

            "getConfigs" -> {
                return getConfigs()
            }

            "environmentGetRemoteConfigs" -> {
                return getRemoteConfigs()
            }

            "openDeeplink" -> {
                val params = gson.fromJson(message.args, DeeplinkInput::class.java)
                return deeplinkService.open(params)
            }

            "canOpenDeeplink" -> {
                val params = gson.fromJson(message.args, DeeplinkInput::class.java)
                return deeplinkService.canOpen(params)
            }

            "clipboardSetText" -> {
                val params = gson.fromJson(message.args, ClipboardTextModel::class.java)
                return clipboardService.setText(params)
            }

            "clipboardGetText" -> {
                return clipboardService.getText()
            }

            "getInitializationInfos" -> {
                return getInitializationInfos()
            }

            "openRalrirelApp" -> {
                val params = gson.fromJson(message.args, OpenInput::class.java)
                // Opening another mini app is left entirely to the navigation stack; this service
                // only parses the input.
                return superApp.navigationStack.openApp(params)
            }

            "dynamicMethod" -> {
                val params = gson.fromJson(message.args, DynamicMethodCallParam::class.java)
                // The whole message is passed along, not just params, because the RAW path
                // forwards its promiseId and raw text.
                return dynamicMethod(params, message)
            }

            "keyboardDismiss" -> {
                keyboardService.dismiss()
                // dismiss yields nothing, so Unit is returned explicitly; the function has a block
                // body with a non-Unit return type, so every branch must end in a return.
                return Unit
            }

            "close" -> {
                val params = gson.fromJson(message.args, CloseRalrirelAppOptions::class.java)
                return close(params)
            }

            "biometricsCheckStatus" -> {
                return biometricService.checkAvailability()
            }

            "biometricsAuthenticate" -> {
                val params = gson.fromJson(message.args, BiometricAuthenticateInput::class.java)
                return biometricService.authenticate(params)
            }

            "uiFocusElement" -> {
                val params = gson.fromJson(message.args, WebUIFocusModel::class.java)
                return webUIService.focusElement(params, webView)
            }

            "hapticFeedbackVibration" -> {
                // The helper is an object, so superApp is supplied on each call instead of at
                // construction.
                return hapticFeedbackService.vibrateDevice(superApp)
            }

            "shareText", "shareLink" -> {
                // Both share names map to the same share call with the same input type.
                val params = gson.fromJson(message.args, ShareInput::class.java)
                return shareService.share(params)
            }

            "systemOpenAppSettings" -> {
                return systemService.openAppSettings()
            }

            "geolocationCheckPermission" -> {
                val params = gson.fromJson(message.args, GeolocationCheckInput::class.java)
                return geolocationService.getPermissionStatus(params)
            }

            "geolocationRequestPermission" -> {
                val params = gson.fromJson(message.args, GeolocationRequestInput::class.java)
                return geolocationService.fetchLocationPermission(params)
            }

            "geolocationGetCurrentLocation" -> {
                return geolocationService.getCurrentPosition()
            }

            "notificationCheckPermission" -> {
                return notificationService.checkPermission()
            }

            "notificationRequestPermission" -> {
                return notificationService.requestPermission()
            }

            "isOnline" -> {
                // Answers from ContextInitializer, not from superApp.
                return ContextInitializer.isOnline()
            }

            "setStatusBarTextWhite" -> {
                return setStatusBarTextWhite()
            }

            "setStatusBarTextBlack" -> {
                return setStatusBarTextBlack()
            }

            "notifyBifrostLoad" -> {
                // Returns null without stopping anything when no loaderFragment is present.
                return superApp.machineContext.loaderFragment?.stopLoading("notifyBifrostLoad")
            }

            else -> {
                // Logged with println to standard output, unlike the Log.w warning used in
                // getInitializationInfos.
                println("METHOD_NOT_FOUND = "+message.methodName)
                throw Exception("method.not.found")
            }
        }
    }

    /**
     * Only GET, POST and DELETE have typed helpers here; the other verbs are reachable only
     * through invokeMethod.
     */
    suspend fun httpGet(args: HttpCallParams): RalrirelAppHttpResponseDTO? {
        return ralrirelAppHttpService.request(HttpMethod.GET, args)
    }

    suspend fun httpPost(args: HttpCallParams): RalrirelAppHttpResponseDTO? {
        return ralrirelAppHttpService.request(HttpMethod.POST, args)
    }

    suspend fun httpDelete(args: HttpCallParams): RalrirelAppHttpResponseDTO? {
        return ralrirelAppHttpService.request(HttpMethod.DELETE, args)
    }

    suspend fun storageSetItem(args: SetItemInput) {
        ralrirelAppStorageService.setItem(args)
    }

    suspend fun storageGetItem(args: GetItemInput): String? {
        return ralrirelAppStorageService.getItem(args)
    }

    suspend fun storageRemoveItem(args: RemoveItemInput) {
        ralrirelAppStorageService.removeItem(args)
    }

    /**
     * The default DefaultItemInput lets Kotlin callers list keys, or clear below, without building
     * an input.
     */
    suspend fun storageKeys(args: DefaultItemInput = DefaultItemInput()): Array<String>? {
        return ralrirelAppStorageService.keys(args)
    }

    suspend fun storageClear(args: DefaultItemInput = DefaultItemInput()) {
        return ralrirelAppStorageService.clear(args)
    }

    /**
     * Returns null in two cases: no superAppContext, which logs a warning, or no current mini app
     * context, which returns null silently.
     */
    suspend fun getInitializationInfos(): JsonElement? {
        val ralrirelContext = superApp.superAppContext
        if (ralrirelContext == null) {
            Log.w("SuperAppService", "getInitializationInfos.superApp.ralrirelContext.undefined")
            return null
        }
        return ralrirelContext.currentRalrirelAppContext?.initParams
    }

    suspend fun getConfigs(): GetConfigsDTO {
        // Fails before any fetch when the context is missing, so no environment request is made in
        // that case.
        val ctx = superApp.superAppContext ?: throw Exception("context.undefined")
        // The environment fetch runs on Dispatchers.IO so it does not run on the caller's
        // dispatcher; the same fetch is repeated on every getConfigs call.
        val fetchEnv = withContext(Dispatchers.IO) {
            FetchEnvironmentConfig(superApp, false)()
        }
        // A null fetch result or a missing app context gives empty strings, e.g. no current mini
        // app yields MiniAppDataDTO("") rather than an error.
        val environmentName = fetchEnv?.environment ?: ""
        val slugRalrirelApp = ctx.currentRalrirelAppContext?.slug ?: ""
        return GetConfigsDTO(miniAppData = MiniAppDataDTO(slugRalrirelApp), superAppData = SuperAppDataDTO(
            environmentName, ctx.safeAreaInsets,
            version = getVersion(),
            bridgeVersion = ctx.version
        ))
    }

    /**
     * Answers with an empty JsonObject when the fetch returns nothing or has no config, so the
     * caller always gets an object.
     */
    suspend fun getRemoteConfigs(): JsonObject {
        val fetchEnv: ConfigureRalrirelEnvironmentResponse? = withContext(Dispatchers.IO) {
            FetchEnvironmentConfig(superApp, false)()
        }
        val remoteConfigs = fetchEnv?.config

        if (fetchEnv == null || remoteConfigs == null) {
            return JsonObject()
        }

        // Converts config through its string form, so its toString must be JSON object text;
        // otherwise gson throws while parsing.
        return JsonUtils.baseGson.fromJson<JsonObject>(remoteConfigs.toString(), JsonObject::class.java)
    }

    /**
     * With no options the navigation stack receives null and applies its own handling.
     */
    suspend fun close(options: CloseRalrirelAppOptions? = null) {
        return superApp.navigationStack.closeApp(options)
    }

    /**
     * Acts only when the current activity is a RalrirelBottomTabViewActivity with a menu fragment;
     * in every other case it does nothing and no error reaches the caller.
     */
    fun scrollDirectionChanged(infos: ScrollDirectionChangedModel) {
        val activity = superApp.machineContext.uiActivity
        if (activity is RalrirelBottomTabViewActivity) {
            val menuFragment = activity.activityInput?.layout?.menuFragment
            menuFragment?.scrollDirectionChanged(infos.direction)
        }
    }

    /**
     * Looks up the registered method by a key built from namespace and methodName. RAW methods are
     * forwarded to the bridge callback. Every other method, including a key with no registration,
     * is invoked through the bridge with the shared parameters built here.
     */
    suspend fun dynamicMethod(params: DynamicMethodCallParam, messageInput: BridgeMessageInput) : Any? {
        // Both names are required before the key is built; a missing one throws instead of looking
        // up a partial key.
        if (params.namespace == null || params.methodName == null) {
            throw Exception("namespace.or.methodName.missing")
        }
        val key = DynamicMethodBridge.methodKey(params.namespace, params.methodName)
        // A missing entry gives null here, which is not RAW, so an unregistered key still goes to
        // invokeMethod below.
        val methodInfos = superApp.dynamicMethodBridge.methods[key]

        // RAW methods are handed to the registered callback; the bridge itself gets no answer
        if (methodInfos?.type == MethodType.RAW) {
            val ralrirelAppContext = superApp.superAppContext?.currentRalrirelAppContext
            // When there is no current mini app or no callback, nothing is forwarded, yet
            // doNotAnswer is still returned, so the web side gets no answer either way.
            if (ralrirelAppContext != null && superApp.dynamicMethodBridge.callback != null) {
                // The !! re-reads the callback property checked on the line above.
                superApp.dynamicMethodBridge.callback!!.invoke(
                    DynamicMethodAddressableMessage(
                    messageInput.promiseId,
                    ralrirelAppContext.slug,
                    messageInput.rawMessageFromBridge,
                    superApp.sessionId
                ))
            }
            return SpecialReturnTypes.doNotAnswer
        }

        // Gson's args are rebuilt as an org.json JSONObject from their text; asJsonObject throws
        // if args is a JSON array or primitive, and absent args become an empty object.
        val sharedArgs: JSONObject = if (params.args != null) JSONObject(params.args.asJsonObject.toString()) else JSONObject()
        val activity = superApp.machineContext.uiActivity
        val ralrirelContext = superApp.superAppContext
        val ralrirelAppContext = ralrirelContext?.currentRalrirelAppContext
        // Order matters: a missing context answers null quietly, while a missing activity with a
        // valid context is treated as an error and throws.
        if (ralrirelContext == null || ralrirelAppContext == null) {
            return null
        }
        if (activity == null) {
            throw Exception("invalid.internal.state:currentRalrirelAppContext")
        }
        // scopeR re-reads the slug from superApp rather than using ralrirelAppContext, with an
        // empty string if it has since become null.
        return superApp.dynamicMethodBridge.invokeMethod(
            params.namespace,
            params.methodName,
            SharedMethodParams(
                data = sharedArgs,
                scopeR = superApp.superAppContext?.currentRalrirelAppContext?.slug ?: "",
                androidUIContext = activity,
                openFactory = RalrirelOpenServicesFacade.make(superApp),
                miniApp = RalrirelAppExecutingMethod(
                    slug = ralrirelAppContext.slug,
                    version = ralrirelAppContext.version,
                ),
            )
        )
    }

    /**
     * Does nothing when there is no current activity or window; the same holds for
     * setStatusBarTextBlack.
     */
    suspend fun setStatusBarTextWhite() {
        val window = superApp.machineContext.uiActivity?.window
        if (window != null) {
            val isWhite = true
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // A light status bar appearance draws dark text
            controller.isAppearanceLightStatusBars = !isWhite
        }
    }

    suspend fun setStatusBarTextBlack() {
        val window = superApp.machineContext.uiActivity?.window
        if (window != null) {
            val isWhite = false
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // isWhite is false here, so the light appearance is switched on and the status bar
            // text is drawn dark.
            controller.isAppearanceLightStatusBars = !isWhite
        }
    }

    /**
     * Validates before needing an activity, so a bad URL fails even when no UI is present.
     */
    suspend fun openBrowser(args: OpenBrowserInput) {
        val url = args.url
        if (url == null) {
            throw Exception("required.url")
        }
        if (!url.startsWith("https://")) {
            throw Exception("required.https")
        }
        val context = superApp.machineContext.uiActivity ?: throw Exception("android.ui.context.not.found")
        // A missing inApp counts as false, so by default the URL is handed to an external app
        // through ACTION_VIEW.
        val inApp = args.inApp == true
        if (!inApp) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return
        }
        // The in-app path opens a Custom Tab built with default builder settings.
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
