/*
 * Opens this app's details screen in the system settings, started from the machine's UI activity.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.ralrirel.RalrirelSuperApp

class SystemService(private val superApp: RalrirelSuperApp) {
    /** Opens this app's details in the system settings. */
    fun openAppSettings() {
        val activity = superApp.machineContext.requireUiActivity()
        // The package URI names the activity's own package.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent)
    }
}
