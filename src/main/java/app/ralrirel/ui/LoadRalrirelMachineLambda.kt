package app.ralrirel.ui

import app.ralrirel.AppRegistryHolder

class LoadRalrirelMachineLambda(
    private val fragment : LoaderFragment,
) {

    suspend operator fun invoke() {
        AppRegistryHolder.recoverState(
            this.fragment.RALRIREL_MACHINE_INSTANCE_ID,
            this.fragment.ralrirelAppLoaderInput
        )
    }
}
