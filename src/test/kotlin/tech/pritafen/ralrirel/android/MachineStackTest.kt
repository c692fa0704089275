/*
 * Checks how a machine is copied and stacked. The first test sets every host hook on a configured
 * machine and expects createReplica to carry each one over, as the same instance where the host
 * passed a function. The second drives RalrirelMachineStack with shared-method params like those a
 * mini-app's call carries. A known slug pushes a replica that starts its own player, and stopping
 * it returns the stack to the main machine. An unknown slug throws without changing the stack.
 */
package tech.pritafen.ralrirel.android

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack
import tech.pritafen.ralrirel.android.models.MultiWorkspaceContext
import tech.pritafen.ralrirel.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppExecutingMethod
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams
import tech.pritafen.ralrirel.android.service.open.RalrirelOpenServicesFacade

@RunWith(RobolectricTestRunner::class)
class MachineStackTest : RalrirelTestBase() {
    @Test
    fun aReplicaIsConfiguredWithTheMachinesListenersMethodsAndSettings() {
        val m = configuredMachine()
        // Distinct function values, so the assertSame checks below prove that the replica holds
        // these very objects rather than equivalents.
        val loading: (String, RelativeLayout) -> View = { _, c -> c }
        val error: (RalrirelAppErrorContext, RelativeLayout, () -> Unit, () -> Unit) -> View = { _, c, _, _ -> c }
        val shake: (Context) -> Unit = {}
        val raw: (Any?) -> Any? = { it }
        m.setLoadingAnimationGeneratorFunction(loading)
        m.setCustomErrorScreenGeneratorFunction(error)
        m.addOnDeviceShakeListener(shake)
        m.bridge.exposeMethod("host", "greet") { "hi" }
        m.rawBridge.exposeMethods(listOf(ExposedMethodDescriptor("host", "pay")), raw)
        m.forceLanguage("pt-BR")
        // This is set directly on the context after configure, so the test also covers context
        // state that no setter recorded.
        m.superApp.superAppContext!!.multiWorkspaceContext = MultiWorkspaceContext(true, "alb")

        val r = runBlocking { m.createReplica() }.superApp
        // The key comes from configuredMachine's default, so it is copied from the source
        // machine's configuration.
        assertEquals("demo-env", r.superAppContext!!.environmentKey)
        assertSame(loading, r.loadingAnimationGenerator)
        assertSame(error, r.errorScreenGenerator)
        assertEquals(listOf<Any>(shake), r.shakeListeners)
        // Method keys join the namespace and the name with an underscore; methods exposed through
        // bridge and through rawBridge end up in the same map.
        assertEquals(setOf("host_greet", "host_pay"), r.dynamicMethodBridge.methods.keys)
        assertSame(raw, r.dynamicMethodBridge.callback)
        assertEquals("pt-BR", r.superAppContext!!.forceLanguage)
        assertEquals(MultiWorkspaceContext(true, "alb"), r.superAppContext!!.multiWorkspaceContext)
    }

    @Test
    fun theStackRunsAReplicaFromExposedMethodParamsAndDropsItWhenItStopsOrFails() {
        val main = configuredMachine()
        val stack = RalrirelMachineStack(main)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Builds the params a mini-app's call would carry: the JSON payload, the caller slug demo,
        // a live activity, main's open-services facade and the executing method.
        fun params(data: String) = SharedMethodParams(JSONObject(data), "demo", page,
            RalrirelOpenServicesFacade.make(main.superApp), RalrirelAppExecutingMethod("demo", "1.0.0"))

        val replica = runBlocking { stack.createReplicaAndRunFromExposedMethods(params("""{"slug":"demo","initParams":{"a":1}}""")) }!!
        assertSame(replica, stack.peek())
        val ran = replica.superApp.superAppContext!!.currentRalrirelAppContext!!
        assertEquals("demo" to """{"a":1}""", ran.slug to ran.initParams.toString())
        // The started player's input JSON names the replica's instance id, which ties that
        // activity to the replica rather than to main.
        assertTrue(shadowOf(app).nextStartedActivity.getStringExtra("paramJsonRalrirelAppLoaderInput")!!.contains(replica.instanceId()))
        runBlocking { replica.stop() }
        // Stopping the replica removes it from the stack.
        assertSame(main, stack.peek())

        val failed = assertThrows(Exception::class.java) {
            runBlocking { stack.createReplicaAndRunFromExposedMethods(params("""{"slug":"no-such-app"}""")) }
        }
        // An unknown slug fails with this message key and leaves nothing pushed.
        assertEquals("invalid.mini-app.url", failed.message)
        assertSame(main, stack.peek())
        // pop on a stack that holds only the main machine returns it without removing it.
        assertSame(main, stack.pop())
        assertSame(main, stack.peek())
    }
}
