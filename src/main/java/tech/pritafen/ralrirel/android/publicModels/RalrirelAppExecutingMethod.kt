/*
 * The slug and version of the mini-app calling a host method.
 */
package tech.pritafen.ralrirel.android.publicModels

data class RalrirelAppExecutingMethod(
    val slug: String,
    val version: String
)
