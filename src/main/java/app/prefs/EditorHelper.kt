/*
 * Write side behind ContentValuesEditor: batched values on commit or apply, with removes and
 * clears sent directly.
 */
package app.prefs

import android.content.ContentValues

public interface EditorHelper {
    fun commitValues(contentValues: ContentValues): Boolean
    fun applyValues(contentValues: ContentValues)
    fun clear()
    fun remove(key: String)
}
