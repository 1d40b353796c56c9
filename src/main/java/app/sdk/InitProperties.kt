package app.sdk

import app.callback.ErrorCallback

/**
 * What the host initializes the messaging SDK with: the account, the app, the monitoring setup and
 * the callback that hears how the initialization ended.
 */
class InitProperties @JvmOverloads constructor(
    val accountId: String?,
    val appId: String?,
    val monitoringConfig: MonitoringConfig?,
    var errorCallback: ErrorCallback? = null,
) {
    val appKey: EnvironmentParams? = null

    val callback: ErrorCallback? get() = errorCallback

    val isMonitoringEnabled: Boolean get() = monitoringConfig != null

    companion object {
        /** Valid when the account, the app id and the callback are all given. */
        @JvmStatic
        fun isValid(properties: InitProperties?): Boolean =
            properties != null && !properties.accountId.isNullOrEmpty() && !properties.appId.isNullOrEmpty() &&
                properties.errorCallback != null
    }
}
