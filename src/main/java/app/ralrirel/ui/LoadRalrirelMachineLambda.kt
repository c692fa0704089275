/*
 * A suspend callable that asks the machine context registry to recover state for the fragment's
 * instance id and loader input.
 */
package app.ralrirel.ui

import app.ralrirel.RalrirelMachineContextRegistry

class LoadRalrirelMachineLambda(
    private val fragment : LoaderFragment,
) {

    suspend operator fun invoke() {
        RalrirelMachineContextRegistry.recoverState(
            this.fragment.ralrirelMachineInstanceId,
            this.fragment.ralrirelAppLoaderInput
        )
    }
}
