/*
 * Declares the calls through which the SDK reports conversation, agent, connection and permission
 * state. InMemory implements them by remembering only the latest values and a text log of events.
 * Each InMemory call overwrites or clears its own fields and forwards nothing elsewhere. The
 * clearing calls differ in scope, so check which fields each one leaves before choosing it.
 */
package store

import app.model.CloseReason
import conversation.AgentProfile
import items.Item
import items.PermissionType
import messaging.ConnectionError
import messaging.ConnectionEvent

/** What the SDK tells its host about the conversation, the agent and the connection. */
internal interface Store {
    fun setUser(user: AgentProfile?)
    fun setSession(session: AgentProfile?)
    fun setEnabled(muted: Boolean)
    fun setFlag(flag: Boolean)
    fun clearAllData()
    fun resetAll()
    fun clearCachedData()
    fun clearItems()
    fun setCloseReason(value: CloseReason?)
    fun swapItem(item: Item)
    fun clearRecords()
    fun appendItem(item: Item)
    fun removeAllItems()
    fun drainQueue()
    fun suspendAll()
    fun removeValue(identifier: String)
    fun setValue(identifier: String, value: Int)
    fun logEvent(type: ConnectionEvent, description: String?)
    fun sendEvent(type: ConnectionError, message: String?)
    fun setAvailability(availability: Boolean)
    fun applyToken(newToken: String?)
    fun restartSession()
    fun closeConnection()
    fun appendRecord(type: PermissionType)
    fun changeRecord(type: PermissionType, flag: Boolean)

    /** Keeps the last state the host was told of. */
    class InMemory : Store {
        private var user: AgentProfile? = null
        private var session: AgentProfile? = null
        var muted = false
        private var flag = false
        var available = false
        var token: String? = null
        private var closeReason: CloseReason? = null
        val items = ArrayList<Item>()
        val records = LinkedHashMap<PermissionType, Boolean>()
        val values = LinkedHashMap<String, Int>()
        val events = ArrayList<String>()

        override fun setUser(user: AgentProfile?) { this.user = user }
        override fun setSession(session: AgentProfile?) { this.session = session }
        override fun setEnabled(muted: Boolean) { this.muted = muted }
        override fun setFlag(flag: Boolean) { this.flag = flag }
        // Resets the user, session, close reason and token, then empties items, records and
        // values; muted, flag, availability and the event log survive.
        override fun clearAllData() { resetAll(); items.clear(); records.clear(); values.clear() }
        // Leaves the item list and both maps untouched, unlike clearAllData.
        override fun resetAll() { user = null; session = null; closeReason = null; token = null }
        override fun clearCachedData() { events.clear() }
        override fun clearItems() = items.clear()
        override fun setCloseReason(value: CloseReason?) { closeReason = value }
        // After a swap exactly one item is held, whatever came before.
        override fun swapItem(item: Item) { items.clear(); items.add(item) }
        override fun clearRecords() = records.clear()
        override fun appendItem(item: Item) { items.add(item) }
        override fun removeAllItems() = items.clear()
        override fun drainQueue() = events.clear()
        // suspendAll and closeConnection have the same effect on this store: both only mark it
        // unavailable.
        override fun suspendAll() { available = false }
        override fun removeValue(identifier: String) { values.remove(identifier) }
        override fun setValue(identifier: String, value: Int) { values[identifier] = value }
        // Events are kept as "type: text"; a null description appears as the word null.
        override fun logEvent(type: ConnectionEvent, description: String?) { events.add("$type: $description") }
        override fun sendEvent(type: ConnectionError, message: String?) { events.add("$type: $message") }
        override fun setAvailability(availability: Boolean) { available = availability }
        override fun applyToken(newToken: String?) { token = newToken }
        // Drops only the session agent; the user and the token stay.
        override fun restartSession() { session = null }
        override fun closeConnection() { available = false }
        // A newly asked permission starts as false. LinkedHashMap keeps the order in which
        // permissions were first asked, and changeRecord on a known type keeps its place.
        override fun appendRecord(type: PermissionType) { records[type] = false }
        override fun changeRecord(type: PermissionType, flag: Boolean) { records[type] = flag }
    }
}
