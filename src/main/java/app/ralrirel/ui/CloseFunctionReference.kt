/*
 * A no-argument function object that, when called, closes the loader fragment's super app service
 * from a coroutine on the main dispatcher.
 */
package app.ralrirel.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CloseFunctionReference(
    private val fragment : LoaderFragment,
): () -> Unit {

    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            fragment.machineContext.superApp?.superAppService?.close()
        }
    }
}
