/*
 * Fetches the brand's domain map from the CSDS domain, with the optional pinning keys, and stores
 * it in the shared cache before calling next with the same params. A failed request reports
 * CSDS_ERROR to the callback and stops the chain there, so next never runs.
 */
package messaging.tasks

import app.chat.ParamsSender
import app.monitoring.params.MonitoringParamsCache
import app.request2.CsdsDomainsRequest
import callbacks.ErrorType
import callbacks.ResultCallback
import core.Callback2

/** Looks up the brand's service domains, keeps them in the cache and hands on to the next step. */
internal class CSDSTask(
    private val brandId: String,
    private val csdsDomain: String,
    private val paramsCache: MonitoringParamsCache,
    private val pinningKeys: List<String>?,
    private val callback: ResultCallback,
    private val next: ParamsSender,
) : ParamsSender {
    override fun execute(params: Map<String, Any>) {
        CsdsDomainsRequest(csdsDomain, brandId, pinningKeys, object : Callback2<HashMap<String, String>, Exception> {
            override fun onSuccess(value: HashMap<String, String>) {
                paramsCache.updateCsdsDomains(value)
                next.execute(params)
            }

            override fun onError(error: Exception) = callback.onError(ErrorType.CSDS_ERROR, error)
        }).execute()
    }
}
