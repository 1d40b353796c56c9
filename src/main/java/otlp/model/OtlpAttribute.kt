/*
 * Pairs a key with a typed value, for use on resources and spans.
 */
package otlp.model

data class OtlpAttribute(val key: String, val value: AttributeValue)
