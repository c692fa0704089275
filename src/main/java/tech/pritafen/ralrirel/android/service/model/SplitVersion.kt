/*
 * One split-test variant: version label, URL and integer weight.
 */
package tech.pritafen.ralrirel.android.service.model

data class SplitVersion(
    val version: String,
    val url: String,
    val weight: Int
)
