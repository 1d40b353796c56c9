/*
 * A single process-wide entry point that forwards init, logout, engagement fetches and readiness
 * checks to one MonitoringManager, returning its results unchanged.
 */
package app.monitoring

import app.model.MonitoringInitParams
import sde.SdeData
import android.content.Context
import callbacks.ResultCallback
import auth.AuthParams
import app.identity.MonitoringIdentity

object MonitoringFacade {
    /**
     * MonitoringParamsCache reads this instance's context while it is being built, so the manager
     * must set context before it creates the cache.
     */
    val monitoring = MonitoringManager()

    fun init(initMonitoringParams: MonitoringInitParams): Boolean {
        return monitoring.init(initMonitoringParams)
    }

    fun logout(): Boolean {
        return monitoring.logout()
    }

    fun fetchEngagement(context: Context, params: List<MonitoringIdentity>?, sdeData: SdeData?, authParams: AuthParams?, callback: ResultCallback, resend: Boolean) {
        monitoring.getEngagement(context, params, sdeData, authParams, callback, resend)
    }

    fun isReady(): Boolean {
        return monitoring.isReady()
    }
}
