/*
 * Names the failing mini-app and tells whether it ran inside the tab view.
 */
package tech.pritafen.ralrirel.android.publicModels

data class RalrirelAppErrorContext(
    val slug: String,
    val inTabView: Boolean
)
