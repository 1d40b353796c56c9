/*
 * Builds structured content and shows it inside a ConstraintLayout supplied by the caller. The
 * JSON is parsed into an element tree, and a ViewBuilderVisitor walks that tree to produce one
 * view group. The group is added to the container, which then gets an accessibility description.
 * setContainer must be called before load, because load throws without a container;
 * setPercentWidth later resizes that same container. Errors during parsing and building inside
 * load are logged rather than thrown.
 */
package app.structuredcontent

import android.content.Context
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.views.ContentCallback
import app.views.ContentHandler
import app.views.ViewBuilderVisitor
import action.ElementParser
import app.events.EventCallback
import app.events.JsonCallback
import logging.Logger
import app.logging.LogSink
import org.json.JSONObject
import elements.Element
import complexelements.CarouselElement

internal class StructuredContentHandler(
    private val context: Context,
    private val jsonCallback: JsonCallback?,
    private val eventCallback: EventCallback?,
    private val viewCallback: ContentCallback?
) : ContentHandler  {
    /**
     * Holds the last parsed tree and is replaced on each load.
     */
    private var structuredContent: Element? = null
    private var container : ConstraintLayout? = null

    /**
     * A carousel with at least one item gets the plural string with its count; for three items
     * that is lp_sc_plural_elements with 3. An empty carousel and every other element get the
     * single-element string with the view group's description, or "" when it has none.
     */
    private fun describeContent(structuredContent: Element, viewGroup: ViewGroup): String {
        return if (structuredContent is CarouselElement) {
            val count = structuredContent.getItems().size
            if(count < 1) {
                context.getString(R.string.lp_sc_single_element, viewGroup.contentDescription ?: "")
            } else {
                context.getString(R.string.lp_sc_plural_elements, count)
            }
        } else {
            context.getString(R.string.lp_sc_single_element, viewGroup.contentDescription ?: "")
        }
    }

    /**
     * Sets the container's width as a fraction of its constraint space, for example 0.8 for 80%,
     * then requests a new layout pass.
     */
    override fun setPercentWidth(percentWidth: Float) {
        Logger.instance.info(TAG, "Setting up percent width of structured content container")
        (container?.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth = percentWidth
        container?.requestLayout()
    }

    fun validate(content: JSONObject?): Boolean {
        return ElementParser.isEmptyContainer(content)
    }

    fun load(content: JSONObject?) {
        // Thrown before the try block, so it reaches the caller instead of being logged.
        if (container == null) {
            throw IllegalArgumentException("Cannot load Structured Content data. Missing layout container")
        }
        try {
            structuredContent = ElementParser.parseElement(content)
            val viewBuilderVisitor = ViewBuilderVisitor(context, jsonCallback, viewCallback, this)
            eventCallback?.let { viewBuilderVisitor.setEventCallback(it) }

            // A null parse result skips the visit, but the visitor's view group is still added and
            // onLoaded still fires.
            structuredContent?.accept(viewBuilderVisitor)

            container?.addView(viewBuilderVisitor.getViewGroup())
            // Fires before the container's description is set.
            viewCallback?.onLoaded()

            // A described summary is only used when no event callback is set
            val structuredContentDescription = structuredContent
                ?.takeUnless { eventCallback != null }
                ?.let { describeContent(it, viewBuilderVisitor.getViewGroup()) }
                ?: viewBuilderVisitor.getViewGroup().contentDescription

            container?.contentDescription = structuredContentDescription
        } catch (ex: Exception) {
            Logger.instance.error(TAG, "Failed to load structured content: $ex")
        }
    }

    fun setContainer(container: ConstraintLayout?) {
        this.container = container
    }

    /**
     * Registers the sink on Logger.instance, where this handler's info and error messages are
     * sent.
     */
    fun logStructuredContent(structuredContentLog : LogSink) {
        Logger.instance.addSink(structuredContentLog)
    }

    companion object {
        private const val TAG = "StructuredContentHandler"
    }
}
