/*
 * Applies the same pattern to dialogs: one placeholder with the id "OFFLINE_DIALOG" per target and
 * brand, kept in the "dialogs" table and in a config store. createSlot looks in the store, then
 * queries for an OFFLINE-state row under the given conversation id, and last builds and inserts a
 * new dialog; the result is put back into the store. getByKey finds a brand's open dialog while
 * excluding both placeholder ids, and getCurrent only reads the store. deleteByKey removes the
 * placeholder row for one target and then writes to the store.
 */
package app.offline

import android.content.ContentValues
import app.base.BaseRepository
import app.conversation.ConfigRecord
import logging.Logger
import app.model.DialogState
import app.model.DialogType
import app.model.TtrType
import app.store.ConfigStore
import chat.profile.ChannelDefinitions
import storage.EntryRepository

internal class OfflineDialogRepository(
    private val dialogsCacheProvider: ConfigStore,
) : BaseRepository("dialogs"), EntryRepository {

    override fun getCurrent(): ConfigRecord? {
        return dialogsCacheProvider.getConfig()
    }

    /**
     * Only real dialogs match, because the TEMP_DIALOG and OFFLINE_DIALOG ids are excluded and the
     * state must equal the OPEN ordinal. The query has no ordering, so when a brand has several
     * open dialogs the database decides which one comes back. Failures return null without
     * logging, so a caller cannot tell an error from having no open dialog.
     */
    override fun getByKey(brandId: String): ConfigRecord? {
        return runCatching {
            database.query(
                null,
                "brand_id = ? AND state = ? AND dialog_id != ? AND dialog_id != ?",
                arrayOf(
                    brandId,
                    DialogState.OPEN.ordinal.toString(),
                    "TEMP_DIALOG",
                    "OFFLINE_DIALOG",
                ),
                null,
                null,
                null,
                "1",
            )?.use { cursor ->
                if (cursor.moveToFirst()) ConfigRecord(cursor) else null
            }
        }.getOrNull()
    }

    override fun createSlot(
        targetId: String,
        brandId: String,
        conversationId: String,
        requestId: Long,
    ): ConfigRecord {
        // Reuse the cached offline dialog only if it belongs to the same target and brand.
        val cached = dialogsCacheProvider.loadConfig("OFFLINE_DIALOG")
        // On a match the cached dialog is put into the store again before it is returned.
        if (cached != null && cached.targetId == targetId && cached.brandId == brandId) {
            dialogsCacheProvider.putDialog(cached)
            return cached
        }

        // The lookup filters on the caller's conversationId and not on a fixed id. requestId is
        // used only when a new dialog has to be created.
        return (findOfflineDialog(targetId, brandId, conversationId)
            ?: createOfflineDialog(targetId, brandId, conversationId, requestId))
            .also(dialogsCacheProvider::putDialog)
    }

    override fun deleteByKey(targetId: String) {
        database.delete(
            "target_id = ? AND dialog_id = ?",
            arrayOf(targetId, "OFFLINE_DIALOG"),
        )

        dialogsCacheProvider.putString(targetId, "OFFLINE_DIALOG")
        Logger.info(TAG, "Finished removing offline dialog")
    }

    /**
     * A row must have the OFFLINE state ordinal and the given conversation id. An exception is
     * logged and gives null, which sends createSlot on to creating a new dialog.
     */
    private fun findOfflineDialog(
        targetId: String,
        brandId: String,
        conversationId: String,
    ): ConfigRecord? {
        return runCatching {
            database.query(
                null,
                "conversation_id = ? AND target_id = ? AND brand_id = ? AND state = ?",
                arrayOf(
                    conversationId,
                    targetId,
                    brandId,
                    DialogState.OFFLINE.ordinal.toString(),
                ),
                null,
                null,
                null,
                "1",
            )?.use { cursor ->
                if (cursor.moveToFirst()) ConfigRecord(cursor) else null
            }
        }.onFailure { throwable ->
            Logger.error(TAG, "Failed to query for offline dialog", throwable)
        }.getOrNull()
    }

    /**
     * The record is written through saveDialog before the log line runs. A failed insert therefore
     * stops the method before anything is logged or returned.
     */
    private fun createOfflineDialog(
        targetId: String,
        brandId: String,
        conversationId: String,
        requestId: Long,
    ): ConfigRecord {
        return ConfigRecord(targetId, brandId).apply {
            this.conversationId = conversationId
            this.dialogId = "OFFLINE_DIALOG"
            channelType = ChannelDefinitions.ChannelType.MESSAGING
            dialogType = DialogType.MAIN
            state = DialogState.OFFLINE
            ttrType = TtrType.NORMAL
            unreadMessagesCount = -1
            this.requestId = requestId
            startTimestamp = System.currentTimeMillis()
        }.also(::saveDialog).also { offlineDialog ->
            Logger.info(TAG, "Created offline dialog with id: ${offlineDialog.id}")
        }
    }

    /**
     * state and ttr_type are stored as ordinals, but dialog_type and channel_type are stored as
     * enum names. Reordering the first two enums, or renaming constants of the last two, changes
     * how stored rows read back. unread_msg_count is always written as -1, whatever value the
     * record holds.
     */
    private fun saveDialog(dialog: ConfigRecord) {
        val values = ContentValues().apply {
            put("dialog_id", dialog.id)
            put("brand_id", dialog.brandId)
            put("target_id", dialog.targetId)
            put("conversation_id", dialog.conversationId)
            put("state", dialog.state.ordinal)
            put("ttr_type", dialog.ttrType.ordinal)
            put("dialog_type", dialog.dialogType.name)
            put("channel_type", dialog.channelType.name)
            put("unread_msg_count", -1)
            put("start_timestamp", dialog.startTimestamp)
            put("request_id", dialog.requestId)
        }

        database.insert(values)
    }

    companion object {
        private const val TAG: String = "OfflineDialogRepositoryImpl"
    }
}
