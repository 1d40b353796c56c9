/*
 * Posts the identities, the SDE entry points and the SDEs to the monitoring domain's engagement
 * endpoint. It passes the parsed engagements, with the session and visitor ids, to the callback's
 * onSuccess, and it has no next step. The params cache comes from MonitoringFacade, not from the
 * constructor, so the task fails with NOT_INITIALIZED until monitoring has one. A "token" that an
 * earlier step put in params becomes the bearer header. The visitor and session ids in the answer
 * overwrite the cached ones, and they are sent back on later calls unless forceRefresh is set.
 */
package messaging.tasks

import android.content.Context
import app.chat.ParamsSender
import app.http2.HttpHandler
import app.identity.MonitoringIdentity
import app.monitoring.MonitoringFacade
import app.tracing.TraceType
import auth.AuthResult
import body.JsonObjectBody
import callbacks.ErrorType
import callbacks.ResultCallback
import core.Callback2
import engagement.EngagementItem
import http.PostRequest
import org.json.JSONArray
import org.json.JSONObject
import sde.SdeData
import welcome.WelcomeMessageFetcher

/**
 * Asks the brand's monitoring service for an engagement for the given identities and attributes.
 * The visitor and session it answers are kept for the next request, unless a refresh is forced.
 */
internal class GetEngagementTask(
    private val context: Context,
    private val identities: List<MonitoringIdentity>?,
    private val sdeData: SdeData?,
    private val callback: ResultCallback,
    private val forceRefresh: Boolean,
) : ParamsSender {
    override fun execute(params: Map<String, Any>) {
        val cache = MonitoringFacade.monitoring.paramsCache
            ?: return callback.onError(ErrorType.NOT_INITIALIZED, null)
        val domain = cache.smtDomain
            ?: return callback.onError(ErrorType.REQUEST_ERROR, Exception("No monitoring domain for ${cache.brandId}"))
        // Only a non-empty list replaces the cached identities, and a copy of it is stored. A null
        // or empty list keeps the earlier ones, while the body then sends an empty identities
        // array.
        identities?.takeIf { it.isNotEmpty() }?.let { cache.monitoringIdentities = ArrayList(it) }
        val body = JSONObject()
            .put("identities", JSONArray(identities.orEmpty().map { JSONObject().put("key", it.key).put("value", it.value) }))
            .putOpt("entryPoints", sdeData?.entryPoints)
            .putOpt("sdes", sdeData?.sdes)
            .putOpt("appInstallId", cache.appInstallId)
        // With forceRefresh the stored ids are left out of the body. Without it, putOpt still
        // skips them while they are null.
        if (!forceRefresh) body.putOpt("visitorId", cache.visitorId).putOpt("sessionId", cache.sessionId)
        val request = PostRequest("https://$domain/api/account/${cache.brandId}/engagement", TraceType.HTTP_REQUEST)
        (params["token"] as? String)?.let { request.addHeader("Authorization", "Bearer $it") }
        request.setResult(JsonObjectBody(body))
        request.setListener(object : Callback2<String, Exception> {
            override fun onSuccess(value: String) {
                try {
                    val json = JSONObject(value)
                    // If the answer lacks the field, the cached id is kept.
                    cache.visitorId = json.optString("visitorId", cache.visitorId)
                    cache.sessionId = json.optString("sessionId", cache.sessionId)
                    val list = json.optJSONArray("engagements") ?: JSONArray()
                    // getString throws for an engagement without a campaignId or an engagementId,
                    // which fails the whole answer with REQUEST_ERROR. A missing contextId does
                    // not.
                    val engagements = (0 until list.length()).map { list.getJSONObject(it) }.map {
                        EngagementItem(it.getString("campaignId"), it.getString("engagementId"), it.optString("contextId"))
                    }
                    // The engagement's window holds the brand's welcome message.
                    list.optJSONObject(0)?.optString("windowId")?.takeIf { it.isNotEmpty() }?.let { WelcomeMessageFetcher(it).fetch() }
                    callback.onSuccess(AuthResult(engagements, cache.sessionId, cache.visitorId))
                } catch (e: Exception) {
                    callback.onError(ErrorType.REQUEST_ERROR, e)
                }
            }

            override fun onError(error: Exception) = callback.onError(ErrorType.REQUEST_ERROR, error)
        })
        HttpHandler.send(request)
    }
}
