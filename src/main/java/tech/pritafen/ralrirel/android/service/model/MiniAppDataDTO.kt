/*
 * Mini-app part of the getConfigs answer, holding only its slug.
 */
package tech.pritafen.ralrirel.android.service.model

data class MiniAppDataDTO(
    val slug: String
)
