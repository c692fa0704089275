package tech.pritafen.ralrirel.android.service.model

data class SelectedFile(
    val id: String,
    val name: String,
    val size: Int
)
