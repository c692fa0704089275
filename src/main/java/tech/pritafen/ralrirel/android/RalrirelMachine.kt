package tech.pritafen.ralrirel.android

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

import app.ralrirel.NavigationBackRef
import app.ralrirel.RalrirelSuperApp
import app.ralrirel.ExposeMethodRef
import app.ralrirel.ExposeRawMethodsRef
import app.ralrirel.RawAnswerPromiseRef

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONObject

import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.publicModels.CertificatePinningConfig
import tech.pritafen.ralrirel.android.publicModels.ConfigureInput
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.RunInFrameOutput
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.service.model.CloseRalrirelAppOptions

/**
 * Main entry point of the Ralrirel lib. It allows two ways
 * of working with the Ralrirel Framework. It can create an
 * Ralrirel runtime environment with the run method. Or it
 * can create a localized one with the runInFrame method.
 */
class RalrirelMachine {
    /** @suppress */
    internal val superApp = RalrirelSuperApp()
    /** Optional used to interface with the Ralrirel Javascript Virtual Machine. */
    val bridge: Bridge
    /** Optional used to allow the Ralrirel JVM contact out of the JSON structure. */
    val rawBridge: RawBridge
    /** @suppress */
    val currentRalrirelApp: RalrirelApp

    /**
     * currentRalrirelApp, bridge and rawBridge all wrap refs into this instance's superApp.
     */
    init {
        // A bound reference, so the app notifies listeners through this machine's webViewBridge.
        val notifyCurrentAppRef = ::notifyCurrentRalrirelApp
        currentRalrirelApp = RalrirelApp(notifyCurrentAppRef, NavigationBackRef(superApp.webViewBridge))
        val exposeMethodRef = ExposeMethodRef(superApp)
        bridge = Bridge(exposeMethodRef)
        val exposeRawMethodsRef = ExposeRawMethodsRef(superApp.dynamicMethodBridge)
        val rawAnswerPromiseRef = RawAnswerPromiseRef(superApp.webViewBridge)
        rawBridge = RawBridge(exposeRawMethodsRef, rawAnswerPromiseRef)
    }

    internal fun notifyCurrentRalrirelApp(channel: String, data: Any?) {
        superApp.webViewBridge.notifyListeners(channel, data)
    }

    /** The current instance id. */
    @Suppress("unused")
    fun instanceId(): String {
        return superApp.sessionId
    }

    /** The configure method initiates and allows the class to be used with all features. */
    suspend fun configure(input: ConfigureInput) {
        superApp.configure(input, configureOnly = false)
    }

    /** Deferred that completes once the machine is configured. */
    @Suppress("unused")
    fun isConfigured(): CompletableDeferred<Boolean> = superApp.configureDone

    /** Enable certificate pinning */
    @Suppress("unused")
    fun enableCertificatePinning(config: CertificatePinningConfig) {
        superApp.certificatePinner.configure(superApp, config)
    }

    /** Force and emulate a language in the MiniApp */
    @Suppress("unused")
    fun forceLanguage(language: String) {
        val superAppContext = superApp.superAppContext

        // superAppContext is set by configure; calling this before it throws instead of storing
        // the language.
        if (superAppContext != null) {
            superAppContext.forceLanguage = language
        } else {
            throw Exception("SuperAppErrors.must.call.configure.before.force.language")
        }
    }

    /** Same as the run method but using RunIn Frame methodology */
    suspend fun runInFrame(options: RunInput): RunInFrameOutput {
        return superApp.runInFrame(InternalRunInput.fromRunInput(options))
    }

    /** run the Ralrirel App */
    suspend fun run(options: RunInput) {
        superApp.runRalrirelApp(InternalRunInput.fromRunInput(options))
    }

    /** stops the current Ralrirel MiniApp if any */
    @Suppress("unused")
    suspend fun stop() {
        val closeRalrirelAppOptions = CloseRalrirelAppOptions(keepPlayer = true)
        superApp.superAppService.close(closeRalrirelAppOptions)
    }

    /** invoke a function when a MiniApp is closed */
    @Suppress("unused")
    fun addOnStopListener(fn: (appName: String) -> Unit) {
        superApp.closeListeners.add(fn)
    }

    /** invoke a function when the user shakes the device when Ralrirel App is opened */
    @Suppress("unused")
    fun addOnDeviceShakeListener(fn: (context: Context) -> Unit) {
        superApp.shakeListeners.add(fn)
    }

    /** Set a function that returns a loading animation */
    @Suppress("unused")
    fun setLoadingAnimationGeneratorFunction(fn: (appName: String, container: RelativeLayout) -> View) {
        superApp.loadingAnimationGenerator = fn
    }

    /** Set a function that returns a error screen */
    @Suppress("unused")
    fun setCustomErrorScreenGeneratorFunction(fn: (RalrirelAppErrorContext, RelativeLayout, () -> Unit, () -> Unit) -> View) {
        superApp.errorScreenGenerator = fn
    }

    /** Creates a new machine configured like this one, sharing its listeners and settings. */
    @Suppress("unused")
    suspend fun createReplica(): RalrirelMachine {
        val machineContext = superApp.machineContext
        // Fails with invalidState when this machine has not been configured yet.
        val superAppContext = superApp.superAppContext ?: throw Exception("RalrirelMachineErrors.invalidState")
        val newMachine = RalrirelMachine()

        // The replica uses the global registry and reuses this machine's loading and error screen
        // generators.
        newMachine.superApp.usesGlobalRegistry = true
        newMachine.superApp.loadingAnimationGenerator = superApp.loadingAnimationGenerator
        newMachine.superApp.errorScreenGenerator = superApp.errorScreenGenerator

        // Rebuilt from this machine's settings; any ConfigureInput field not listed keeps its
        // default.
        val configures = ConfigureInput(
            machineContext.requireAndroidContext(),
            version = superAppContext.version,
            environmentKey = superAppContext.environmentKey,
            debugMode = superAppContext.debugMode,
            alternativeInfrastructure = superAppContext.alternativeInfrastructure,
            maxConfigureTimeout = superAppContext.maxConfigureTimeout,
            theme = superAppContext.theme
        )

        // Passes configureOnly = true, unlike configure(), which passes false.
        newMachine.superApp.configure(configures, true)
        // Must follow configure: before it the replica's superAppContext may be null, and these
        // safe-call assignments would be skipped.
        newMachine.superApp.superAppContext?.multiWorkspaceContext = superAppContext.multiWorkspaceContext.copy()
        newMachine.superApp.superAppContext?.forceLanguage = superAppContext.forceLanguage

        // Shake listeners are carried over; close listeners are not.
        newMachine.superApp.shakeListeners.addAll(superApp.shakeListeners)

        val dynamicMethodBridge = superApp.dynamicMethodBridge
        val newMachineMethodBridge = newMachine.superApp.dynamicMethodBridge

        // Assigned, not merged: any methods the replica already had are replaced by this
        // machine's.
        newMachineMethodBridge.methods = dynamicMethodBridge.methods
        newMachineMethodBridge.callback = dynamicMethodBridge.callback

        val config = superApp.certificatePinner.config

        // Pinning is re-applied only when this machine has a pinning config.
        if (config != null) {
            newMachine.superApp.certificatePinner.configure(newMachine.superApp, config)
        }

        return newMachine
    }

    /** Return the Remote Configs of the current environment */
    @Suppress("unused")
    suspend fun getRemoteConfigs(): JSONObject? {
        val json = superApp.superAppService.getRemoteConfigs()
        // Re-serializes the service result into an org.json JSONObject. Gson's asJsonObject throws
        // if the result is not a JSON object.
        return JSONObject(json.asJsonObject.toString())
    }

    /** Prefetches the resources of the MiniApp */
    @Suppress("unused")
    suspend fun prefetchResources(context: Context) {
        superApp.prefetchResources(context, true)
    }
}
