/*
 * Exposes Kotlin's Long-to-Int narrowing as a static method that Java can call.
 */
package util2

object NumberUtils {
    @JvmStatic
    fun toInt(value: Long): Int {
        // Keeps only the low 32 bits, so 4294967297L becomes 1.
        return value.toInt()
    }
}
