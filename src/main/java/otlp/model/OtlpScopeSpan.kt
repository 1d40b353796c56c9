/*
 * Groups spans under the instrumentation scope that emitted them.
 */
package otlp.model

data class OtlpScopeSpan(val scope: OtlpScope, val spans: List<OtlpSpan>)
