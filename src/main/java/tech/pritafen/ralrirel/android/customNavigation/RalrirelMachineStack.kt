/*
 * Keeps a stack of RalrirelMachine instances alongside a map from string id to instance. New
 * replicas are copied from the current top, pushed and mapped. Each one takes itself out through a
 * stop listener that calls remove. createReplicaAndRunFromExposedMethods reads run settings from
 * shared JSON data and runs a fresh replica.
 */
package tech.pritafen.ralrirel.android.customNavigation

import android.util.Log
import java.util.Stack
import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

private const val TAG = "RalrirelMachineStack"

class RalrirelMachineStack(defaultRalrirelMachineInstance: RalrirelMachine?) {
    private val stack = Stack<RalrirelMachine>()
    private val map = HashMap<String, RalrirelMachine>()

    init {
        if (defaultRalrirelMachineInstance != null) {
            stack.push(defaultRalrirelMachineInstance)
            map[defaultRalrirelMachineInstance.instanceId()] = defaultRalrirelMachineInstance
        }
    }

    /**
     * Looks up the instance by id in the map and removes that same object from the stack. An
     * unknown id gives null, stack.remove(null) returns false and the stack is left unchanged.
     */
    private fun remove(instanceId: String) {
        Log.d(TAG, "state.remove($instanceId)")
        val instance = map.remove(instanceId)
        val success = stack.remove(instance)
        Log.d("recoverState", "state.remove($instanceId) success($success)")
        Log.d(TAG, "state.remove new size (${stack.size})")
        dumpStack("remove.after")
    }

    fun peek(): RalrirelMachine = stack.peek()
    /**
     * With two or more entries the top is popped and unmapped. With one entry it is returned but
     * kept. On an empty stack, peek throws EmptyStackException.
     */
    fun pop(): RalrirelMachine {
        if (stack.size > 1) {
            val instance = stack.pop()
            map.remove(instance.instanceId())
            return instance
        }
        return stack.peek()
    }

    fun get(id: String): RalrirelMachine? = map[id]

    suspend fun createReplicaInstance(): RalrirelMachine {
        dumpStack("createReplicaInstance")
        return createReplicaFrom(stack.peek())
    }

    internal suspend fun createReplicaFrom(
        ralrirelMachine: RalrirelMachine,
        alternativeId: String? = null,
    ): RalrirelMachine {
        val newInstance = ralrirelMachine.createReplica()
        stack.push(newInstance)
        // The map key is alternativeId when one is given, so createReplicaFrom(m, "home") is found
        // by get("home") rather than by the replica's own instanceId().
        val instanceId = alternativeId ?: newInstance.instanceId()
        map[instanceId] = newInstance
        // Drop the replica from the stack once it stops
        newInstance.addOnStopListener { stoppedInstanceId -> remove(stoppedInstanceId) }
        Log.d(TAG, "state.createReplicaInstance new size(${stack.size})")
        return newInstance
    }

    @Throws
    suspend fun createReplicaAndRunFromExposedMethods(sharedMethodParams: SharedMethodParams): RalrirelMachine? {
        val params = sharedMethodParams.data
        // Each of these keys that is absent from the JSON becomes null in the RunInput.
        val slug = if (params.has("slug")) params.getString("slug") else null
        val workspaceId =
            if (params.has("workspaceId")) params.getString("workspaceId") else null
        val deeplink = if (params.has("deeplink")) params.getString("deeplink") else null
        val initParams =
            if (params.has("initParams")) params.getJSONObject("initParams") else null
        val subApp = createReplicaInstance()
        try {
            subApp.run(
                RunInput(
                    sharedMethodParams.androidUIContext,
                    deeplink,
                    workspaceId,
                    slug,
                    initParams
                )
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Unregisters the replica before rethrowing, so the stack does not keep an instance
            // whose run failed.
            remove(subApp.instanceId())
            throw ex
        }
        return subApp
    }

    // Intentionally does nothing
    internal fun dumpStack(origin: String) {
    }
}
