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
    fun getSize(): Int

    /**
     * Creates the entry and returns it as a Conversation.
     */
    fun saveEntry(targetId: String, brandId: String, value: Long): Conversation

    /**
     * Delete the item with the given id.
     *
     * @param id item id
     */
    fun deleteItem( id: String)
}
