/*
 * Read side behind ContentValuesPreferences, which routes every getter through getValue.
 */
package app.prefs

interface ValueReader {
    fun getAll(): MutableMap<String, *>
    fun <T> getValue(key: String, default: T): T
    fun contains(key: String): Boolean
}
