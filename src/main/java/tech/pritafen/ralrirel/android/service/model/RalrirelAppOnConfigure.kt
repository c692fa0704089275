/*
 * One configured mini-app: slug with aliases, URL, version, flags, split test and group.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelAppOnConfigure(
    val slug: String,
    val slugAlias: List<String>?,
    val url: String,
    val version: String?,
    val development: Boolean?,
    val splitTest: SplitTest?,
    val appGroup: AppGroupModel?
)
