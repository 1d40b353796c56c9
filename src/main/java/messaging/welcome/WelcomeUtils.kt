/*
 * Builds preferences backed by the content resolver and turns JSON action arrays into ActionItem
 * lists.
 */
package messaging.welcome

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.prefs.ContentValuesPreferences
import model.ActionItem
import model.ActionOptions
import org.json.JSONArray
import org.json.JSONObject
import soltarex.ResolverReader
import soltarex.ResolverWriter
import soltarex.buildUri

/**
 * builds the welcome actions preferences
 */
internal fun Context.getPreferences() : SharedPreferences {
    // The writer and reader share this key-and-type to URI mapping.
    val build: (key: String, type: String) -> Uri =
        { key: String, type: String ->
            buildUri(
                key,
                type
            )
        }

    return ContentValuesPreferences(
        ResolverWriter(contentResolver, build),
        ResolverReader(contentResolver, build)
    )
}

private fun buildAction(obj: JSONObject) : ActionItem {
    // A missing metadata array becomes an empty one, and a missing style gives null options.
    val metadata = obj.optJSONArray("action.metadata") ?: JSONArray()
    val style = obj.optJSONObject("action.style")

   return ActionItem(
        obj.optString("action.text"),
        obj.optString("action.value"),
        metadata,
        style?.let { ActionOptions.fromJson(it) }
    )
}

/**
 * Every element must be a JSON object, because getJSONObject throws JSONException otherwise, which
 * fails the whole list.
 */
internal fun JSONArray.parseActions(): List<ActionItem> = (0 until length())
    .asSequence()
    .map { getJSONObject(it) }
    .map { buildAction(it) }
    .toList()
