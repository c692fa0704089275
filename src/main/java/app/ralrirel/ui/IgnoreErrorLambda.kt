/*
 * An error handler that drops any Throwable passed to it.
 */
package app.ralrirel.ui

class IgnoreErrorLambda : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        // noop
    }
}
