/*
 * Implements SharedPreferences.Editor by collecting puts into one ContentValues and handing it to
 * an EditorHelper on commit or apply. Removals and clears are not batched with the puts; they go
 * to the helper as soon as they are called. Each instance comes from ContentValuesPreferences.edit
 * with an empty ContentValues.
 */
package app.prefs

import android.content.ContentValues
import android.content.SharedPreferences.Editor
import org.json.JSONArray

public class ContentValuesEditor(
    private val contentValues: ContentValues,
    private val editorHelper: EditorHelper
) : Editor {
    override fun putString(key: String?, value: String?): Editor {
        contentValues.put(key, value)
        return this
    }

    // String sets are stored as a JSON array string
    override fun putStringSet(key: String?, values: Set<String>?): Editor {
        val jsonArray = JSONArray()
        // A null set is stored as "[]", the same as an empty set.
        values?.forEach { jsonArray.put(it) }
        contentValues.put(key, jsonArray.toString())
        return this
    }

    override fun putInt(key: String?, value: Int): Editor {
        contentValues.put(key, value)
        return this
    }

    override fun putLong(key: String?, value: Long): Editor {
        contentValues.put(key, value)
        return this
    }

    override fun putFloat(key: String?, value: Float): Editor {
        contentValues.put(key, value)
        return this
    }

    override fun putBoolean(key: String?, value: Boolean): Editor {
        contentValues.put(key, value)
        return this
    }

    /**
     * Sent to the helper at once rather than queued with the puts.
     */
    override fun remove(key: String): Editor {
        editorHelper.remove(key)
        return this
    }

    override fun clear(): Editor {
        editorHelper.clear()
        return this
    }

    override fun commit(): Boolean {
        // The same ContentValues is passed on each call, so a second commit sends again everything
        // put so far.
        return editorHelper.commitValues(contentValues)
    }

    override fun apply() {
        editorHelper.applyValues(contentValues)
    }
}
