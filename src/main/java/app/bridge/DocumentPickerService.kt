/*
 * Opens the system document picker from the player activity and suspends until its result arrives,
 * then answers the picked document URIs or an empty list.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResult
import app.ralrirel.ui.ClosableActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.pritafen.ralrirel.android.service.model.OpenFilePickerInput

class DocumentPickerService {
    /** Opens the system document picker for the given extensions; answers the picked documents. */
    suspend fun pick(input: OpenFilePickerInput, activity: ClosableActivity): List<Uri> {
        // Each extension loses one leading dot and is lowercased before lookup, so ".PDF" is
        // looked up as "pdf". Unknown extensions are dropped and duplicate MIME types are merged.
        val mimeTypes = input.fileExtension.mapNotNull {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.removePrefix(".").lowercase())
        }.distinct()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.allowsMultipleSelection == true)
        if (mimeTypes.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
        val result = suspendCancellableCoroutine<ActivityResult> { continuation ->
            activity.launchForResult(intent) { continuation.resume(it) }
        }
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) return emptyList()
        // A multiple selection arrives as clipData. A single pick arrives only as data, which may
        // be null.
        val clipData = data.clipData ?: return listOfNotNull(data.data)
        return (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
    }
}
