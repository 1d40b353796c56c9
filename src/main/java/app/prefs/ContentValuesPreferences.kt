/*
 * Implements SharedPreferences over two collaborators. Every read goes to a ValueReader, and each
 * edit call yields a new ContentValuesEditor that writes through the shared EditorHelper. Listener
 * registration does nothing, so callers are never told about writes.
 */
package app.prefs

import android.content.ContentValues
import android.content.SharedPreferences

public class ContentValuesPreferences(
    private val editorHelper: EditorHelper,
    private val valueReader: ValueReader
) : SharedPreferences {
    override fun getAll(): MutableMap<String, *> {
        return valueReader.getAll()
    }

    override fun getString(key: String, default: String?): String? {
        // Every typed getter calls the one generic getValue, with T taken from the declared type.
        // Any conversion, such as turning a stored JSON array string back into a set, is left to
        // the ValueReader.
        return valueReader.getValue(key, default)
    }

    override fun getStringSet(key: String, default: MutableSet<String>?): MutableSet<String>? {
        return valueReader.getValue(key, default)
    }

    override fun getInt(key: String, default: Int): Int {
        return valueReader.getValue(key, default)
    }

    override fun getLong(key: String, default: Long): Long {
        return valueReader.getValue(key, default)
    }

    override fun getFloat(key: String, default: Float): Float {
        return valueReader.getValue(key, default)
    }

    override fun getBoolean(key: String, default: Boolean): Boolean {
        return valueReader.getValue(key, default)
    }

    override fun contains(key: String): Boolean {
        return valueReader.contains(key)
    }

    override fun edit(): SharedPreferences.Editor {
        // A fresh ContentValues per call keeps separate editors' puts apart until each is
        // committed or applied.
        return ContentValuesEditor(ContentValues(), editorHelper)
    }

    // Change listeners are not supported; registration is ignored
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    }

    /**
     * Does nothing, like the ignored registration.
     */
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    }
}
