package app.store

import app.conversation.Conversation

interface RecordStore {
    /**
     * The result is nullable, so callers must handle a missing record.
     */
    fun loadRecord(id: String): Conversation?
    fun updateConversation(conv: Conversation)
    fun saveString(key: String, value: String)
}
