/*
 * Posts the auth params and the chosen connector id to the IDP domain's authenticate endpoint. On
 * success it runs next with the params plus the answer's token under "token", the key
 * GetEngagementTask reads for its bearer header. A missing IDP domain, a failed request or an
 * answer without a token reports IDP_ERROR and stops the chain.
 */
package messaging.tasks

import android.content.Context
import app.chat.ParamsSender
import app.http2.HttpHandler
import app.monitoring.params.MonitoringParamsCache
import app.tracing.TraceType
import auth.AuthParams
import body.JsonObjectBody
import callbacks.ErrorType
import callbacks.ResultCallback
import core.Callback2
import http.PostRequest
import org.json.JSONObject

/** Signs the consumer in with the brand's IDP and hands the consumer's token on to the next step. */
internal class IdpTask(
    private val brandId: String,
    private val context: Context,
    private val authParams: AuthParams,
    private val paramsCache: MonitoringParamsCache,
    private val callback: ResultCallback,
    private val next: ParamsSender,
) : ParamsSender {
    override fun execute(params: Map<String, Any>) {
        val domain = paramsCache.idpDomain
            ?: return callback.onError(ErrorType.IDP_ERROR, Exception("No IDP domain for $brandId"))
        // putOpt skips null values, so only the auth fields that are set are sent. connectorId is
        // null when no connector was found.
        val body = JSONObject()
            .putOpt("jwt", authParams.authToken)
            .putOpt("authCode", authParams.authKey)
            .putOpt("userId", authParams.userId)
            .putOpt("connectorId", paramsCache.connectorId)
        val request = PostRequest("https://$domain/api/account/$brandId/authenticate", TraceType.HTTP_REQUEST)
        request.setResult(JsonObjectBody(body))
        request.setListener(object : Callback2<String, Exception> {
            override fun onSuccess(value: String) {
                try {
                    val token = JSONObject(value).getString("token")
                    // params + pair builds a new map and leaves the caller's params as they were.
                    // Any earlier "token" entry is replaced.
                    next.execute(params + ("token" to token))
                } catch (e: Exception) {
                    callback.onError(ErrorType.IDP_ERROR, e)
                }
            }

            override fun onError(error: Exception) = callback.onError(ErrorType.IDP_ERROR, error)
        })
        HttpHandler.send(request)
    }
}
