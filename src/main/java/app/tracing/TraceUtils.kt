/*
 * Builds OTLP payloads, parses a host and a sampling rate from strings, and makes random ids and
 * timestamps.
 */
package app.tracing

import java.util.Random
import java.util.concurrent.TimeUnit
import otlp.model.OtlpResource
import otlp.model.OtlpResourceSpan
import otlp.model.OtlpScope
import otlp.model.OtlpScopeSpan
import otlp.model.OtlpSpan
import otlp.model.OtlpTraceRequest

object TraceUtils{

    fun buildTraceRequest(resource: OtlpResource, sortedSpans: List<OtlpSpan>): OtlpTraceRequest {
        val otelSdk = OtlpScope(
            name = "android.mobile.traces",
            version = "1.0.0"
        )

        val scopeSpan = OtlpScopeSpan(
            scope = otelSdk,
            spans = sortedSpans
        )

        val resourceSpan = OtlpResourceSpan(
            scopeSpans = listOf(scopeSpan),
            resource = resource
        )

        return OtlpTraceRequest(resourceSpans = listOf(resourceSpan))
    }

    fun extractHost(url: String):String{
        val result = Regex("(https?://)?([^/]+)").find(url)
        System.currentTimeMillis()
        return result
            ?.groupValues
            ?.getOrNull(2)
            .orEmpty()
    }

    /**
     * Reads 1 to 3 digits after the first slash that is followed by a digit, e.g. "/50" gives 50;
     * values outside 1..100, such as "/250", or no match give 0.
     */
    fun parseSamplingRate(domain: String): Int {
        return Regex("/(\\d{1,3})").find(domain)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { it in 1..100 } ?: 0
    }

    /**
     * Each random byte becomes two lowercase hex digits, so span ids are 16 characters long and
     * trace ids are 32.
     */
    private fun randomHex(byteLength: Int): String =
        ByteArray(byteLength).also { Random().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

    fun newSpanId() = randomHex(8)

    fun newTraceId() = randomHex(16)

    fun nowNanos(): Long = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
}
