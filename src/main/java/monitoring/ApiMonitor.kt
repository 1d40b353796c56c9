/*
 * Keeps an in-memory list of Call records, one for each call of a Calls function, and logs each
 * record at debug level. Each Calls function turns its arguments into named details and records
 * them under a fixed name that need not match its own, such as sendNotification recorded as
 * "logout" and startCall as "handlePushMessage". Access to the list is synchronized on the list
 * itself, so recorded() returns a copy that later calls don't change.
 */
package monitoring

import android.content.Context
import app.content.EventType
import app.sdk.PusherMode
import auth.AuthData
import logging.Logger
import push.ParticipantInfo

/** Records each public SDK call with what it was given and how it ended (error text, or none). */
object ApiMonitor {
    /** One recorded call. */
    data class Call(val name: String, val version: SdkVersion?, val details: Map<String, Any?>, val error: String?)

    /**
     * Nothing removes entries, so every recorded call stays for the object's lifetime.
     */
    private val calls = ArrayList<Call>()

    /** The calls recorded so far, oldest first. */
    @JvmStatic
    fun recorded(): List<Call> = synchronized(calls) { ArrayList(calls) }

    /**
     * The detail pairs become a map in their given order. A repeated key keeps its last value.
     */
    private fun record(name: String, version: SdkVersion?, error: String?, vararg details: Pair<String, Any?>) {
        val call = Call(name, version, mapOf(*details), error)
        synchronized(calls) { calls.add(call) }
        Logger.debug("ApiMonitor", call.toString())
    }

    object Calls {
        fun registerDevice(accountId: String?, versionName: String?) =
            record("registerDevice", null, null, "accountId" to accountId, "version" to versionName)

        fun updateSession(version: SdkVersion, accountId: String?, authData: AuthData?, error: String?) =
            record("reconnect", version, error, "accountId" to accountId, "auth" to authData)

        fun reportEvent(version: SdkVersion, type: EventType?, error: String?) =
            record("initialize", version, error, "type" to type)

        fun sendPushToken(
            version: SdkVersion, accountId: String, participant: ParticipantInfo, authData: AuthData?,
            hasAppId: Boolean, error: String?,
        ) = record("registerForPushNotifications", version, error, "accountId" to accountId,
            "participant" to participant, "auth" to authData, "hasAppId" to hasAppId)

        /**
         * Only whether an auth key was given is recorded, never the key itself, and the context is
         * not recorded at all.
         */
        fun startCall(
            version: SdkVersion, context: Context?, accountId: String?, showOnBreakMode: Boolean, ttr: Boolean,
            authKey: String?, error: String?, hasAuthParams: Boolean,
        ) = record("handlePushMessage", version, error, "accountId" to accountId,
            "showOnBreakMode" to showOnBreakMode, "ttr" to ttr, "hasAuthKey" to (authKey != null),
            "hasAuthParams" to hasAuthParams)

        fun sendNotification(
            version: SdkVersion, accountId: String?, type: EventType?, hasAppId: Boolean, clearLocalData: Boolean,
            pusherMode: PusherMode?, error: String?,
        ) = record("logout", version, error, "accountId" to accountId, "type" to type, "hasAppId" to hasAppId,
            "clearLocalData" to clearLocalData, "pusherMode" to pusherMode)

        fun resumeFromActivity(version: SdkVersion, authData: AuthData?, brandId: String?, error: String?) =
            record("hideConversation", version, error, "brandId" to brandId, "auth" to authData)

        fun initSession(version: SdkVersion, authData: AuthData?, hasEngagement: Boolean, force: Boolean, error: String?) =
            record("showConversation", version, error, "auth" to authData, "hasEngagement" to hasEngagement,
                "force" to force)
    }
}
