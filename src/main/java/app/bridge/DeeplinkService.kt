/*
 * Opens a deeplink URL with an ACTION_VIEW intent from the machine's UI activity, and checks
 * whether any installed activity can handle it.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import app.ralrirel.RalrirelSuperApp
import tech.pritafen.ralrirel.android.service.model.DeeplinkInput

class DeeplinkService(private val superApp: RalrirelSuperApp) {
    fun open(input: DeeplinkInput) {
        superApp.machineContext.requireUiActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(input.url)))
    }

    /** Whether an installed app handles the deeplink. */
    fun canOpen(input: DeeplinkInput): Boolean {
        // resolveActivity answers null when no activity matches the intent, which makes canOpen
        // false.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(input.url))
        return intent.resolveActivity(superApp.machineContext.requireAndroidContext().packageManager) != null
    }
}
