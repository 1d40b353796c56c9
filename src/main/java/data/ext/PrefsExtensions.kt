/*
 * Copies ContentValues entries into a SharedPreferences editor, choosing the typed put call from
 * each value's runtime type. Both functions return the editor for chaining.
 */
package data.ext

import android.content.ContentValues
import android.content.SharedPreferences

fun SharedPreferences.Editor.putAll(contentValues: ContentValues) =
    apply {
        contentValues.valueSet().forEach { (key, value) -> putValue(key, value) }
    }

fun SharedPreferences.Editor.putValue(
    key: String,
    value: Any?,
) = apply {
    when (value) {
        // A null value removes the key, and Set elements are stored by their toString. Other
        // types, such as Double, throw.
        null -> remove(key)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is String -> putString(key, value)
        is Set<*> -> putStringSet(key, value.map { it.toString() }.toSet())
        else -> throw UnsupportedOperationException()
    }
}
