/*
 * Declares storage for ConfigRecord entries: the current record, slot creation, and lookup and
 * deletion by key.
 */
package storage

import app.conversation.ConfigRecord

interface EntryRepository {
    fun getCurrent(): ConfigRecord?

    fun createSlot(key: String, value: String, type: String, createdAt: Long): ConfigRecord

    fun getByKey(id: String): ConfigRecord?

    fun deleteByKey(key: String)
}
