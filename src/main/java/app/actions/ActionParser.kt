/*
 * Converts JSON objects into ActionItem values, either singly or across a whole array, keeping
 * array order.
 */
package app.actions

import model.ActionItem
import model.parseOptions
import org.json.JSONArray
import org.json.JSONObject

fun parseAction(jsonObject: JSONObject): ActionItem {
    return buildAction(jsonObject)
}

fun JSONArray.parseActions(): List<ActionItem> {
    val actions = mutableListOf<ActionItem>()

    for (i in 0 until length()) {
        val jsonObject = getJSONObject(i)
        val action = parseAction(jsonObject)
        actions.add(action)
    }

    return actions
}


/**
 * The keys "action.value" and "action.metadata" are read as flat keys that contain a dot; when
 * absent, value becomes an empty string and metadata an empty array.
 */
private fun buildAction(jsonObject: JSONObject): ActionItem {
    return ActionItem(
        text = jsonObject.optString("text"),
        value = jsonObject.optString("action.value"),
        metadata = jsonObject.optJSONArray("action.metadata") ?: JSONArray(),
        options = parseOptions(jsonObject)
    )
}
