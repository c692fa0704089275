/*
 * Stores a string value under a key; shared defaults to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class SetItemInput(
    val key: String,
    val value: String,
    val shared: Boolean = false
)
