package app.model

import android.content.Context

/** What monitoring is started with. */
data class MonitoringInitParams(val context: Context, val brandId: String?, val appInstallId: String?)
