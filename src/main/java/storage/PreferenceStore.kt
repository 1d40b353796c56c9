package storage

import app.conversation.CacheEntry

/**
 * Repository for accessing stored preferences.
 *
 */
interface PreferenceStore {

    /**
     * Save string preference with given key and value.
     *
     * @param key string key
     * @param value value to persist
     */
    fun putString( key: String, value: String)

    /**
     * Save string set preference with given key and value set.
     *
     * @param key string set key
     * @param values values to persist
     */
    fun putStringSet( key: String, values: Set<String>)

    /**
     * Wipe all key-values in the preference store.
     */
    fun clearAll()

    /**
     * Get string set with given preference [key].
     *
     * @param key string set key
     * @return associated values
     */
    fun getStringSet( key: String): Set<String>

    /**
     * Does preference represented be given preference [key] have the same [value].
     *
     * @param key preference string key
     * @param value preference string value
     * @return is the same
     */
    fun isSameValue( key: String, value: String): Boolean

    /**
     * Has preference key been dismissed by user.
     *
     * @param key preference key
     * @return is dismissed
     */
    fun isDismissed( key: String): Boolean

    /**
     * Get entries represented by given [key] and [keys].
     *
     * @param key collection preference key
     * @param keys entry keys
     * @return list of entries
     */
    fun getEntriesForKeys(key: String, keys: Set<String>): List<CacheEntry>


    /**
     * Check if given key has an associated string preference.
     *
     * @param key string key
     * @return has entry
     */
    fun hasKey( key: String): Boolean

    /**
     * Remove string preference entry associated with given key.
     *
     * @param key string key
     */
    fun remove( key: String)

    /**
     * Delete given string key.
     *
     * @param key string key
     */
    fun delete( key: String)

    /**
     * Remove given preference key.
     *
     * @param key preference key
     */
    fun removeEntry(key: String)

    /**
     * Invalidate content stored under given key.
     */
    fun invalidate(key: String)
}
