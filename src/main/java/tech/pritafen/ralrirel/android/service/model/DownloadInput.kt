/*
 * Download request: source URL, target file name, shared flag, optional HttpConfig.
 */
package tech.pritafen.ralrirel.android.service.model

data class DownloadInput(
    val url: String,
    val fileName: String,
    val shared: Boolean = false,
    val httpConfig: HttpConfig? = null
)
