/*
 * Adapts a stack to a suspend callable that builds a replica and runs it from exposed-method
 * parameters.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack
import tech.pritafen.ralrirel.android.publicModels.SharedMethodParams

internal class ReplicaRunner(private val stack: RalrirelMachineStack) {
    suspend operator fun invoke(params: SharedMethodParams) {
        stack.createReplicaAndRunFromExposedMethods(params)
    }
}
