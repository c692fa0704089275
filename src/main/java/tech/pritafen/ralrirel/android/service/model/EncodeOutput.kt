/*
 * Encoding result given as two strings: a type and the data.
 */
package tech.pritafen.ralrirel.android.service.model

data class EncodeOutput(
    val type: String,
    val data: String
)
