/*
 * Sends trace spans to a collector: export wraps them in a trace request, serializes it with Gson,
 * logs the body, builds a POST with a JSON body and headers, and hands it to HttpHandler. Each
 * export call issues one request, and its outcome is only logged, not returned to the caller.
 */
package app.export

import app.http2.HttpHandler
import app.tracing.TraceType
import app.tracing.TraceUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import core.Callback2
import http.PostRequest
import logging.Logger
import otlp.model.OtlpResource
import otlp.model.OtlpSpan

/** Exports OTLP trace spans as JSON to a single endpoint URL. */
class OtlpHttpExporter(
    private var endpoint: String,
    private var resource: OtlpResource
) : SpanExporter {

    companion object;

    override fun export(spans: List<OtlpSpan>) {
        val request = TraceUtils.buildTraceRequest(resource, spans)

        val body = Gson()
            .toJsonTree(request)
            .asJsonObject

        body?.let {
            Logger.instance.info("OtlpHttpExporter", "Otel export body: $it")
            sendPostRequest(buildRequestOTEL(it))
        }
    }

    private fun buildRequestOTEL(body: JsonObject): PostRequest {

        val request = PostRequest(endpoint, TraceType.NOT_TRACKING)
        request.result = JsonRequestBody(body)
        addHeadersOTEL(request)
        // The listener only logs the outcome, so a failed export is visible solely in the log.
        request.setListener(object : Callback2<String?, Exception> {
            override fun onError(exception: Exception?) {
                Logger.instance.info("OtlpHttpExporter", "onError")
            }

            override fun onSuccess(s: String?) {
                Logger.instance.info("OtlpHttpExporter", "onSuccess")
            }
        })

        return request
    }

    private fun addHeadersOTEL(request: PostRequest) {
        request.addHeader("Content-type", "application/json")
        request.addHeader("Accept", "application/json")
    }

    private fun sendPostRequest(request: PostRequest) {
        Logger.instance.info(
            "OtlpHttpExporter",
            "Otel sendPostRequest: url : ${request.url}"
        )
        // The timeout is set before HttpHandler.send so that it applies to this request.
        request.timeout = 30000
        HttpHandler.send(request)
    }
}
