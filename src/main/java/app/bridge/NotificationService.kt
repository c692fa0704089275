/*
 * Reports the notification permission and requests it. checkPermission reads the grant and the
 * enabled state, and requestPermission asks the user through the player activity before reading
 * them again.
 */
package app.bridge

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.ralrirel.RalrirelSuperApp
import app.ralrirel.ui.ClosableActivity
import app.ralrirel.ui.ResumePermissionsLambda
import kotlinx.coroutines.suspendCancellableCoroutine

/** Whether POST_NOTIFICATIONS is granted, and whether the app's notifications are enabled. */
data class NotificationPermissionStatus(
    val granted: Boolean,
    val enabled: Boolean
)

class NotificationService(private val superApp: RalrirelSuperApp) {
    fun checkPermission(): NotificationPermissionStatus {
        val context = superApp.machineContext.requireAndroidContext()
        // Before Android 13 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so it
        // counts as granted there.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return NotificationPermissionStatus(granted, NotificationManagerCompat.from(context).areNotificationsEnabled())
    }

    /** Asks the user through the player activity, then answers the resulting status. */
    suspend fun requestPermission(): NotificationPermissionStatus {
        // On older versions nothing is asked, and the current status is answered directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The cast requires the UI activity to be a ClosableActivity; any other activity
            // throws ClassCastException.
            val activity = superApp.machineContext.requireUiActivity() as ClosableActivity
            // The coroutine resumes with a suspend function that is invoked at once. Its map is
            // ignored, because checkPermission reads the status afresh.
            suspendCancellableCoroutine<suspend () -> Map<Any?, Any?>> { continuation ->
                activity.askPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), ResumePermissionsLambda(continuation))
            }()
        }
        return checkPermission()
    }
}
