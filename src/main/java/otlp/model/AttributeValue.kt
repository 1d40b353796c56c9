/*
 * A closed set of attribute value kinds: a string or a 64-bit integer.
 */
package otlp.model

sealed class AttributeValue {
    data class StringValue(val stringValue: String) : AttributeValue()
    data class LongValue(val intValue: Long) : AttributeValue()
}
