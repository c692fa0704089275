package util

import android.net.Uri
import tech.pritafen.ralrirel.android.models.Cookie

object CookieHelper {
    /** The ALB cookie ("name=value; name2=value2") as cookies for the host of [url]. */
    fun getCookies(url: String, albCookie: String): List<Cookie> {
        // A URL with no host gives no cookies.
        val domain = Uri.parse(url).host ?: return emptyList()
        return albCookie.split(";").mapNotNull { part ->
            val pair = part.trim().split("=", limit = 2)
            // limit 2 keeps "=" inside values, e.g. "a=b=c" gives name "a" and value "b=c"; parts
            // without "=" or with an empty name are dropped.
            if (pair.size == 2 && pair[0].isNotEmpty()) Cookie(pair[0], pair[1], domain) else null
        }
    }
}
