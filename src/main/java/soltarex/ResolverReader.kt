/*
 * Reads preference values through a ContentResolver. It queries a URI made by uriGenerator from
 * the key and a type segment, then converts the cursor to the type of the given default. contains
 * asks with the "type" segment. getAll always returns an empty map.
 */
package soltarex

import android.content.ContentResolver
import android.net.Uri
import app.prefs.ValueReader
import data.ext.getBooleanOrDefault
import data.ext.getFloatOrDefault
import data.ext.getIntOrDefault
import data.ext.getLongOrDefault
import data.ext.getStringOrDefault
import diagnostics.throwUnsupportedType
import org.json.JSONArray

internal class ResolverReader(
    private val resolver: ContentResolver,
    private val uriGenerator: (key: String, type: String) -> Uri
) : ValueReader {

    override fun contains(key: String): Boolean {
        resolver.query(uriGenerator(key, "type"), null, null, null, null)
            ?.use { cursor ->
                return cursor.moveToFirst() && cursor.count > 0
            }
        return false
    }

    override fun <T> getValue(key: String, defaultValue: T): T {
        // The default picks the type segment, so Int 5 queries key/integer. A null default queries
        // "type", but no branch below matches null.
        val cursor = resolver.query(uriGenerator(key, defaultValue?.let { typeName(it) } ?: "type"), null, null, null, null)
            ?: return defaultValue
        @Suppress("UNCHECKED_CAST")
        return cursor.use {
            when (defaultValue) {
                is Int -> cursor.getIntOrDefault(defaultValue = 0)
                is Long -> cursor.getLongOrDefault(defaultValue = 0L)
                is Boolean -> cursor.getBooleanOrDefault(defaultValue = false)
                is Float -> cursor.getFloatOrDefault(defaultValue = 0f)
                is String -> cursor.getStringOrDefault(defaultValue = "")
                is Set<*> -> runCatching { JSONArray(cursor.getStringOrDefault(defaultValue = "[]")) }
                    .getOrDefault(JSONArray())
                    .let { array -> (0 until array.length()).map { array[it] }.map { it.toString() }.toSet() }
                else -> throwUnsupportedType(defaultValue)
            }.takeIf { it != null }
        } as? T ?: defaultValue
    }

    override fun getAll(): MutableMap<String, *> {
        return mutableMapOf<String, Any?>()
    }
}
