/*
 * Base of the player activities. It keeps one pending callback each for a permission request and
 * an activity result, and its launchers dispatch results to them. Between onResume and onPause it
 * listens to the accelerometer and turns strong motion into calls to the active machine's shake
 * listeners. It also reads system bar sizes and paints the bars with theme colours.
 */
package app.ralrirel.ui

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.ralrirel.RalrirelMachineContext
import kotlin.math.sqrt
import util.ThemeHelper

/** The shared base of the player activities: closing, back navigation, system bars, permissions, results, shake. */
abstract class ClosableActivity : AppCompatActivity(), SensorEventListener {
    /** Set when the machine closes this activity: the closer erases the session, not onDestroy. */
    var preserveSession = false
    val backPressedCallback = BackPressCallback(this)
    /**
     * Only the latest askPermissions callback is kept, so a second request made before the first
     * answers replaces the first one's callback.
     */
    private var permissionsCallback: ((Map<Any?, Any?>) -> Unit)? = null
    private var resultCallback: ((ActivityResult) -> Unit)? = null
    private var lastShakeAt = 0L

    /**
     * Both launchers are created as fields because registerForActivityResult must be called before
     * the activity is started.
     */
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            permissionsCallback?.invoke(result.toMap())
        }

    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            resultCallback?.invoke(result)
        }

    /**
     * Subclasses supply the machine. The base has none, so theme colours and shake listeners are
     * skipped.
     */
    internal open fun getRalrirelMachine(): RalrirelMachineContext? = null

    /** The machine that the user is interacting with. */
    internal open fun getActiveMachine(): RalrirelMachineContext? = getRalrirelMachine()

    fun onClose() {
        preserveSession = true
    }

    val bottomBareSize: Int
        get() = systemDimension("navigation_bar_height")

    fun topInset(): Int = systemDimension("status_bar_height")

    /**
     * Looks up an Android framework dimension by name. When the resource is missing, the
     * identifier is 0 and 0 pixels are answered.
     */
    private fun systemDimension(name: String): Int {
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** Paints the system bars with the machine's theme. */
    fun afterContentSet() {
        // Without an active machine, super app context or theme, nothing is painted.
        val theme = getActiveMachine()?.superApp?.superAppContext?.theme ?: return
        theme.statusBar.backgroundColor?.let { window.statusBarColor = ThemeHelper.parseColor(it) }
        theme.navigationBar.backgroundColor?.let { window.navigationBarColor = ThemeHelper.parseColor(it) }
    }

    /** Asks the user for [permissions]; [callback] gets each permission's grant. */
    fun askPermissions(permissions: Array<String>, callback: (Map<Any?, Any?>) -> Unit) {
        permissionsCallback = callback
        permissionsLauncher.launch(permissions)
    }

    fun launchForResult(intent: Intent, callback: (ActivityResult) -> Unit) {
        resultCallback = callback
        resultLauncher.launch(intent)
    }

    override fun onResume() {
        super.onResume()
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Acceleration magnitude in g. For example, (0, 0, 9.81) at rest gives about 1 g, well
        // below the 2.7 threshold.
        val (x, y, z) = event.values
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        // a shake: over 2.7 g, at most once a second
        if (gForce < SHAKE_THRESHOLD_GRAVITY || event.timestamp - lastShakeAt < SHAKE_INTERVAL_NANOS) return
        lastShakeAt = event.timestamp
        // Each shake listener is cast to a function of Context and called with this activity; a
        // listener of another shape throws ClassCastException.
        getActiveMachine()?.superApp?.shakeListeners?.forEach {
            @Suppress("UNCHECKED_CAST")
            (it as (Context) -> Unit)(this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit // a shake does not depend on accuracy

    companion object {
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7f
        private const val SHAKE_INTERVAL_NANOS = 1_000_000_000L
    }
}
