/*
 * Each function reads one typed value from column index of the cursor's first row. It closes the
 * cursor through use and returns defaultValue when there is no row.
 */
package data.ext

import android.database.Cursor

/**
 * Any stored integer above zero is true, so 2 gives true and 0 gives false.
 */
fun Cursor.getBooleanOrDefault(
    index: Int = 0,
    defaultValue: Boolean,
): Boolean = use { it.takeIf { it.moveToFirst() }?.getInt(index) }?.let { it > 0 } ?: defaultValue

fun Cursor.getFloatOrDefault(
    index: Int = 0,
    defaultValue: Float,
): Float =
    use { it.takeIf { it.moveToFirst() }?.getFloat(index) } ?: defaultValue

fun Cursor.getIntOrDefault(
    index: Int = 0,
    defaultValue: Int,
): Int =
    use { it.takeIf { it.moveToFirst() }?.getInt(index) } ?: defaultValue

fun Cursor.getLongOrDefault(
    index: Int = 0,
    defaultValue: Long,
): Long =
    use { it.takeIf { it.moveToFirst() }?.getLong(index) } ?: defaultValue

fun Cursor.getStringOrDefault(
    index: Int = 0,
    defaultValue: String,
): String = use { it.takeIf { it.moveToFirst() }?.getString(index) } ?: defaultValue
