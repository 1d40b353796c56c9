/*
 * Public wrapper around the internal StructuredContentHandler. It exposes only container setup,
 * validation, loading and log-sink registration, and keeps setPercentWidth on the handler. Callers
 * must set a container before calling load.
 */
package app.structuredcontent

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import app.views.ContentCallback
import app.events.EventCallback
import app.events.JsonCallback
import app.logging.LogSink
import org.json.JSONObject

class StructuredContentView(
    context: Context,
    jsonCallback: JsonCallback?,
    eventCallback: EventCallback?,
    viewCallback: ContentCallback?
) {
    /**
     * One handler per view, built from the constructor's context and callbacks.
     */
    private val handler = StructuredContentHandler(context, jsonCallback, eventCallback, viewCallback)

    fun validate(content: JSONObject?): Boolean? = handler.validate(content)
    fun load(content: JSONObject?) = handler.load(content)
    fun setContainer(container: ConstraintLayout?) = handler.setContainer(container)
    fun logStructuredContent(structuredContentLog: LogSink) = handler.logStructuredContent(structuredContentLog)
}
