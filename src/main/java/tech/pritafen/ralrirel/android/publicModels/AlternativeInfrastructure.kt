package tech.pritafen.ralrirel.android.publicModels

/** Fetch the environment configuration from [configEndpoint]; it must be signed at "<configEndpoint>.hash". */
data class AlternativeInfrastructure(
    val configEndpoint: String
)
