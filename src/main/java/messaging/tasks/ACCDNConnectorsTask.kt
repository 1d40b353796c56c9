/*
 * Picks the brand's auth connector and stores its id in the shared MonitoringParamsCache, then
 * runs the next ParamsSender with the params unchanged. The connectors domain must already be set
 * in the cache, or the callback gets ACCDN_ERROR and no request is made. A missing domain, a
 * failed request or an unreadable answer each end the chain at the callback, and next does not
 * run.
 */
package messaging.tasks

import app.chat.ParamsSender
import app.monitoring.params.MonitoringParamsCache
import app.request2.AccdnConnectorsRequest
import auth.AuthParams
import callbacks.ErrorType
import callbacks.ResultCallback
import core.Callback2
import org.json.JSONArray

/**
 * Finds the brand's auth connector: the one whose issuer matches the auth params, else the first.
 * Its id is kept in the cache for the sign-in.
 */
internal class ACCDNConnectorsTask(
    private val brandId: String,
    private val authParams: AuthParams,
    private val paramsCache: MonitoringParamsCache,
    private val callback: ResultCallback,
    private val next: ParamsSender,
) : ParamsSender {
    override fun execute(params: Map<String, Any>) {
        val domain = paramsCache.acCdnDomain
            ?: return callback.onError(ErrorType.ACCDN_ERROR, Exception("No connectors domain for $brandId"))
        AccdnConnectorsRequest(domain, brandId, emptyList(), object : Callback2<String, Exception> {
            override fun onSuccess(value: String) {
                try {
                    val connectors = JSONArray(value)
                    val all = (0 until connectors.length()).map { connectors.getJSONObject(it) }
                    val issuer = authParams.issuerDisplayName
                    // The issuer match ignores case. With no issuer in the auth params, or no
                    // connector whose configuration.issuerDisplayName matches, the first connector
                    // is taken. An empty array leaves connectorId null, and next still runs.
                    val connector = all.firstOrNull {
                        issuer != null && issuer.equals(it.optJSONObject("configuration")?.optString("issuerDisplayName"), true)
                    } ?: all.firstOrNull()
                    paramsCache.connectorId = connector?.optString("id")
                    next.execute(params)
                } catch (e: Exception) {
                    callback.onError(ErrorType.ACCDN_ERROR, e)
                }
            }

            override fun onError(error: Exception) = callback.onError(ErrorType.ACCDN_ERROR, error)
        }).execute()
    }
}
