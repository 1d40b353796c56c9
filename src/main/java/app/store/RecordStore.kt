/*
 * Generic keyed record store that also caches values and saves strings.
 */
package app.store


interface RecordStore<K, V> {
    fun loadRecord(id: K): V?
    fun cacheConversation(conv: V)
    fun saveString(key: String, value: String)
}
