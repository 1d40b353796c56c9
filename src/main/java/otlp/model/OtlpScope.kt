/*
 * Gives the name and version of the instrumentation scope that emitted a set of spans.
 */
package otlp.model

data class OtlpScope(val name: String, val version: String)
