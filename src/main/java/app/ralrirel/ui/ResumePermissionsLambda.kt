/*
 * Resumes a waiting coroutine with a suspend lambda that returns the given permissions map, unless
 * it is already cancelled; the cancellation handler does nothing.
 */
package app.ralrirel.ui

import kotlinx.coroutines.CancellableContinuation

class ResumePermissionsLambda(
    private val continuation : CancellableContinuation<suspend () -> Map<Any?, Any?>>,
) : (Map<Any?, Any?>) -> Unit {

    override fun invoke(permissions: Map<Any?, Any?>) {
        if (!continuation.isCancelled) {
            continuation.resume(suspend { permissions }, IgnoreErrorLambda())
        }
    }
}
