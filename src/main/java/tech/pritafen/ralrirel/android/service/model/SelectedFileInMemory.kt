/*
 * A picked file kept by id, together with its name and Uri.
 */
package tech.pritafen.ralrirel.android.service.model

import android.net.Uri

data class SelectedFileInMemory(
    val id: String,
    val name: String,
    val url: Uri
)
