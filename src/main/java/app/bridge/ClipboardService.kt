/*
 * Writes and reads plain text on the system clipboard, using the Android context held by the super
 * app's machine context.
 */
package app.bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.ralrirel.RalrirelSuperApp
import tech.pritafen.ralrirel.android.service.model.ClipboardTextModel

class ClipboardService(private val superApp: RalrirelSuperApp) {
    fun setText(clipboardInput: ClipboardTextModel) {
        val clipboard = this.superApp.machineContext.requireAndroidContext()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", clipboardInput.text)
        clipboard.setPrimaryClip(clip)
    }

    fun getText(): String {
        val clipboard = this.superApp.machineContext.requireAndroidContext()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read. The result is an empty string when there is no clip,
        // no item, or an item without text.
        return clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
    }
}
