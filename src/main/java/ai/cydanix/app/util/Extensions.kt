/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the digest as uppercase hex, two characters
 * per byte.
 */
package ai.cydanix.app.util

import java.security.MessageDigest

fun String.md5(): String = MessageDigest
    .getInstance("MD5")
    .digest(this.toByteArray())
    .printHexBinary()

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
private fun ByteArray.printHexBinary(): String {
    val r = StringBuilder(size * 2)
    for (b in this) {
        val i = b.toInt()
        // Masking removes sign extension: byte -1 becomes int -1, yet each nibble masks to 15,
        // giving "FF".
        r.append(HEX_CHARS[i shr 4 and 0xF])
        r.append(HEX_CHARS[i and 0xF])
    }
    return r.toString()
}
