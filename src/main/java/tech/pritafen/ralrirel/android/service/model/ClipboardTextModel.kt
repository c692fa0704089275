/*
 * Carries one non-null text string for clipboard operations.
 */
package tech.pritafen.ralrirel.android.service.model

data class ClipboardTextModel(
    val text: String
)
