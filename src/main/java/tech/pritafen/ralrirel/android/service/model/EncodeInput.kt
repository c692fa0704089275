/*
 * Identifies a file by name or id, both optional, plus shared.
 */
package tech.pritafen.ralrirel.android.service.model

data class EncodeInput(
    val fileName: String? = null,
    val fileId: String? = null,
    val shared: Boolean = false
)
