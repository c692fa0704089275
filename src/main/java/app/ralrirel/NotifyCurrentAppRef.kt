/*
 * Forwards a named event and its payload to the machine's current app, as a callable.
 */
package app.ralrirel

import tech.pritafen.ralrirel.android.RalrirelMachine

internal class NotifyCurrentAppRef(private val machine: RalrirelMachine) : (String, Any?) -> Unit {
    override fun invoke(name: String, payload: Any?) {
        machine.notifyCurrentRalrirelApp(name, payload)
    }
}
