package crypto

import java.security.MessageDigest

object SlugEncoder {
    /** A dash-free file-name prefix for a slug: the first 16 bytes of its SHA-256, in hex. */
    fun encode(slug: String): String =
        MessageDigest.getInstance("SHA-256").digest(slug.toByteArray()).take(16).joinToString("", transform = HexByteFormatter)
}
