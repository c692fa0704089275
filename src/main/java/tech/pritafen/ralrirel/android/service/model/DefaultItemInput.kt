/*
 * Input holding only the shared flag, false by default.
 */
package tech.pritafen.ralrirel.android.service.model

data class DefaultItemInput(
    val shared: Boolean = false
)
