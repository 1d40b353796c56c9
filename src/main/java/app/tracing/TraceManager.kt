package app.tracing

import app.consumer.PreferenceStore
import app.export.OtlpHttpExporter
import app.export.SpanExporter
import logging.Logger
import otlp.model.AttributeValue
import otlp.model.OtlpAttribute
import otlp.model.OtlpResource
import java.util.Random

/**
 * Starts trace spans and sends the finished ones to the trace endpoint. The endpoint comes from
 * the account's "otelDomainConsumerSdk" setting, "host/rate": rate is the sampled percentage of
 * traces (1-100); with no endpoint or no rate nothing is sent. startTrace opens a trace whose
 * later spans become children until it ends.
 */
object TraceManager {
    private const val TAG = "TraceManager"
    private const val OTEL_DOMAIN_KEY = "otelDomainConsumerSdk"

    @JvmField
    val instance: TraceManager = this

    private val random = Random()
    @Volatile private var accountId: String? = null
    @Volatile private var exporter: SpanExporter? = null
    @Volatile private var samplingRate = 0
    @Volatile private var currentTrace: TraceSpan? = null

    @JvmStatic
    fun initialize(accountId: String?) {
        this.accountId = accountId
        val domain = if (accountId == null) null
        else PreferenceStore.getInstance().getString(OTEL_DOMAIN_KEY, accountId, null)
        resetEndpoint(domain)
    }

    /** Points the export at the domain ("host/rate"); null or unusable turns the export off. */
    fun resetEndpoint(domain: String?) {
        val host = if (domain == null) "" else TraceUtils.extractHost(domain)
        samplingRate = if (domain == null) 0 else TraceUtils.parseSamplingRate(domain)
        exporter = if (host.isEmpty() || samplingRate == 0) null else OtlpHttpExporter(
            "https://$host/v1/traces",
            OtlpResource(listOf(OtlpAttribute(TraceAttributeKey.LP_ACCOUNT_ID.value, AttributeValue.StringValue(accountId.orEmpty()))))
        )
        Logger.instance.debug(TAG, "trace export " + if (exporter == null) "off" else "to $host at $samplingRate%")
    }

    private fun sampledExporter(type: TraceType): SpanExporter? {
        val current = exporter ?: return null
        if (type == TraceType.NOT_TRACKING) return null
        return if (random.nextInt(100) < samplingRate) current else null
    }

    /** Opens a new trace; its spans stay children of it until it ends. Never null. */
    fun startTrace(type: TraceType): TraceSpan {
        val span = TraceSpan(type, TraceUtils.newTraceId(), null, sampledExporter(type))
        currentTrace = span
        return span
    }

    /** Null when the span is not recorded (export off, not sampled, or NOT_TRACKING). */
    fun startSpan(type: TraceType): TraceSpan? = startSpanWithAttributes(type, emptyList())

    fun startSpanWithAttributes(type: TraceType, attributes: List<OtlpAttribute>): TraceSpan? {
        val parent = currentTrace
        val spanExporter = sampledExporter(type) ?: return null
        return TraceSpan(type, parent?.traceId ?: TraceUtils.newTraceId(), parent?.spanId, spanExporter, attributes)
    }

    /** Ends the open trace: the work of the call that opened it (showConversation, reconnect) is done. */
    fun endTrace() {
        currentTrace?.end()
    }

    internal fun onSpanEnded(span: TraceSpan) {
        if (currentTrace === span) currentTrace = null
    }
}
