package data.ext

import android.database.Cursor

/**
 * These read only the first row and always close the cursor; an empty cursor gives defaultValue.
 * Any positive int counts as true.
 */
fun Cursor.getBoolean(
    index: Int = 0,
    defaultValue: Boolean,
): Boolean = use { it.takeIf { it.moveToFirst() }?.getInt(index) }?.let { it > 0 } ?: defaultValue

fun Cursor.getFloat(
    index: Int = 0,
    defaultValue: Float,
): Float =
    use { it.takeIf { it.moveToFirst() }?.getFloat(index) } ?: defaultValue

fun Cursor.getInt(
    index: Int = 0,
    defaultValue: Int,
): Int =
    use { it.takeIf { it.moveToFirst() }?.getInt(index) } ?: defaultValue

fun Cursor.getLong(
    index: Int = 0,
    defaultValue: Long,
): Long =
    use { it.takeIf { it.moveToFirst() }?.getLong(index) } ?: defaultValue

/**
 * A null column value also falls back to defaultValue.
 */
fun Cursor.getString(
    index: Int = 0,
    defaultValue: String,
): String = use { it.takeIf { it.moveToFirst() }?.getString(index) } ?: defaultValue
