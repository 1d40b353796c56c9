/*
 * Records one span's start time, attributes and parent. On end() it builds an OtlpSpan snapshot
 * under the lock, tells TraceManager so it can clear its current-trace reference, and exports
 * outside the lock. The finished flag makes end and discard single-shot and mutually exclusive:
 * whichever runs first wins, and later calls do nothing.
 */
package app.tracing

import app.export.SpanExporter
import otlp.model.AttributeValue
import otlp.model.OtlpAttribute
import otlp.model.OtlpSpan

/**
 * One timed operation. end() (or finishWithSuccess) hands it to the exporter once; discard() (or
 * finishWithFailure) drops it. A span with no exporter records nothing.
 */
class TraceSpan internal constructor(
    private val type: TraceType,
    internal val traceId: String,
    private val parentSpanId: String?,
    private val exporter: SpanExporter?,
    attributes: List<OtlpAttribute> = emptyList()
) {
    /**
     * TraceManager uses this as the parent id for spans started while this span is the current
     * trace.
     */
    val spanId: String = TraceUtils.newSpanId()
    private val startTimeUnixNano = TraceUtils.nowNanos()
    private val attributes = attributes.toMutableList()
    private var finished = false

    fun setStringAttribute(key: TraceAttributeKey, value: String?) {
        if (value != null) put(OtlpAttribute(key.value, AttributeValue.StringValue(value)))
    }

    fun setLongAttribute(key: TraceAttributeKey, value: Long) {
        put(OtlpAttribute(key.value, AttributeValue.LongValue(value)))
    }

    @Synchronized
    private fun put(attribute: OtlpAttribute) {
        // Removing by key first keeps one value per key, so setting URL_FULL twice keeps only the
        // second value.
        attributes.removeAll { it.key == attribute.key }
        attributes.add(attribute)
    }

    fun end() {
        val span = synchronized(this) {
            if (finished) return
            finished = true
            OtlpSpan(type.name, startTimeUnixNano, 1, spanId, traceId, TraceUtils.nowNanos(), parentSpanId, attributes.toList())
        }
        TraceManager.onSpanEnded(this)
        exporter?.export(listOf(span))
    }

    @Synchronized
    fun discard() {
        if (!finished) {
            finished = true
            TraceManager.onSpanEnded(this)
        }
    }

    fun finishWithSuccess() = end()

    fun finishWithFailure() = discard()
}
