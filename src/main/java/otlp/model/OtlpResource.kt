/*
 * A list of attributes that describes the entity that produced the spans.
 */
package otlp.model

data class OtlpResource(val attributes: List<OtlpAttribute>)
