/*
 * Names a file to open; shared defaults to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class OpenFileInput(
    val fileName: String,
    val shared: Boolean = false
)
