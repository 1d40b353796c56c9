package model

import org.json.JSONArray
import org.json.JSONObject

/** A button of a welcome message: its text, the value it sends, its metadata and style. */
class ActionItem(val text: String, val value: String, val metadata: JSONArray, val options: ActionOptions?)

/** The style of an action button, as the configuration gives it. */
class ActionOptions private constructor(val style: JSONObject) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): ActionOptions = ActionOptions(json)
    }
}

/** The "action.style" of an action object, or null. */
fun parseOptions(json: JSONObject): ActionOptions? = json.optJSONObject("action.style")?.let { ActionOptions.fromJson(it) }
