/*
 * Maps each store change either to a local broadcast for the host app or to a debug log line under
 * one tag. Three calls broadcast: a connection change with a boolean extra, the conversation
 * fragment closing, and token expiry. The remaining calls only build a log message. Every call
 * takes a nullable context, which logging ignores and broadcasting needs.
 */
package store

import android.content.Context
import android.content.Intent
import app.conversation.AgentDetails
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import conversation.AgentProfile
import items.Item
import items.PermissionType
import logging.Logger
import messaging.ConnectionError
import messaging.ConnectionEvent

/**
 * Tells the host app what the SDK's [Store] is told. The host listens for the connection, the token's expiry and the
 * conversation screen as local broadcasts; the rest is logged.
 */
internal object Tracker {
    private const val TAG = "Tracker"

    /**
     * The context is unused here, so log calls work even with a null context.
     */
    private fun log(context: Context?, what: String) = Logger.debug(TAG, what)

    /**
     * With a null context the broadcast is dropped silently. LocalBroadcastManager delivers only
     * to receivers registered in this process.
     */
    private fun broadcast(context: Context?, intent: Intent) {
        context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    /**
     * Receivers read the new state from the boolean extra; for example, a lost connection sends
     * false.
     */
    @JvmStatic fun setAvailable(context: Context?, availability: Boolean) = broadcast(context,
        Intent("LP_ON_CONNECTION_CHANGED_INTENT_ACTION").putExtra("LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA", availability))
    /**
     * Carries no extras: the action alone tells the host that the screen closed.
     */
    @JvmStatic fun fragmentClosed(context: Context?) =
        broadcast(context, Intent("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION"))

    @JvmStatic fun agentDetails(context: Context?, details: AgentDetails) =
        log(context, "agent of ${details.brandId}: ${details.nickname}")
    @JvmStatic fun saveUser(context: Context?, user: AgentProfile?) = log(context, "agent: ${user?.nickname}")
    @JvmStatic fun saveSession(context: Context?, session: AgentProfile?) = log(context, "session agent: ${session?.nickname}")
    @JvmStatic fun saveEnabled(context: Context?, muted: Boolean) = log(context, "muted: $muted")
    @JvmStatic fun saveFlag(context: Context?, isSet: Boolean) = log(context, "flag: $isSet")
    @JvmStatic fun clearAll(context: Context?) = log(context, "cleared")
    /** The store is reset when the engine finds the token expired (ConsumerManager.onTokenExpired's block). */
    @JvmStatic fun resetState(context: Context?) = broadcast(context, Intent("LP_ON_TOKEN_EXPIRED_INTENT_ACTION"))
    @JvmStatic fun clearCache(context: Context?) = log(context, "cache cleared")
    /**
     * Only the item's close reason is logged, not its content.
     */
    @JvmStatic fun replaceItem(context: Context?, item: Item) = log(context, "item closed: ${item.closeReason}")
    @JvmStatic fun addItem(context: Context?, item: Item) = log(context, "item: ${item.closeReason}")
    @JvmStatic fun removeAll(context: Context?) = log(context, "items removed")
    @JvmStatic fun flushQueue(context: Context?) = log(context, "queue flushed")
    @JvmStatic fun pauseAll(context: Context?) = log(context, "paused")
    @JvmStatic fun updateValue(context: Context?, identifier: String, value: Int) = log(context, "$identifier = $value")
    @JvmStatic fun reportEvent(context: Context?, event: ConnectionEvent, details: String?) = log(context, "$event: $details")
    @JvmStatic fun postEvent(context: Context?, type: ConnectionError, message: String?) = log(context, "$type: $message")
    /**
     * The token value itself is never written to the log, only the fact that one was set.
     */
    @JvmStatic fun setToken(context: Context?, token: String?) = log(context, "token set")
    @JvmStatic fun resetSession(context: Context?) = log(context, "session reset")
    @JvmStatic fun disconnect(context: Context?) = log(context, "disconnected")
    @JvmStatic fun addRecord(context: Context?, type: PermissionType) = log(context, "permission asked: $type")
    @JvmStatic fun updateRecord(context: Context?, type: PermissionType, flag: Boolean) = log(context, "permission $type: $flag")
}
