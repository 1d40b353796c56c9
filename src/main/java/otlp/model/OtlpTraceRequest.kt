/*
 * The root of the trace export model, nesting resources, then scopes, then spans.
 */
package otlp.model

data class OtlpTraceRequest(val resourceSpans: List<OtlpResourceSpan>)
