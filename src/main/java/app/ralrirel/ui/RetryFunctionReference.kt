/*
 * When called, re-runs the loader fragment's setupLoaderView with its current input on the main
 * dispatcher; a null input makes the call do nothing.
 */
package app.ralrirel.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RetryFunctionReference(
    private val fragment : LoaderFragment,
) : () -> Unit {

    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            this@RetryFunctionReference.fragment.input?.let {
                this@RetryFunctionReference.fragment.setupLoaderView(it)
            }
        }
    }
}
