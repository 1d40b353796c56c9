/*
 * A single span with start and end times in Unix nanoseconds; the end time and the parent id may
 * be null.
 */
package otlp.model

data class OtlpSpan(
    val name: String,
    val startTimeUnixNano: Long,
    val kind: Int,
    val spanId: String,
    val traceId: String,
    val endTimeUnixNano: Long?,
    val parentSpanId: String?,
    val attributes: List<OtlpAttribute>
)
