/*
 * Checks how a player activity ends and what it restores. Tests run mini-apps in
 * RalrirelAppLoaderActivity and drive it through stop, bridge close and openRalrirelApp messages,
 * back presses, activity recreation and accelerometer events. They then assert on finishing state,
 * the loaded URL without its query, the machine context registry and listener calls. The
 * process-death test clears the registry between recreations to stand for a lost process, first
 * without and then with a main machine in RalrirelMachineInstanceManager. An @After hook clears
 * that main machine so no later test starts with it.
 */
package tech.pritafen.ralrirel.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import app.ralrirel.RalrirelMachineContextRegistry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack
import tech.pritafen.ralrirel.android.publicModels.RalrirelMachineInstanceManager
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity

@RunWith(RobolectricTestRunner::class)
class CloseStackAndShakeTest : RalrirelTestBase() {
    /**
     * Base of the stub's mini-app URLs; url() results are compared against it followed by
     * slug/index.html.
     */
    private val apps = "http://localhost:8765/apps/"

    private fun url(activity: RalrirelAppLoaderActivity) =
        shadowOf(loaderFragment(activity).webView).lastLoadedUrl.substringBefore('?')

    @Test
    fun stopAndBridgeCloseFinishThePlayerAndCallStopListeners() {
        val machine = configuredMachine()
        val stopped = mutableListOf<String>()
        // The listener receives the machine's instance id on each stop.
        machine.addOnStopListener { stopped.add(it) }
        val first = runInPlayer(machine, RunInput(app, slug = "demo"))
        // stop finishes the player and clears the activity reference in the machine's registry
        // context.
        runBlocking { machine.stop() }
        assertTrue(first.isFinishing)
        assertNull(RalrirelMachineContextRegistry.contexts[machine.instanceId()]!!.uiActivity)

        val second = runInPlayer(machine, RunInput(app, slug = "demo"))
        // Opening another app puts two apps on the stack; close with closeStack then finishes the
        // player instead of returning to demo.
        postMessage(loaderFragment(second), "openRalrirelApp", """{"slug":"ralrirel-doctor"}""")
        postMessage(loaderFragment(second), "close", """{"closeStack":true}""", "p2")
        assertTrue(second.isFinishing)
        // One stop call for each ending, both with the same machine id.
        assertEquals(listOf(machine.instanceId(), machine.instanceId()), stopped)
    }

    @Test
    fun backRunsThePageBackOrClosesTheAppWithoutWebView() {
        val machine = configuredMachine()
        val activity = runInPlayer(machine, RunInput(app, slug = "demo"))
        val webView = loaderFragment(activity).webView!!
        // With a started page, back runs the page's back navigation and the activity stays open.
        shadowOf(webView).webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.RALRIREL.navigation.back()"))
        assertFalse(activity.isFinishing)

        // Without the loader fragment there is no web view, so back finishes the activity; idle
        // runs pending work before the check.
        activity.supportFragmentManager.beginTransaction().remove(loaderFragment(activity)).commitNow()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openRalrirelAppStacksAppsThatCloseReturnsFrom() {
        val machine = configuredMachine()
        val activity = runInPlayer(machine, RunInput(app, slug = "demo"))
        val fragment = loaderFragment(activity)
        val both = """{"slug":"ralrirel-doctor","resetStack":true,"restorationContext":{}}"""
        // Passing resetStack and restorationContext together is refused with this error key.
        assertTrue(postMessage(fragment, "openRalrirelApp", both, "p0").contains("AppStackErrors.invalidConfigResetAndRestorationContext"))
        // Opening with a restorationContext loads the new app, and getConfigs then reports its
        // slug.
        postMessage(fragment, "openRalrirelApp", """{"slug":"ralrirel-doctor","restorationContext":{"page":2}}""")
        assertEquals("${apps}ralrirel-doctor/index.html", url(activity))
        assertTrue(postMessage(fragment, "getConfigs", promiseId = "p2").contains("\"slug\":\"ralrirel-doctor\""))

        // close returns to demo, whose getInitializationInfos then holds the restorationContext
        // {"page":2} given when it was left.
        postMessage(fragment, "close", promiseId = "p3")
        assertEquals("${apps}demo/index.html", url(activity))
        assertTrue(postMessage(fragment, "getInitializationInfos", promiseId = "p4").contains("{\"page\":2}"))

        // With resetStack the new app replaces the stack, so closing it leaves nothing and
        // finishes the player.
        postMessage(fragment, "openRalrirelApp", """{"slug":"ralrirel-doctor","resetStack":true}""", "p5")
        postMessage(fragment, "close", promiseId = "p6")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedPlayerRebuildsItsLostMachine() {
        val lost = configuredMachine()
        // run starts the player; the activity is built from the intent it launched.
        runBlocking { lost.run(RunInput(app, slug = "demo")) }
        val controller = Robolectric.buildActivity(RalrirelAppLoaderActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        RalrirelMachineContextRegistry.contexts.clear() // the process died
        val host = ComponentName(app.packageName, "HostLauncherActivity") // where ProcessPhoenix restarts the host
        // A launcher activity is registered so the restart has a target to start.
        shadowOf(app.packageManager).addActivityIfNotPresent(host)
        shadowOf(app.packageManager).addIntentFilterForActivity(host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Recreated with no context entry, the player leaves superApp null and restarts the
        // process through ProcessPhoenix.
        controller.recreate()
        idle()
        assertNull(RalrirelMachineContextRegistry.contexts[lost.instanceId()]!!.superApp)
        assertTrue(shadowOf(app).nextStartedActivity.component!!.className.startsWith("com.jakewharton.processphoenix."))

        RalrirelMachineContextRegistry.contexts.clear() // this time the host makes its main machine anew
        val main = configuredMachine()
        // With a main machine installed, the next recreate can rebuild the lost one.
        RalrirelMachineInstanceManager.context = RalrirelMachineInstanceManager(main, RalrirelMachineStack(main))
        controller.recreate()
        idle()

        // The rebuilt superApp keeps the lost machine's id as sessionId, reopens demo and can
        // still stack another app.
        val recovered = RalrirelMachineContextRegistry.contexts[lost.instanceId()]!!.superApp!!
        assertEquals(lost.instanceId(), recovered.sessionId)
        assertEquals("demo", recovered.superAppContext!!.currentRalrirelAppContext!!.slug)
        assertEquals("${apps}demo/index.html", url(controller.get()))
        val opened = postMessage(loaderFragment(controller.get()), "openRalrirelApp", """{"slug":"ralrirel-doctor","restorationContext":{"page":2}}""")
        assertTrue(opened, opened.contains("resolvePromise"))
    }

    @After
    fun forgetTheMainMachine() {
        RalrirelMachineInstanceManager.context = null
    }

    @Test
    fun shakingThePlayerCallsTheShakeListeners() {
        // The shadow sensor manager gets an accelerometer so the player has one to listen to.
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val machine = configuredMachine()
        val shaken = mutableListOf<Context>()
        machine.addOnDeviceShakeListener { shaken.add(it) }
        val activity = runInPlayer(machine, RunInput(app, slug = "demo"))
        // Sends an x-axis reading of g times gravity at the given second; timestamps are in
        // nanoseconds.
        fun move(g: Float, atSecond: Long) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f))
                .setTimestamp(atSecond * 1_000_000_000L).build())

        // 1 g stands for rest and 3 g for a shake; the repeated 3 g reading at the same second
        // counts once, so the listener is called once with the activity.
        move(1f, 10) // holding the device still
        move(3f, 11)
        move(3f, 11) // the same shake
        assertEquals(listOf<Context>(activity), shaken)
    }
}
