package app.bridge

import android.content.Intent
import app.ralrirel.RalrirelSuperApp
import tech.pritafen.ralrirel.android.service.model.ShareInput

class ShareService(private val superApp: RalrirelSuperApp) {
    /** Offers the page's text and/or link to the apps that receive plain text. */
    fun share(input: ShareInput) {
        val sendIntent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(input.text, input.link).joinToString(" "))
        // A null title leaves the chooser with the system's default title.
        superApp.machineContext.requireUiActivity().startActivity(Intent.createChooser(sendIntent, null))
    }
}
