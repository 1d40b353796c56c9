/*
 * Hashes UTF-8 text with a named MessageDigest algorithm and renders each byte as two lower-case
 * hex digits.
 */
package util

import java.security.MessageDigest

/** Digests as lower-case hex text. */
object HashUtils {
    @JvmStatic
    fun sha256Hex(text: String): String = hex("SHA-256", text)

    internal fun hex(algorithm: String, text: String): String =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
