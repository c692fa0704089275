/*
 * Keeps a process-wide map from instance id to RalrirelMachineContext, creating entries on demand
 * and removing them on request. recoverState rebuilds a missing entry by replicating the main
 * machine and re-keying the replica's context under the requested id.
 */
package app.ralrirel

import android.util.Log
import kotlinx.coroutines.withTimeout
import tech.pritafen.ralrirel.android.publicModels.RalrirelMachineInstanceManager
import app.ralrirel.ui.RalrirelAppLoaderInput

internal object RalrirelMachineContextRegistry {
    /**
     * Plain HashMap with no locking, so concurrent access from several threads is not coordinated
     * here.
     */
    val contexts = HashMap<String, RalrirelMachineContext>()

    fun getOrCreateContext(ralrirelMachineInstanceId: String): RalrirelMachineContext {
        val ret = contexts[ralrirelMachineInstanceId]
        return if (ret == null) {
            Log.d(
                "recoverState",
                "RalrirelMachineContext.createNewContext ($ralrirelMachineInstanceId)"
            )
            val newContext = RalrirelMachineContext(ralrirelMachineInstanceId)
            contexts[ralrirelMachineInstanceId] = newContext
            newContext
        } else {
            ret
        }
    }

    fun removeContext(ralrirelMachineInstanceId: String) {
        println("RalrirelMachineContext.removeInstance ($ralrirelMachineInstanceId)")
        contexts.remove(ralrirelMachineInstanceId)
    }

    // Rebuilds a missing context by replicating the main machine under the given instance id.
    suspend fun recoverState(ralrirelMachineInstanceId: String, input: RalrirelAppLoaderInput) {
        // An id that already has a context is left untouched, so repeated calls are cheap no-ops.
        if (contexts[ralrirelMachineInstanceId] != null) return
        try {
            val mainStack = RalrirelMachineInstanceManager.context?.mainStack
            val mainMachine = RalrirelMachineInstanceManager.context?.mainMachine
            if (mainStack == null || mainMachine == null) {
                Log.e("recoverState", "RalrirelMachineInstanceManager.unavailable.to.restore")
                return
            }
            Log.i("recoverState", "checkAndRecoveryState.restoring ($ralrirelMachineInstanceId)")
            // Waits at most 5000 ms for the main machine's configuration. A timeout throws
            // TimeoutCancellationException, which is an Exception and is logged by the catch
            // below.
            withTimeout(5000) {
                mainMachine.superApp.configureDone.await()
            }
            mainStack.dumpStack("before")
            val machine = mainStack.createReplicaFrom(mainMachine, ralrirelMachineInstanceId)
            val replicaSuperApp = machine.superApp
            // Example: the replica registers under sessionId "s1" and recovery asks for "r9". The
            // context moves from "s1" to "r9" and the session is renamed. Without an "s1" entry,
            // nothing is registered.
            val existingContext = contexts[replicaSuperApp.sessionId]
            if (existingContext != null) {
                contexts[ralrirelMachineInstanceId] = existingContext
                contexts.remove(replicaSuperApp.sessionId)
                replicaSuperApp.sessionId = ralrirelMachineInstanceId
                replicaSuperApp.superAppContext?.currentRalrirelAppContext = input.ralrirelAppContext
                mainStack.dumpStack("checkAndRecoverState.after")
            }
        } catch (e: Exception) {
            Log.e("recoverState", "checkAndRecoveryState.error ($ralrirelMachineInstanceId)", e)
        }
    }
}
