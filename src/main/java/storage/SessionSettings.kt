package storage

import core.Callback2
import app.conversation.CacheEntry
import model.WelcomeMessage

interface SessionSettings {

    fun getToken(): String

    fun getVersion(): Int

    fun isOnline(): Boolean

    /**
     * Store last updated timestamp.
     *
     * @param lastUpdated timestamp
     */
    fun setLastUpdated(lastUpdated: Long)

    fun isSyncEnabled(): Boolean

    fun logEvent(eventName: String, format: String, message: WelcomeMessage)

    /**
     * The listener may be null, so a fetch can start without reporting its result.
     */
    fun fetchConfig(id: String, listener: Callback2<Int, Exception>?)

    /**
     * Get if first time running service.
     *
     * @return is new
     */
    fun isFirstRun(): Boolean

    /**
     * Separate from setNotificationsEnabled, which has its own switch.
     */
    fun setEnabled(enabled: Boolean)

    /**
     * Set notifications enabled or disabled.
     *
     * @param enabled is enabled
     */
    fun setNotificationsEnabled(enabled: Boolean)

    /**
     * Separate from isOnline, which reports connectivity rather than login state.
     */
    fun isLoggedIn(): Boolean

    fun saveEntry(entry: CacheEntry)
}
