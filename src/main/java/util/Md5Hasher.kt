package util

/** MD5 of a text, as hex. */
object Md5Hasher {
    @JvmStatic
    fun hash(text: String): String = HashUtils.hex("MD5", text)
}
