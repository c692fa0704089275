/*
 * Names a file to share; shared defaults to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class ShareFileInput(
    val fileName: String,
    val shared: Boolean = false
)
