/*
 * Walks a structured-content element tree into Android views, and walks a tapped view's parsed
 * actions with the same visitor. Element visits append to `group`, the layout currently being
 * filled. nested switches `group` to an inner layout for a container's children and then restores
 * it, so the views keep the tree's order and nesting under one vertical root. Action visits either
 * hand JSON to the json callback or start an ACTION_VIEW activity. getViewGroup returns the root,
 * which is complete only once the whole tree has been visited.
 */
package app.views

import action.ActionParser
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.events.EventCallback
import app.events.JsonCallback
import basicelements.ButtonElement
import basicelements.ImageElement
import basicelements.MapElement
import basicelements.TextElement
import complexelements.CarouselElement
import complexelements.ContainerElement
import complexelements.QuickRepliesElement
import elements.Element
import message.DatePickerAction
import message.LocationItem
import message.TextItem
import message.UriItem
import org.json.JSONArray
import org.json.JSONObject
import visitor.ItemVisitor

/**
 * Builds the views of a structured-content element tree, and runs the actions of a click on one
 * of them: publish text and a slot list or date picker go to the json callback, a link and a place
 * open in another app.
 */
class ViewBuilderVisitor(
    private val context: Context,
    private val jsonCallback: JsonCallback?,
    private val contentCallback: ContentCallback?,
    private val contentHandler: ContentHandler
) : ItemVisitor {
    /**
     * Vertical, so top-level elements stack one under another.
     */
    private val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * The layout that new views go into; it starts as the root and only nested changes it.
     */
    private var group: ViewGroup = root
    private var eventCallback: EventCallback? = null

    fun setEventCallback(callback: EventCallback) {
        eventCallback = callback
    }

    fun getViewGroup(): ViewGroup = root

    /**
     * The tooltip becomes the accessibility description only when it is non-empty. A click
     * listener is set only when the element has actions, so only those views run anything on a
     * tap.
     */
    private fun add(view: View, element: Element) {
        if (element.tooltip.isNotEmpty()) view.contentDescription = element.tooltip
        if (element.actions != null) view.setOnClickListener { runActions(element.actions, element.metadata) }
        group.addView(view)
    }

    /**
     * Adds layout to the current group, visits the children with inner as the target, then
     * restores the previous group so later siblings land beside this layout, not inside it. layout
     * and inner differ only for the carousel, where a scroll view wraps the row that receives the
     * cards.
     */
    private fun nested(layout: ViewGroup, inner: ViewGroup, children: List<Element>) {
        val outer = group
        outer.addView(layout)
        group = inner
        children.forEach { it.accept(this) }
        group = outer
    }

    private fun row(horizontal: Boolean) = LinearLayout(context).apply {
        orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    }

    fun visit(element: TextElement) = add(TextView(context).apply { text = element.text }, element)

    fun visit(element: ButtonElement) = add(Button(context).apply { text = element.title }, element)

    /**
     * adjustViewBounds keeps the image's aspect ratio when scaled. The picture is fetched by the
     * content callback, so with no callback the ImageView stays empty.
     */
    fun visit(element: ImageElement) = add(ImageView(context).apply {
        adjustViewBounds = true
        contentCallback?.loadImage(this, element.url)
    }, element)

    /**
     * A map shows only its coordinates as text, e.g. "52.5, 13.4"; a tap runs its actions like any
     * other element.
     */
    fun visit(element: MapElement) = add(TextView(context).apply { text = "${element.latitude}, ${element.longitude}" }, element)

    /**
     * The container's horizontal flag picks the row's orientation.
     */
    fun visit(element: ContainerElement) = row(element.horizontal).let { nested(it, it, element.elements) }

    /**
     * Quick replies always sit side by side in one horizontal row.
     */
    fun visit(element: QuickRepliesElement) = row(true).let { nested(it, it, element.replies) }

    /**
     * Asks the container for full width, then places the cards in a horizontal row inside a
     * HorizontalScrollView so they scroll sideways. The scroll view is added to the current group;
     * the row receives the cards.
     */
    fun visit(element: CarouselElement) {
        contentHandler.setPercentWidth(1f)
        val cards = row(true)
        nested(HorizontalScrollView(context).apply { addView(cards) }, cards, element.getItems())
    }

    /**
     * Parses the actions together with the metadata and visits each resulting item with this
     * visitor, so the item visits below carry out the action. A null parse result runs nothing.
     */
    private fun runActions(actions: JSONArray?, metadata: JSONArray?) {
        ActionParser.parse(actions, metadata)?.forEach { it.accept(this) }
    }

    /**
     * Publish text sends an object such as {"text":"Yes","metadata":[...]}; without a json
     * callback nothing happens.
     */
    override fun visit(item: TextItem) {
        jsonCallback?.onMessage(JSONObject().put("text", item.text).put("metadata", item.items))
    }

    override fun visit(item: DatePickerAction) {
        jsonCallback?.onMessage(item.json)
    }

    override fun visit(item: UriItem) = open(Uri.parse(item.uri))

    /**
     * The geo URI carries the point twice, as coordinates and as a query with the label in
     * brackets, e.g. geo:1.5,2.5?q=1.5,2.5(Main%20St). The label is URI-encoded so spaces, & or ?
     * in it do not break the query.
     */
    override fun visit(item: LocationItem) =
        open(Uri.parse("geo:${item.latitude},${item.longitude}?q=${item.latitude},${item.longitude}(${Uri.encode(item.label)})"))

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the activity. When no
     * installed app handles the URI, only a warning is logged.
     */
    private fun open(uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            logging.Logger.warn("ViewBuilderVisitor", "no app opens $uri")
        }
    }
}
