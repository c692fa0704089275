/*
 * Describes a file by its name and its size as an integer.
 */
package tech.pritafen.ralrirel.android.service.model

data class RalrirelFile(
    val fileName: String,
    val size: Int
)
