/*
 * Contract for sending a batch of OTLP spans to some destination.
 */
package app.export

import otlp.model.OtlpSpan

interface SpanExporter {
    fun export(spans: List<OtlpSpan>)
}
