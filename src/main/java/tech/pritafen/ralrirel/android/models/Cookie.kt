/*
 * A cookie rendered as a string for its domain, with path /.
 */
package tech.pritafen.ralrirel.android.models

data class Cookie(
    val name: String,
    val value: String,
    val domain: String
) {
    fun toCookieString(): String = "$name=$value; Domain=$domain; Path=/"
}
