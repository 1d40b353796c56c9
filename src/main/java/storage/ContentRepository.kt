package storage

import app.conversation.Conversation

/**
 * Repository for this service's content.
 *
 */
interface ContentRepository {

    /**
     * Number of entries currently held.
     */
    val size: Int

    /**
     * Creates the entry and returns it as a Conversation.
     */
    fun createEntry(id: String, content: String, timeStamp: Long): Conversation

    /**
     * Delete the item with the given id.
     *
     * @param id item id
     */
    fun deleteItem( id: String)
}
