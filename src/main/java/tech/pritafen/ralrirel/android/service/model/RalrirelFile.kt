package tech.pritafen.ralrirel.android.service.model

data class RalrirelFile(
    val name: String,
    val size: Int
)
