/*
 * Holds per-instance Android references and app data for one machine instance id. It can resolve a
 * waiting listener once a UI activity arrives.
 */
package app.ralrirel

import android.app.Activity
import android.util.Log
import app.ralrirel.ui.LoaderFragment

class RalrirelMachineContext(val instanceId: String) {
    var androidContext: android.content.Context? = null

    var uiActivity: android.app.Activity? = null
        set(value) {
            field = value
            playerListener?.let {
                if (value != null) {
                    println("RalrirelMachineContext.waitForNextPlayer.resolved ($instanceId)")
                    it(value)
                }
            }
        }

    var loaderFragment: LoaderFragment? = null
    var appId: String? = null
    var superApp: RalrirelSuperApp? = null
    /**
     * Set by code that waits for a player activity. If the activity is already present, it is not
     * called until the next assignment.
     */
    var playerListener: ((ui: Activity) -> Unit)? = null

    /**
     * Throws instead of returning null, so callers get a hard failure when no context has been
     * attached for this instance.
     */
    fun requireAndroidContext(): android.content.Context =
        androidContext
            ?: run {
                println("RalrirelMachineContext.getAndroidContext.error.instanceId ($instanceId)")
                Log.d(
                    "recoverState",
                    "RalrirelMachineContext.getAndroidContext.error.instanceId ($instanceId)"
                )
                throw Exception("android.context.not.found")
            }

    fun requireUiActivity(): android.app.Activity =
        uiActivity
            ?: run {
                println("RalrirelMachineContext.getAndroidUIContext.error.instanceId ($instanceId)")
                throw Exception("android.ui.context.not.found")
            }
}
