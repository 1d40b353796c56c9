package soltarex

import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.MatrixCursor
import android.net.Uri
import diagnostics.throwUnsupported
import diagnostics.throwUnsupportedType

internal fun Context.buildUri(key: String, type: String): Uri {
    return baseUri.buildUpon().appendPath(key).appendPath(type).build()
}

private val Context.baseUri get() = Uri.parse("content://$authority")

/**
 * A missing key yields -1, -1L, -1f, false or an empty string. The "type" case puts the whole
 * preference map in the single cell, and an unknown type throws.
 */
internal fun SharedPreferences.toCursor(key: String, type: String): MatrixCursor {
    return MatrixCursor(arrayOf(key)).apply {
        when (type) {
            "integer" -> addRow(arrayOf(getInt(key, -1)))
            "long" -> addRow(arrayOf(getLong(key, -1L)))
            "boolean" -> addRow(arrayOf(getBoolean(key, false)))
            "float" -> addRow(arrayOf(getFloat(key, -1f)))
            "type" -> addRow(arrayOf(all))
            "string" -> addRow(arrayOf(getString(key, "") ?: ""))
            else -> throwUnsupported("Unsupported type: $type")
        }
    }
}

internal val Context.mimeType get() = "vnd.android.cursor.item/vnd.$authority.item"

private val Context.authority get() = "com.evdedex.wm.$packageName"

internal fun Context.createUriMatcher(): UriMatcher {
    return UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(authority, "*/*", 65536)
    }
}

internal fun <T> typeName(value: T): String {
    return when (value) {
        is String -> "string"
        is Int -> "integer"
        is Long -> "long"
        is Boolean -> "boolean"
        is Float -> "float"
        // A string set is written as its JSON array string (ContentValuesEditor.putStringSet).
        is Set<*> -> "string"
        else -> throwUnsupportedType(value)
    }
}
