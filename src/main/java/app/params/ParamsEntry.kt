/*
 * Pairs a nullable key with a MonitoringParamsCache; nothing here reads either.
 */
package app.params

import app.monitoring.params.MonitoringParamsCache

class ParamsEntry(
    private val key: String?,
    private val paramsCache: MonitoringParamsCache
) {
    companion object
}
