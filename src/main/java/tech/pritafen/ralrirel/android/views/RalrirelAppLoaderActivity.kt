/*
 * Hosts the app loader screen for one machine instance, named by a JSON input taken from the
 * intent or from saved state. onCreate parses the input, links the machine context to this
 * activity, sets the safe area and installs LoaderFragment. Any failure restarts the process.
 * onDestroy erases the super app session unless the session is preserved or a configuration change
 * is under way.
 */
package tech.pritafen.ralrirel.android.views

import android.os.Bundle
import android.util.Log
import app.ralrirel.RalrirelMachineContext
import app.ralrirel.RalrirelMachineContextRegistry
import app.ralrirel.ui.ClosableActivity
import app.ralrirel.ui.RalrirelAppLoaderInput
import app.ralrirel.ui.LoaderFragment
import com.jakewharton.processphoenix.ProcessPhoenix
import tech.pritafen.ralrirel.android.models.SafeAreaInsets
import tech.pritafen.ralrirel.android.utils.JsonUtils
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelAppLoaderActivity : ClosableActivity() {

    lateinit var ralrirelMachineInstanceId: String
    lateinit var inputJsonString: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val paramJsonRalrirelAppLoaderInputKey = "paramJsonRalrirelAppLoaderInput"
            // The intent extra wins. Saved state is the fallback after the activity is recreated.
            var input = intent.getStringExtra(paramJsonRalrirelAppLoaderInputKey) ?: savedInstanceState?.getString(paramJsonRalrirelAppLoaderInputKey)
            if (input == null) {
                throw Exception("RalrirelAppLoaderActivity.empty.bundle")
            }
            inputJsonString = input
            val appLoaderInput = JsonUtils.baseGson.fromJson(inputJsonString, RalrirelAppLoaderInput::class.java)
            Log.d("recoverState", "RalrirelAppLoaderActivity.onCreate (${appLoaderInput.machineInstanceId})")
            ralrirelMachineInstanceId = appLoaderInput.machineInstanceId


            // This needs the instance id set on the line above, because reading the lateinit id
            // earlier would throw.
            val machine = getRalrirelMachine()
            machine.superApp?.superAppContext?.safeAreaInsets =
                SafeAreaInsets(bottomBareSize, 0)
            machine.uiActivity = this

            setContentView(R.layout.activity_ralrirel_app_loader)
            // Back presses go to the callback provided by ClosableActivity.
            onBackPressedDispatcher.addCallback(super.backPressedCallback)

            val loaderFragment = LoaderFragment.createInstance(inputJsonString)
            val tx = supportFragmentManager.beginTransaction()
            tx.replace(R.id.fl_app_loader_fragment, loaderFragment)
            // Allowing state loss lets the commit go ahead even after state has been saved.
            tx.commitAllowingStateLoss()

            afterContentSet()

        } catch (e: Exception) {
            // The id is unset if the input was missing or failed to parse, so it is logged as null
            // in that case.
            val instanceId = if (::ralrirelMachineInstanceId.isInitialized) ralrirelMachineInstanceId else null
            Log.e("recoverState", "RalrirelAppLoaderActivity.onCreate.error ($instanceId)")
            restartApp()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the raw JSON so that onCreate can rebuild the same screen after recreation.
        outState.putString("paramJsonRalrirelAppLoaderInput", inputJsonString)
    }


    override fun onDestroy() {
        super.onDestroy()
        if (!super.preserveSession) {
            // A configuration change recreates the activity with the same saved input, so the
            // session is kept.
            if (isChangingConfigurations) {
                return
            }
            val machine = getRalrirelMachine()
            machine.superApp?.eraseSession()
            finish()
        }
    }

    override fun getRalrirelMachine(): RalrirelMachineContext {
        return RalrirelMachineContextRegistry.getOrCreateContext(ralrirelMachineInstanceId)
    }

    fun restartApp() {
        val instanceId = if (::ralrirelMachineInstanceId.isInitialized) ralrirelMachineInstanceId else null
        Log.e("recoverState", "RalrirelMachineContext.illegal.state.RalrirelAppLoaderActivity ($instanceId)")
        // Restarts the application process, then finishes this activity.
        ProcessPhoenix.triggerRebirth(applicationContext)
        this.finish()
    }

}
