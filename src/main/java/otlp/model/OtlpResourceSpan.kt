/*
 * Groups scope spans under the single resource that produced them.
 */
package otlp.model

data class OtlpResourceSpan(val scopeSpans: List<OtlpScopeSpan>, val resource: OtlpResource)
