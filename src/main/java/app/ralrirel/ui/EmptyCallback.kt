/*
 * Shared no-op callback for any place that needs a () -> Unit.
 */
package app.ralrirel.ui

object EmptyCallback: () -> Unit {
    override fun invoke() {}
}
