/*
 * Keeps one placeholder conversation per target and brand, stored under the fixed id
 * "OFFLINE_CONVERSATION" in the "conversations" table and mirrored in a record store. saveEntry
 * looks in the store first, then in the database, and last inserts a new row; whatever it returns
 * is written back to the store. getSize counts only conversations whose id is neither the
 * temporary nor the offline placeholder. deleteItem removes a target's placeholder row and then
 * writes to the store. Query errors are logged and turned into -1 or null rather than thrown.
 */
package app.offline

import android.content.ContentValues
import app.base.BaseRepository
import app.conversation.Conversation
import logging.Logger
import app.model.ConversationState
import app.model.TtrType
import app.store.RecordStore
import storage.ContentRepository

internal class OfflineConversationRepository(
  private val conversationsCacheProvider: RecordStore<String, Conversation>
) : BaseRepository("conversations"), ContentRepository {

  // Returns the cached offline conversation, else the stored one, else a newly created one,
  // and puts the result into the cache.
  override fun saveEntry(targetId: String, brandId: String, value: Long): Conversation {
    // A cached entry for another target or brand is skipped, so the database lookup runs instead.
    // The value argument is used only when a new conversation has to be created, where it becomes
    // the requestId.
    val conversation = conversationsCacheProvider.loadRecord("OFFLINE_CONVERSATION")
        ?.takeIf { it.targetId == targetId && it.brandId == brandId }
        ?: findOfflineConversation(targetId, brandId)
        ?: createOfflineConversation(targetId, brandId, value)
    conversationsCacheProvider.cacheConversation(conversation)
    return conversation
  }

  /**
   * Returns -1 on failure so a caller can tell it apart from a real count of 0. For example, rows
   * with the ids TEMP_CONVERSATION and OFFLINE_CONVERSATION plus two other ids give 2.
   */
  override fun getSize(): Int =
      try {
        database.query(
                null,
                "conversation_id != ? AND conversation_id != ?",
                arrayOf("TEMP_CONVERSATION", "OFFLINE_CONVERSATION"),
                null,
                null,
                null
            )
            .use { cursor -> cursor.count }
      } catch (e: Exception) {
        Logger.error(
            TAG,
            "Error occurred while getting real conversation count",
            e
        )

        -1
      }

  /**
   * Matching on both the fixed id and the target id leaves the placeholder rows of other targets
   * in place.
   */
  override fun deleteItem(targetId: String) {
    database.delete(
        "conversation_id = ? AND target_id = ?",
        arrayOf("OFFLINE_CONVERSATION", targetId)
    )

    conversationsCacheProvider.saveString(targetId, "OFFLINE_CONVERSATION")
    Logger.info(TAG, "Finished removing offline conversation")
  }

  /**
   * The state is passed as its ordinal in string form because selection arguments are strings, and
   * the limit of "1" returns at most one row. A null cursor, an empty cursor or any exception,
   * including one from Conversation(cursor), yields null, which makes saveEntry create a new row.
   */
  private fun findOfflineConversation(targetId: String, brandId: String): Conversation? {
    return runCatching {
          database.query(
                  null,
                  "conversation_id = ? AND target_id = ? AND brand_id = ? AND state = ?",
                  arrayOf(
                      "OFFLINE_CONVERSATION",
                      targetId,
                      brandId,
                      ConversationState.OFFLINE.ordinal.toString()
                  ),
                  null,
                  null,
                  null,
                  "1"
              )
              ?.use { cursor -> if (cursor.moveToFirst()) Conversation(cursor) else null }
        }
        .onFailure { throwable: Throwable ->
          Logger.error(TAG, "Failed to query offline conversation", throwable)
        }
        .getOrNull()
  }

  /**
   * Enum fields are stored as ordinals, so reordering the constants of ConversationState or
   * TtrType changes the meaning of rows already stored. startTimestamp is the clock at creation,
   * while requestId holds the caller's value. Unlike the lookup, the insert has no catch here.
   */
  private fun createOfflineConversation(
      targetId: String,
      brandId: String,
      timestamp: Long
  ): Conversation {
    val newConversation = Conversation(targetId, brandId)
    newConversation.id = "OFFLINE_CONVERSATION"
    newConversation.state = ConversationState.OFFLINE
    newConversation.ttrType = TtrType.NORMAL
    newConversation.requestId = timestamp
    newConversation.unreadMsgCount = -1
    newConversation.startTimestamp = System.currentTimeMillis()
    val values: ContentValues = ContentValues()
    values.put("brand_id", newConversation.brandId)
    values.put("target_id", newConversation.targetId)
    values.put("conversation_id", newConversation.id)
    values.put("state", newConversation.state.ordinal)
    values.put("ttr_type", newConversation.ttrType.ordinal)
    values.put("unread_msg_count", -1)
    values.put("start_timestamp", newConversation.startTimestamp)
    values.put("request_id", newConversation.requestId)
    database.insert(values)
    return newConversation
  }

  companion object {

    private const val TAG: String = "OfflineConversationRepositoryImpl"
  }
}
