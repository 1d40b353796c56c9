/*
 * Parses composite chat elements from JSON into lists of child elements and lets a
 * ViewBuilderVisitor build views for them, with each class calling the visitor overload for its
 * own type.
 */
package complexelements

import action.ElementParser
import app.views.ViewBuilderVisitor
import elements.Element
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list; entries that are not objects, or that ElementParser turns into
 * null, are dropped.
 */
private fun JSONArray?.parseElements(): List<Element> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { ElementParser.parseElement(optJSONObject(it)) }

/** A vertical or horizontal group of elements. */
class ContainerElement(json: JSONObject) : Element(json) {
    /**
     * Any type value other than "horizontal" gives false.
     */
    val horizontal = json.getString("type") == "horizontal"
    val elements = json.getJSONArray("elements").parseElements()
    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}

/** Cards shown side by side. */
class CarouselElement(json: JSONObject) : Element(json) {
    private val items = json.getJSONArray("elements").parseElements()
    fun getItems(): List<Element> = items
    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}

/** Answers offered as buttons. */
class QuickRepliesElement(json: JSONObject) : Element(json) {
    val replies = json.getJSONArray("replies").parseElements()
    override fun accept(visitor: ViewBuilderVisitor) = visitor.visit(this)
}
