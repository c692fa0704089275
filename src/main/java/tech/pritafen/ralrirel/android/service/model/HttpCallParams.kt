/*
 * HTTP call input: nullable URL, untyped body and optional HttpConfig.
 */
package tech.pritafen.ralrirel.android.service.model

data class HttpCallParams(
    val url: String?,
    val data: Any? = null,
    val config: HttpConfig? = null
)
