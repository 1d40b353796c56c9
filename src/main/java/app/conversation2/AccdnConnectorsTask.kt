/*
 * Resolves which authentication connector a brand should use and saves its id per brand in
 * PreferenceStore. execute reads the device record and auth params from AccountResolver, skips the
 * network when auth is off and no issuer name is set, and otherwise sends AccdnConnectorsRequest.
 * The callback parses the reply as a JSON array and passes it to findValidConnectorId, which
 * matches by issuer display name or by connector type. Request failures and parse failures both
 * reach the listener through reportFailure.
 */
package app.conversation2

import session.AccountResolver
import app.consumer.PreferenceStore
import app.request2.AccdnConnectorsRequest
import core.Callback2
import errors.codes.ErrorCode
import logging.Logger
import messaging.ConnectionError
import messaging.ConnectionEvent
import org.json.JSONArray

/**
 * Looks up the auth connector id for brandId in the AC-CDN connector list and stores it under
 * "KEY_AUTH_CONNECTOR_ID". Once the request answers and parses, the listener gets onSuccess, even if
 * no connector matches.
 */
class AccdnConnectorsTask(
    private val accountsController: AccountResolver
): BaseTask() {
    override fun getTaskName() = "ACCDNConnectorsTask"
    private val configurationKey: String = "configuration"
    private val idKey: String = "id"
    private val jsMethodNameKey: String = "jsMethodName"
    private val jsContextKey: String = "jsContext"
    private val typeKey: String = "type"
    private val issuerDisplayNameKey: String = "issuerDisplayName"

    /**
     * Set by execute from the device record, and null when there is no record.
     * findValidConnectorId tests == true, so null acts as false there. execute's skip test uses ==
     * false, so a null value still sends the request.
     */
    private var authEnabled: Boolean? = false

    /**
     * Read fresh on each access; a blank or whitespace-only display name counts as no name.
     */
    private val issuerName: String?
        get() {
            val authParams = accountsController.getAuthParams(brandId)
            val issuerDisplayName = authParams?.issuerDisplayName
            return if (issuerDisplayName.isNullOrBlank()) {
                null
            } else {
                issuerDisplayName
            }
        }

    /**
     * A non-empty userId gives 2, otherwise a non-empty authToken gives 1, otherwise -1; only the
     * type search below uses this value.
     */
    private val connectorType: Int
        get() {
            val authParams = accountsController.getAuthParams(brandId)
            val userId = authParams?.userId
            return if (!userId.isNullOrEmpty()) { //UID
                2
            } else {
                val jwt = authParams?.authToken
                if (!jwt.isNullOrEmpty()) {
                    1
                } else {
                    -1
                }
            }
        }

    /**
     * Stores at most one id, the first match in array order. Entries lacking id or configuration
     * are skipped. JSON lookups that throw, such as a non-object element or a missing type field,
     * propagate to the caller, which sends them to reportFailure.
     */
    private fun findValidConnectorId(json: JSONArray) {
        val targetIssuerDisplayName = issuerName
        when {
            // With both a name and auth enabled, only the name is matched. If no name matches, the
            // when is finished and the type search below is not tried, so the method ends at the
            // warning.
            targetIssuerDisplayName != null && authEnabled == true -> {
                var connectorId: String? = null
                for(i in 0 until json.length()) {
                    val jsonObject = json.getJSONObject(i)
                    if ((jsonObject.has(idKey) && jsonObject.has(configurationKey))) {
                        val configurationJson = jsonObject.getJSONObject(configurationKey)
                        if (configurationJson.has(issuerDisplayNameKey) && targetIssuerDisplayName.equals(configurationJson.getString(issuerDisplayNameKey), true)) {
                            connectorId = jsonObject[idKey].toString()
                            break
                        }
                    }
                }
                connectorId?.let {
                    Logger.info(taskName,"Found valid connector id of $targetIssuerDisplayName: $connectorId")
                    PreferenceStore.getInstance().putString("KEY_AUTH_CONNECTOR_ID", brandId, it)
                    return
                }
            }
            // Reached when exactly one condition holds, so the name test runs only without auth
            // and the type test only without a name. Example: no name, auth enabled and userId set
            // give type 2; of entries a with type 1 and b with type 2, both with configurations
            // lacking the fixed values, b is stored.
            targetIssuerDisplayName != null || authEnabled == true -> {
                var connectorId: String? = null
                for(i in 0 until json.length()) {
                    val jsonObject = json.getJSONObject(i)
                    val targetType = connectorType
                    if ((jsonObject.has(idKey) && jsonObject.has(configurationKey))) {
                        // A configuration holding the fixed jsMethodName value or the fixed
                        // jsContext value is never picked by the type test, whatever its type.
                        val configurationJson = jsonObject.getJSONObject(configurationKey)

                        //First preference will be to lookup by issuerDisplayName match
                        if (targetIssuerDisplayName != null && configurationJson.has(issuerDisplayNameKey) && targetIssuerDisplayName.equals(configurationJson.getString(issuerDisplayNameKey), true)) {
                            connectorId = jsonObject[idKey].toString()
                            Logger.info(taskName,"Found valid connector id of $targetIssuerDisplayName: $connectorId")
                            PreferenceStore.getInstance().putString("KEY_AUTH_CONNECTOR_ID", brandId, connectorId)
                            return
                        } else if (authEnabled == true && (!configurationJson.has(jsMethodNameKey) || configurationJson.getString(jsMethodNameKey) != "lpTag.taglets.unAuthMessaging.lpUnauthFunction") &&
                            (!configurationJson.has(jsContextKey) || configurationJson.getString(jsContextKey) != "lpTag.taglets.unAuthMessaging")) {
                            //Second preference will be to lookup by connector type match
                            if (jsonObject.getInt(typeKey) == targetType) {
                                connectorId = jsonObject[idKey].toString()
                                break
                            }
                        }
                    }
                }
                if (connectorId != null) {
                    Logger.info(taskName,"Found valid connector id: $connectorId")
                    PreferenceStore.getInstance().putString("KEY_AUTH_CONNECTOR_ID", brandId, connectorId)
                    return
                }
            }
        }
        // This only logs, so the callback still reports onSuccess.
        Logger.warn(taskName,"Valid auth connector id not found.")
    }

    private fun reportFailure(e: Exception) {
        Logger.error(taskName,ErrorCode.ERR_00000164,"Failed to get connector information: $e")
        listener.onError(ConnectionEvent.ACCDN_CONNECTORS, ConnectionError.UNKNOWN, e)
    }

    override fun execute() {
        val deviceJson = accountsController.getDeviceRecord(brandId)
        authEnabled = deviceJson?.authEnabled
        if (authEnabled == false && issuerName == null) {
            listener.onSuccess()
            return
        }
        val domains = accountsController.getDomains(brandId)
        val baseDomain = accountsController.getSetting(brandId, "acCdnDomain")
        Logger.info(taskName,"Starting ACCDNConnectors Task....")
        AccdnConnectorsRequest(baseDomain, brandId, domains, object : Callback2<String, Exception> {
                override fun onError(e: Exception) {
                    reportFailure(e)
                }

                override fun onSuccess(data: String?) {
                    Logger.info(taskName,"Successfully got connector information: $data")
                    // A null or empty body skips the lookup but still reaches onSuccess, leaving
                    // any stored id unchanged.
                    if (!data.isNullOrEmpty()) {
                        try {
                            findValidConnectorId(JSONArray(data))
                        } catch (e: Exception) {
                            // Returning here keeps onSuccess from also firing after the error was
                            // reported.
                            reportFailure(e)
                            return
                        }
                    }
                    listener.onSuccess()
                }
            }).execute()
    }
}
