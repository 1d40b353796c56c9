package elements

import app.views.ViewBuilderVisitor
import org.json.JSONArray
import org.json.JSONObject

/** A structured-content element: its tooltip and the actions of a click on it. */
abstract class Element(json: JSONObject) {
    val tooltip: String = json.optString("tooltip")
    val actions: JSONArray? = json.optJSONObject("click")?.optJSONArray("actions")
    val metadata: JSONArray? = json.optJSONObject("click")?.optJSONArray("metadata")

    abstract fun accept(visitor: ViewBuilderVisitor)
}
