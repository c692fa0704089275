/*
 * Runs one session of the embedded app runtime. configure validates the input, builds the shared
 * preference and cache stores and records a SuperAppContext. After that, runRalrirelApp,
 * runInFrame or openOnCurrentNativeView turn an InternalRunInput into a player input and show it
 * in a loader activity, a loader fragment or the current loader view. Per-session state lives in a
 * machine context that the registry keys by sessionId, while the running flag blocks overlapping
 * runs and reconfiguring mid-run. Closing goes through closeNativeView and eraseSession, which
 * clear or drop that context and notify closeListeners.
 */
package app.ralrirel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.webkit.URLUtil
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import app.bridge.RalrirelAppOnStack
import app.bridge.AppStackManager
import app.bridge.CacheService
import app.bridge.CertificatePinningSetup
import app.bridge.CorruptionHandlerProvider
import app.bridge.DataStoreFileProducer
import app.bridge.DynamicMethodBridge
import app.bridge.RalrirelAppPlayerService
import app.bridge.EnvironmentConfigHolder
import app.bridge.PreferencesStorage
import app.bridge.WebViewBridge
import app.ralrirel.ui.ClosableActivity
import app.ralrirel.ui.RalrirelAppLoaderInput
import app.ralrirel.ui.LoaderFragment
import util.ContextInitializer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.pritafen.ralrirel.android.models.RalrirelAppPlayerInput
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.models.SuperAppContext
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.RunInFrameOutput
import tech.pritafen.ralrirel.android.publicModels.Theme
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig
import tech.pritafen.ralrirel.android.service.SuperAppService
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity
import java.util.UUID

class RalrirelSuperApp {
    /**
     * Reassigning this points machineContext at a different registry entry; the init block only
     * linked this instance to the entry for the initial id.
     */
    var sessionId = UUID.randomUUID().toString()
    internal val machineContext: RalrirelMachineContext
        get() {
            return RalrirelMachineContextRegistry.getOrCreateContext(sessionId)
        }
    var superAppContext: SuperAppContext? = null
        internal set
    /**
     * Set in resolveRunInput, cleared on any failed run and in eraseSession; configure refuses to
     * proceed while it is true.
     */
    var running = false

    /**
     * Decides in eraseSession whether the whole registry entry is removed or only its activity and
     * fragment references are cleared.
     */
    var usesGlobalRegistry: Boolean = false

    internal val superAppService = SuperAppService(this)
    internal val webViewBridge = WebViewBridge(superAppService)
    internal val environmentConfig = EnvironmentConfigHolder()
    internal val dynamicMethodBridge = DynamicMethodBridge(this)
    internal val playerService = RalrirelAppPlayerService(this)
    internal var cacheStorage: CacheService? = null
    internal val certificatePinner = CertificatePinningSetup()

    internal val navigationStack = AppStackManager(this)
    internal var loadingAnimationGenerator: ((String, RelativeLayout) -> View)? = null
    internal var errorScreenGenerator: ((RalrirelAppErrorContext, RelativeLayout, () -> Unit, () -> Unit) -> View)? = null
    internal val closeListeners: ArrayList<(String) -> Unit> = ArrayList()
    internal val shakeListeners: ArrayList<Any> = ArrayList()
    /**
     * Completed only on the full configure path; a configureOnly call returns before it, so
     * anything awaiting it keeps waiting.
     */
    internal val configureDone = CompletableDeferred<Boolean>()

    init {
        // Back-links the context to this instance so code holding only the context can reach the
        // super app.
        val context = RalrirelMachineContextRegistry.getOrCreateContext(sessionId)
        context.superApp = this
    }

    @Throws(Exception::class)
    suspend fun configure(input: ConfigureInput, configureOnly: Boolean) {
        if (running) {
            throw Exception("SuperAppErrors.unableToConfigureWhileRunningRalrirelApps")
        }
        if (input.environmentKey.isBlank()) {
            throw Exception("Ralrirel.environmentKey.missing")
        }

        if (input.sandbox) {
            println("Sandbox option no longer works and will be removed in the next major version.")
        }

        // The Android context is stored and ContextInitializer set up before the stores below,
        // which are built from the same context.
        machineContext.androidContext = input.context
        ContextInitializer.initialize(input.context)

        // Shared preference store, created once per process
        if (PreferencesStorage.instance == null) {
            // The first configure in the process fixes this store, migrating the "ralrirel"
            // SharedPreferences into a DataStore file of that name; later calls, even with another
            // context, reuse it. Corrupt files are replaced through CorruptionHandlerProvider.
            PreferencesStorage.instance = PreferencesStorage(
                PreferenceDataStoreFactory.create(
                    ReplaceFileCorruptionHandler(CorruptionHandlerProvider),
                    listOf(SharedPreferencesMigration(input.context, "ralrirel")),
                    CoroutineScope(Dispatchers.IO + SupervisorJob()),
                    DataStoreFileProducer(input.context, "ralrirel")
                )
            )
        }

        // Replaced on every configure; without a theme in the input, both status and navigation
        // bars fall back to "#fff".
        superAppContext = SuperAppContext(
            version = input.version,
            environmentKey = input.environmentKey,
            packageName = input.context.packageName,
            debugMode = input.debugMode,
            showWorkspaceBanner = input.showWorkspaceBanner,
            alternativeInfrastructure = input.alternativeInfrastructure,
            maxConfigureTimeout = input.maxConfigureTimeout,
            theme = input.theme ?: defaultTheme
        )

        input.certificatePinningConfig?.let {
            // Pinning is set up only when the input carries a pinning config.
            certificatePinner.configure(this, it)
        }

        // For the "local" environment no cache is set up and cacheStorage keeps whatever value it
        // already had, null on a fresh instance.
        if (environmentConfig.current.envName != "local") {
            val storageService = PreferencesStorage(
                PreferenceDataStoreFactory.create(
                    ReplaceFileCorruptionHandler(CorruptionHandlerProvider),
                    listOf(SharedPreferencesMigration(input.context, "cacheServiceCollection")),
                    CoroutineScope(Dispatchers.IO + SupervisorJob()),
                    DataStoreFileProducer(input.context, "cacheServiceCollection")
                )
            )
            // An existing process-wide CacheService is reused, so the storage built above is used
            // only when none exists yet.
            cacheStorage = CacheService.instance ?: CacheService(storageService).also {
                CacheService.instance = it
            }
        }

        if (configureOnly) {
            // configureOnly disables cache refresh and skips both completing configureDone and
            // prefetching.
            cacheStorage?.refreshEnabled = false
            return
        }

        configureDone.complete(true)
        prefetchResources(input.context, input.prefetchResources)
    }

    internal fun closeNativeView() {
        var machineCon = machineContext
        println("RalrirelMachineContext.closeNativeView (${machineCon.instanceId})")
        val currentActivity = machineCon.uiActivity
        if (currentActivity != null) {
            try {
                // onClose runs before finish so a closable activity can react first; any exception
                // is logged and the session is still erased below.
                if (currentActivity is ClosableActivity) {
                    currentActivity.onClose()
                }
                currentActivity.finish()
            } catch (exception: Exception) {
                println("Ralrirel.failToClosePlayerActivity ${exception.message}")
            }
        }
        eraseSession()
    }

    internal fun eraseSession() {
        println("RalrirelMachineContext.erase.currentPlayerActivity (${sessionId})")
        // With the global registry the whole context goes away; otherwise it is kept and only its
        // UI references are dropped.
        if (usesGlobalRegistry) {
            RalrirelMachineContextRegistry.removeContext(sessionId)
        } else {
            machineContext.uiActivity = null
            machineContext.loaderFragment = null
        }
        running = false
        // Each listener gets the sessionId; one that throws is logged and does not stop the rest.
        closeListeners.forEach {
            try {
                it(sessionId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Throws(Exception::class)
    suspend fun runRalrirelApp(
        input: InternalRunInput
    ) {
        try {
            val context = input.context
            val playerInput = resolveRunInput(input)
            startPlayerActivity(context, playerInput)
        } catch (exception: Exception) {
            // On success running stays true until the session is erased; only failures reset it
            // here.
            running = false
            throw exception
        }
    }

    @Throws(Exception::class)
    suspend fun runInFrame(
        input: InternalRunInput
    ): RunInFrameOutput {
        try {
            val playerInput = resolveRunInput(input)
            val ralrirelAppContext = playerInput.ralrirelAppContext
            // Unlike startPlayerActivity, neither openType nor showWorkspaceBanner is passed, so
            // the loader input keeps its own defaults for them.
            val loaderInput = RalrirelAppLoaderInput(
                uri = playerInput.uri,
                albCookie = playerInput.albCookie,
                theme = playerInput.theme,
                machineInstanceId = sessionId,
                ralrirelAppContext = ralrirelAppContext
            )
            val jsonRalrirelAppLoaderInput = JsonUtils.baseGson.toJson(loaderInput)
            val loaderFragment = LoaderFragment.createInstance(jsonRalrirelAppLoaderInput)
            // A non-Activity context throws a cast exception, which the catch below turns into a
            // reset of running before rethrowing.
            machineContext.uiActivity = input.context as Activity
            return RunInFrameOutput(fragment = loaderFragment)
        } catch (exception: Exception) {
            running = false
            throw exception
        }
    }

    @Throws(Exception::class)
    suspend fun resolveRunInput(
        input: InternalRunInput
    ): RalrirelAppPlayerInput {
        // The flag is set before any work, so a second call made while this one is still in
        // progress is rejected; every failure below resets it.
        if (running) {
            throw Exception("RalrirelRunError.isAlreadyRunning")
        }

        running = true

        try {
            // Runs with a null superAppContext are refused, so configure has to have been called
            // first.
            if (superAppContext == null) {
                throw Exception("SuperAppErrors.must.call.configure.before.run.ralrirel.app")
            }
            machineContext.androidContext = input.context

            val playerInput = playerService.loadRunInput(input)

            // For example, an empty uri or one without a scheme fails this check and aborts the
            // run.
            if (!URLUtil.isValidUrl(playerInput.uri)) {
                throw Exception("SuperAppErrors.invalidResourceToOpen")
            }

            val onStack = RalrirelAppOnStack(
                playerInput.ralrirelAppContext.slug,
                input.workspaceId,
                input.deeplink,
                input.initParams
            )
            // The navigation stack is reset to a single entry for the app being opened.
            with(navigationStack) {
                stack.clear()
                stack.push(onStack)
            }
            superAppContext?.currentRalrirelAppContext = playerInput.ralrirelAppContext

            return playerInput
        } catch (exception: Exception) {
            running = false
            throw exception
        }
    }

    companion object {
        /**
         * Process-wide, so once any instance has prefetched, no instance prefetches again.
         */
        var resourcesPrefetched = false

        private val defaultTheme = ThemeConfig(
            statusBar = Theme("#fff"),
            navigationBar = Theme("#fff")
        )
    }

    internal suspend fun prefetchResources(context: Context, prefetch: Boolean) {
        // Returns early when prefetch is off or already done. The flag is set only after the
        // config fetch returns, so a fetch that throws leaves it false for a later attempt.
        if (!prefetch || resourcesPrefetched) return
        val response = withContext(Dispatchers.IO) {
            FetchEnvironmentConfig(this@RalrirelSuperApp, false)()
        }

        resourcesPrefetched = true
        println("Ralrirel.prefetchResources.start")
        // Launched in a fresh main-thread scope not tied to the caller, so configure returns
        // without waiting for the prefetch to finish.
        CoroutineScope(Dispatchers.Main).launch {
            PrefetchResourcesAction(response, context)()
        }
    }

    internal suspend fun openOnCurrentNativeView(
        input: InternalRunInput
    ) {
        println("Ralrirel.superApp.openRalrirelAppOnCurrentNativeView = $input")
        // Unlike resolveRunInput, this neither checks nor sets running and leaves the navigation
        // stack alone.
        val playerInput = playerService.loadRunInput(input)

        if (!URLUtil.isValidUrl(playerInput.uri)) {
            throw Exception("SuperAppErrors.invalidResourceToOpen")
        }

        // The current app context is updated even when no loader fragment is present, in which
        // case nothing new is shown.
        superAppContext?.currentRalrirelAppContext = playerInput.ralrirelAppContext

        machineContext.loaderFragment?.setupLoaderView(
            RalrirelAppLoaderInput(
                uri = playerInput.uri,
                albCookie = playerInput.albCookie,
                openType = playerInput.openType,
                theme = playerInput.theme,
                ralrirelAppContext = playerInput.ralrirelAppContext,
                machineInstanceId = sessionId
            )
        )
    }

    fun startPlayerActivity(
        context: Context,
        playerInput: RalrirelAppPlayerInput
    ) {
        // The loader input travels as JSON in the "paramJsonRalrirelAppLoaderInput" extra, under
        // the key the loader activity reads.
        val intent = Intent(
            context, RalrirelAppLoaderActivity::class.java
        )

        val input = RalrirelAppLoaderInput(
            uri = playerInput.uri,
            albCookie = playerInput.albCookie,
            theme = playerInput.theme,
            openType = playerInput.openType,
            showWorkspaceBanner = superAppContext?.showWorkspaceBanner == true,
            ralrirelAppContext = playerInput.ralrirelAppContext,
            machineInstanceId = sessionId,
        )

        val jsonRalrirelAppLoaderInput = JsonUtils.baseGson.toJson(input)

        intent.putExtra("paramJsonRalrirelAppLoaderInput", jsonRalrirelAppLoaderInput)
        context.startActivity(intent)
    }
}
