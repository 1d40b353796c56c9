/*
 * Holds the monitoring session state. init checks the brand id, builds the per-brand
 * MonitoringParamsCache, a ParamsEntry and the ChatConnector, and only then marks the manager
 * initialized. getEngagement needs that flag and a live network before it hands the request to the
 * ChatConnector; either failure is reported through the callback instead. logout wipes the cache's
 * stored values and drops the brand and context, so init must run again before getEngagement can
 * proceed. A handler on the main looper lets callers post work to the UI thread.
 */
package app.monitoring

import app.model.MonitoringInitParams
import sde.SdeData
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.chat.ChatConnector
import app.monitoring.params.MonitoringParamsCache
import app.params.ParamsEntry
import callbacks.ErrorType
import callbacks.ResultCallback
import auth.AuthParams
import model.WelcomeMessage
import logging.Logger
import app.identity.MonitoringIdentity
import pinning.NetworkUtils

@Suppress("TooManyFunctions")
open class MonitoringManager {

    var paramsCache: MonitoringParamsCache? = null
        private set
    var isInitialized = false
        private set
    private var engagementFetcher: ParamsEntry? = null
    lateinit var welcomeMessageMap: MutableMap<String, WelcomeMessage?>
    private var engagementEngine: ChatConnector? = null
    private var handler: Handler? = null
    private var brandId : String? = null


    var context: Context? = null
        private set

    open fun getEngagement(
        context: Context,
        params: List<MonitoringIdentity>?,
        sdeData: SdeData?,
        authParams: AuthParams?,
        callback: ResultCallback,
        resend: Boolean
    ) {
        Logger.debug(TAG, "GetEngagement. LPMonitoringIdentity: ${Logger.toLogString(params?.firstOrNull())}, SDE: ${Logger.toLogString(sdeData)}")

        // The checks run in order: an uninitialized manager reports NOT_INITIALIZED even when
        // offline, and NO_NETWORK is reported only after the initialization check passes.
        if (!isInitialized) {
            Logger.warn(TAG, "Not initialized")
            callback.onError(ErrorType.NOT_INITIALIZED, null)
            return
        }

        if (!NetworkUtils.isConnected()) {
            Logger.debug(TAG, "No network. calling callback.onError")
            callback.onError(ErrorType.NO_NETWORK, null)
            return
        }

        // From here on, the ChatConnector drives the callback.
        engagementEngine?.connect(authParams, params, sdeData, callback, resend)
    }

    fun init(initMonitoringParams: MonitoringInitParams): Boolean {
        Logger.debug(TAG, "init: Monitoring module version = 5.22.0")
        Logger.debug(TAG, "Initializing Monitoring SDK. MonitoringInternalInitParams: $initMonitoringParams")
        handler = Handler(Looper.getMainLooper())
        // Context must be assigned before MonitoringParamsCache is built, because the cache's init
        // reads it through MonitoringFacade.monitoring to choose the CSDS URL.
        context = initMonitoringParams.context
        brandId = initMonitoringParams.brandId
        // TextUtils.isEmpty is true for both null and "", so either one aborts with false, while
        // the handler and context stay set.
        if (TextUtils.isEmpty(brandId)) {
            Logger.warn(TAG, "BrandId is empty. Aborting")
            return false
        }

        paramsCache = brandId?.let { MonitoringParamsCache(it) }
        welcomeMessageMap = mutableMapOf()

        // The run block yields Unit, so the elvis returns false only when no cache was created.
        paramsCache?.run {
            appInstallId = initMonitoringParams.appInstallId
            engagementFetcher = brandId?.let { ParamsEntry(it, this) }
        } ?: return false

        engagementEngine = ChatConnector(brandId!!, context!!, paramsCache!!)

        isInitialized = true
        return true
    }

    open fun isReady(): Boolean {
        return isInitialized
    }

    open fun logout(): Boolean {
        Logger.debug(TAG, "Logging out...")

        // Logging out before init still reports success.
        if (!isInitialized) {
            Logger.warn(TAG, "Not initialized")
            return true
        }

        paramsCache?.reset()
        paramsCache = null

        brandId = null
        context = null

        isInitialized = false

        return true
    }

    /**
     * Before the first init the handler is null, so the runnable is silently dropped.
     */
    fun runOnMainThread(runnable: Runnable) {
        handler?.post(runnable)
    }

    companion object {
        private const val TAG = "Monitoring"
    }
}
