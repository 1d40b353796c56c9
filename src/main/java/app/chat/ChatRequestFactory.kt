/*
 * Builds the connect task chains. Each task is constructed with the previously built task as its
 * last argument, so a chain is assembled back to front and its first task is returned as the
 * ParamsSender to execute. Both chains start with a CSDS task and end with a GetEngagementTask.
 */
package app.chat

import android.content.Context
import sde.SdeData
import app.domain.DomainBuilder
import app.monitoring.params.MonitoringParamsCache
import callbacks.ResultCallback
import auth.AuthParams
import messaging.tasks.ACCDNConnectorsTask
import messaging.tasks.CSDSTask
import messaging.tasks.GetEngagementTask
import messaging.tasks.IdpTask
import app.identity.MonitoringIdentity

/**
 * Parametrizes the connect tasks and creates them.
 */
internal class ChatRequestFactory(
    private val brandId: String,
    private val context: Context,
    private val paramsCache: MonitoringParamsCache
) {

    fun createAuthenticated(
        lpAuthenticationParams: AuthParams,
        identities: List<MonitoringIdentity>?,
        sdeData: SdeData?,
        callback: ResultCallback,
        forceRefresh: Boolean
    ): ParamsSender {
        // Built first because it is the tail of the authenticated chain, and it must exist before
        // IdpTask can be handed it.
        val getEngagementTask =
            GetEngagementTask(context, identities, sdeData, callback, forceRefresh)
        val signIn =
            IdpTask(
                brandId,
                context,
                lpAuthenticationParams,
                paramsCache,
                callback,
                getEngagementTask
            )
        // Takes the sign-in task as its successor, which places it between the CSDS and IdP steps.
        val acCdnTask =
            ACCDNConnectorsTask(brandId, lpAuthenticationParams, paramsCache, callback, signIn)
        val csdsTask =
            CSDSTask(
                brandId,
                DomainBuilder.getCsdsDomain(context, brandId),
                paramsCache,
                null,
                callback,
                acCdnTask
            )
        // The returned head links CSDS to AC CDN connectors, then to IdP, then to engagement.
        return csdsTask
    }

    fun createGuest(
        identities: List<MonitoringIdentity>?,
        sdeData: SdeData?,
        callback: ResultCallback,
        forceRefresh: Boolean
    ): ParamsSender {
        // The guest chain has no connectors or IdP steps, so the CSDS task links directly to the
        // engagement task.
        val getEngamentTask =
            GetEngagementTask(context, identities, sdeData, callback, forceRefresh)
        return CSDSTask(
            brandId,
            DomainBuilder.getCsdsDomain(context, brandId),
            paramsCache,
            null,
            callback,
            getEngamentTask
        )
    }
}
