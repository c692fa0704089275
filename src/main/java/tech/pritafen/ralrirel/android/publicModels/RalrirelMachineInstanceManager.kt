package tech.pritafen.ralrirel.android.publicModels

import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.customNavigation.RalrirelMachineStack

/** The host's main machine and stack, from which a recreated player rebuilds a lost machine context. */
class RalrirelMachineInstanceManager(
    val mainMachine: RalrirelMachine,
    val mainStack: RalrirelMachineStack
) {
    companion object {
        /**
         * Process-wide and mutable; null until the host sets it, so readers must handle its
         * absence.
         */
        var context: RalrirelMachineInstanceManager? = null
    }
}
