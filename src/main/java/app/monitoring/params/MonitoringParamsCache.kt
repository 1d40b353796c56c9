/*
 * Keeps one brand's monitoring settings in memory and mirrors them in PreferenceStore under
 * per-brand keys. Most properties write through to the store on every assignment, and init reloads
 * them, so the values survive restarts. The four service domains work differently: updateDomain
 * persists them when updateCsdsDomains merges a fresh domain map. The CSDS base URL is chosen once
 * in init from string resources, using the context held by MonitoringFacade.monitoring. reset
 * removes the stored keys and returns the fields to their defaults.
 */
package app.monitoring.params

import app.consumer.PreferenceStore
import app.monitoring.MonitoringFacade
import errors.codes.ErrorCode
import logging.Logger
import org.json.JSONArray
import org.json.JSONException
import ui.strings.StringIds
import app.identity.MonitoringIdentity

open class MonitoringParamsCache(val brandId: String) {

    /**
     * The domain fields change only through updateDomain and clearDomains; they have no
     * write-through setter.
     */
    var smtDomain: String? = null
        private set
    private var loggosDomain: String? = null
    var idpDomain: String? = null
        private set
    var acCdnDomain: String? = null
        private set

    /**
     * This is null when MonitoringFacade.monitoring has no context at construction time.
     */
    private var csdsUrl: String?

    var lastCsdsUpdateTimestamp: Long = 0L
        set(lastCsdsUpdateTimestamp) {
            field = lastCsdsUpdateTimestamp
            PreferenceStore.getInstance().putLong("lastCsdsUpdateTimestampKey", brandId, lastCsdsUpdateTimestamp)
        }

    var sessionId: String? = null
        set(sessionId) {
            field = sessionId
            PreferenceStore.getInstance().putString("sessionIdKey", brandId, sessionId)
        }

    var visitorId: String? = null
        set(visitorId) {
            field = visitorId
            PreferenceStore.getInstance().putString("visitorIdKey", brandId, visitorId)
        }

    var connectorId: String? = null
        set(connectorId) {
            field = connectorId
            PreferenceStore.getInstance().putString("connectorIdKey", brandId, connectorId)
        }

    var appInstallId: String? = null
        set(appInstallId) {
            field = appInstallId
            PreferenceStore.getInstance().putString("appInstallIdKey", brandId, appInstallId)
        }

    var sdkInfoSendEnabled: Boolean = false
        set(sdkInfoSendEnabled) {
            field = sdkInfoSendEnabled
            PreferenceStore.getInstance().putBoolean("sdkInfoSendKey", brandId, sdkInfoSendEnabled)
        }

    var monitoringIdentities: ArrayList<MonitoringIdentity> = ArrayList()
        set(value) {
            field = value
            // An empty list is kept in memory but not stored, so the previously saved set stays in
            // place. Each identity is stored as "key:value".
            if (value.isNotEmpty()) {
                // Convert monitoring identities to a set of strings
                PreferenceStore.getInstance().putStringSet(
                    "monitoringIdentitiesKey",
                    brandId,
                    value.map { "${it.key}:${it.value}" }.toSet()
                )
            }
        }

    /**
     * Assigning null skips the store, leaving any saved string in place.
     */
    var entryPoints: JSONArray? = JSONArray()
        set(entryPoints) {
            field = entryPoints
            entryPoints?.let {
                PreferenceStore.getInstance().putString("MONITORING_ENTRY_POINTS", brandId, it.toString())
            }
        }

    /**
     * Each assignment below goes through the write-through setters, so every loaded value is
     * written back to the store unchanged.
     */
    init {
        smtDomain = PreferenceStore.getInstance().getString("smt", brandId, null)
        loggosDomain = PreferenceStore.getInstance().getString("loggos", brandId, null)
        idpDomain = PreferenceStore.getInstance().getString("idp", brandId, null)
        acCdnDomain = PreferenceStore.getInstance().getString("acCdnDomain", brandId, null)
        lastCsdsUpdateTimestamp = PreferenceStore.getInstance().getLong("lastCsdsUpdateTimestampKey", brandId, 0L)
        sessionId = PreferenceStore.getInstance().getString("sessionIdKey", brandId, null)
        visitorId = PreferenceStore.getInstance().getString("visitorIdKey", brandId, null)
        connectorId = PreferenceStore.getInstance().getString("connectorIdKey", brandId, null)
        appInstallId = PreferenceStore.getInstance().getString("appInstallIdKey", brandId, null)
        sdkInfoSendEnabled = PreferenceStore.getInstance().getBoolean("sdkInfoSendKey", brandId, false)

        // Load monitoring identities
        monitoringIdentities = ArrayList(PreferenceStore.getInstance().getStringSet("monitoringIdentitiesKey", brandId, mutableSetOf())
            .map {
                // The string is split at the first ":", so "a:b:c" becomes key "a" and value
                // "b:c". A string without ":" yields the whole string for both.
                val before = it.substringBefore(":")
                val after = it.substringAfter(":")
                MonitoringIdentity(before, after)
            })

        // A stored string that is not a valid JSON array loads as null, with a warning.
        entryPoints = PreferenceStore.getInstance().getString("MONITORING_ENTRY_POINTS", brandId, null)?.let {
            try {
                JSONArray(it)
            } catch (e: JSONException) {
                Logger.warn(TAG, "Failed to parse JSON array of entry points")
                null
            }
        }

        // Set base CSDS URL based on brandId:
        csdsUrl = when {
            // The brand id's suffix picks the resource: "demoqa" or "demole" use csds_qa_url,
            // while "demo42" uses csds_url.
            brandId.endsWith("qa") || brandId.endsWith("le") -> {
                MonitoringFacade.monitoring.context?.resources?.getString(
                    StringIds.csds_qa_url
                )
            }
            else -> {
                MonitoringFacade.monitoring.context?.resources?.getString(
                    StringIds.csds_url
                )
            }
        }
    }

    /**
     * This clears memory only; reset removes the stored copies itself.
     */
    private fun clearDomains() {
        smtDomain = null
        loggosDomain = null
        idpDomain = null
        acCdnDomain = null
    }

    /**
     * After the removals, the assignments below run through the setters and write the defaults
     * back. monitoringIdentities.clear() and entryPoints = null bypass the store, so those two
     * keys stay removed.
     */
    open fun reset() {
        PreferenceStore.getInstance().remove("smt", brandId)
        PreferenceStore.getInstance().remove("loggos", brandId)
        PreferenceStore.getInstance().remove("idp", brandId)
        PreferenceStore.getInstance().remove("acCdnDomain", brandId)
        PreferenceStore.getInstance().remove("lastCsdsUpdateTimestampKey", brandId)
        PreferenceStore.getInstance().remove("sessionIdKey", brandId)
        PreferenceStore.getInstance().remove("visitorIdKey", brandId)
        PreferenceStore.getInstance().remove("appInstallIdKey", brandId)
        PreferenceStore.getInstance().remove("sdkInfoSendKey", brandId)
        PreferenceStore.getInstance().remove("monitoringIdentitiesKey", brandId)
        PreferenceStore.getInstance().remove("MONITORING_ENTRY_POINTS", brandId)

        csdsUrl = null
        clearDomains()

        lastCsdsUpdateTimestamp = 0L
        sessionId = null
        visitorId = null
        connectorId = null
        appInstallId = null
        sdkInfoSendEnabled = false
        monitoringIdentities.clear()
        entryPoints = null
    }

    fun getSdkVersion(): String {
        return PreferenceStore.getInstance().getString("SDK_VERSION", "", "")
    }

    /**
     * Merges the four known domains. `or` still evaluates every updateDomain call, so all present
     * keys are applied even after one has reported a change. It returns true only when an already
     * known domain got a different value, for example smt "a" replaced by "b". Filling a domain
     * that was null returns false.
     */
    open fun updateCsdsDomains(csdsDomains: HashMap<String, String>): Boolean {
        var notifyAboutUpdate = false

        if (csdsDomains.isNotEmpty()) {
            // Get Domains
            notifyAboutUpdate =
                notifyAboutUpdate or updateDomain(csdsDomains, "smt", smtDomain)
            notifyAboutUpdate =
                notifyAboutUpdate or updateDomain(csdsDomains, "loggos", loggosDomain)
            notifyAboutUpdate =
                notifyAboutUpdate or updateDomain(csdsDomains, "idp", idpDomain)
            notifyAboutUpdate =
                notifyAboutUpdate or updateDomain(csdsDomains, "acCdnDomain", acCdnDomain)

            // Save last update time
            lastCsdsUpdateTimestamp = System.currentTimeMillis()
        } else {
            Logger.error(TAG, ErrorCode.ERR_00000001, "updateCsdsDomains: no domains received")
            return false
        }
        return notifyAboutUpdate
    }

    /**
     * A missing key leaves the field untouched and returns false. A present value is stored and
     * assigned even when it is unchanged.
     */
    private fun updateDomain(csdsDomains: HashMap<String, String>, key: String, oldValue: String?): Boolean {
        val updatedValue = csdsDomains[key]
        var isUpdated = false

        updatedValue?.let {
            PreferenceStore.getInstance().putString(key, brandId, it)
            isUpdated = oldValue != null && it != oldValue
            when (key) {
                "loggos" -> loggosDomain = it
                "idp" -> idpDomain = it
                "smt" -> smtDomain = it
                "acCdnDomain" -> acCdnDomain = it
            }
        }

        return isUpdated
    }

    companion object {
        private const val TAG = "MonitoringParamsCache"
    }
}
