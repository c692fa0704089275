/*
 * Reads one stored value by key; shared defaults to false.
 */
package tech.pritafen.ralrirel.android.service.model

data class GetItemInput(
    val key: String,
    val shared: Boolean = false
)
