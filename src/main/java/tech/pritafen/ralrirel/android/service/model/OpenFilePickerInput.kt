/*
 * Carries file picker options: allowed extensions, an optional size limit and an optional
 * multi-select flag.
 */
package tech.pritafen.ralrirel.android.service.model

data class OpenFilePickerInput(
    val fileExtension: Array<String>,
    val maxSize: Int?,
    val allowsMultipleSelection: Boolean?,
)
