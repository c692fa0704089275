/*
 * Split test settings: a nullable list of weighted SplitVersion entries.
 */
package tech.pritafen.ralrirel.android.service.model

data class SplitTest(
    val versions: List<SplitVersion>?
)
