package app.chat

import android.content.Context
import sde.SdeData
import app.monitoring.params.MonitoringParamsCache
import callbacks.ResultCallback
import auth.AuthParams
import app.identity.MonitoringIdentity

/**
 * Manages the connect operation; it delegates the heavy work to the utility classes. It decides which task chain
 * it should create and run based on the type of connection - authenticated vs. guest.
 */
internal class ChatConnector(
    private val brandId: String,
    private val context: Context,
    private val paramsCache: MonitoringParamsCache
) {

    private var factory: ChatRequestFactory
    init {
        factory = ChatRequestFactory(brandId, context, paramsCache)
    }

    fun connect(
        lpAuthenticationParams: AuthParams?,
        identities: List<MonitoringIdentity>?,
        sdeData: SdeData?,
        callback: ResultCallback,
        forceRefresh: Boolean
    ) {
        // Non-null auth params select the authenticated chain. Null selects the guest chain, which
        // has no sign-in step.
        val connect: ParamsSender = if (lpAuthenticationParams != null) {
            factory.createAuthenticated(lpAuthenticationParams, identities, sdeData, callback, forceRefresh)
        } else {
            factory.createGuest(identities, sdeData, callback, forceRefresh)
        }
        // Only the head of the chain is started here, with an empty params map. Later tasks are
        // reached through the chain.
        connect.execute()
    }
}
