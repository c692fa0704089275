/*
 * Formats a byte as two lowercase hex digits, for example -1 as ff.
 */
package crypto

object HexByteFormatter : (Byte) -> String {
    override fun invoke(value: Byte): String = String.format("%02x", value)
}
