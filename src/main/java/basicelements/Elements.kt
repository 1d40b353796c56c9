/*
 * Leaf elements of structured content. Each reads its fields from the element JSON and dispatches
 * to the view builder's matching visit. getString and getDouble throw JSONException when a field
 * is missing, so a malformed element fails when it is constructed.
 */
package basicelements

import app.views.ViewBuilderVisitor
import elements.Element
import org.json.JSONObject

class TextElement(json: JSONObject) : Element(json) {
    val text: String = json.getString("text")
    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}

class ButtonElement(json: JSONObject) : Element(json) {
    val title: String = json.getString("title")
    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}

class ImageElement(json: JSONObject) : Element(json) {
    val url: String = json.getString("url")
    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}

class MapElement(json: JSONObject) : Element(json) {
    /**
     * Coordinates come from the short keys "la" and "lo".
     */
    val latitude: Double = json.getDouble("la")
    val longitude: Double = json.getDouble("lo")
    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
