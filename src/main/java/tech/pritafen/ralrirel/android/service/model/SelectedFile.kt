/*
 * Pairs a file identifier with that file's name and integer size.
 */
package tech.pritafen.ralrirel.android.service.model

data class SelectedFile(
    val fileId: String,
    val fileName: String,
    val size: Int
)
