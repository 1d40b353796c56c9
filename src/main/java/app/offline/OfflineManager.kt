/*
 * Handles messages queued while offline. When a dialog becomes active, the work moves to a
 * background task, which checks whether the brand has queued messages. Depending on the dialog
 * type and a behavior version read from the settings object, it sends them, discards them, or only
 * requests config. It also creates a new dialog and conversation when messages are queued but no
 * usable dialog exists. The class implements SessionSettings by delegating to that same settings
 * object, and it also calls the object directly.
 */
package app.offline

import android.util.Log
import app.conversation.CacheEntry
import app.conversation.ConfigRecord
import app.model.DialogType
import logging.Logger
import messaging.welcome.MessageRepository
import model.WelcomeMessage
import storage.ContentRepository
import storage.EntryRepository
import storage.PreferenceStore
import storage.SessionSettings
import app.database.DeferredResult
import threading.TaskRunner

internal class OfflineManager(
    private val offlineMessagesController: SessionSettings,
    private val offlineConversationRepository: ContentRepository,
    private val offlineDialogRepository: EntryRepository,
    private val offlineMessagesRepository: PreferenceStore,
    private val welcomeMessageManager: MessageRepository
) : SessionSettings by offlineMessagesController {

    /**
     * Returns at once; the dialog is processed later on TaskRunner, so callers cannot assume it is
     * finished when this returns.
     */
    fun handleActiveDialog(activeDialog: ConfigRecord) {
        TaskRunner.execute {
            processActiveDialog(activeDialog)
        }
    }

    fun deleteOfflineMessage(brandId: String, eventId: String) {
        offlineMessagesRepository.putString(brandId, eventId)
    }

    /**
     * Both flags read the same version number, so at most one is true; version 0 or any other
     * value leaves both false.
     */
    val isOfflineDialogBehavior: Boolean
        get() = offlineMessagesController.getVersion() == 2

    val isPostSurveyBehavior: Boolean
        get() = offlineMessagesController.getVersion() == 1

    /**
     * The wrapped call catches every Throwable itself, so the deferred result carries null whether
     * or not the delete succeeded.
     */
    fun clearPendingMessagesAsync(): DeferredResult<Void?> {
        return DeferredResult { this.clearPendingMessages() }
    }

    fun processOfflineMessagesAsync() {
        TaskRunner.execute { processOfflineMessages() }
    }

    /**
     * With no queued messages for the brand, the offline dialog and conversation records are still
     * cleared before returning.
     */
    private fun processActiveDialog(activeDialog: ConfigRecord) {
        if (!offlineMessagesRepository.hasKey(activeDialog.brandId)) {
            Logger.debug(TAG, "No offline messages found. Skipping offline messages processing.")
            clearOfflineDialog(activeDialog.targetId)
            return
        }
        if (activeDialog.dialogType == DialogType.POST_SURVEY) {
            handleActivePcsDialog(activeDialog)
        } else {
            // A welcome message is considered only when the dialog has no messages yet, that is a
            // count of zero or below.
            if (activeDialog.messageCount <= 0) {
                sendWelcomeMessage(activeDialog.brandId, activeDialog.dialogId)
            }
            sendOfflineMessageList(
                activeDialog,
                getOfflineMessages(activeDialog.brandId, activeDialog.dialogId)
            )
        }
    }

    // The configured behavior decides what happens to queued messages while a post-survey dialog is active.
    private fun handleActivePcsDialog(activeDialog: ConfigRecord) {
        Logger.debug(TAG, "Handling active PCS dialog.")
        // This clear runs before the version is checked, so it happens for every branch below.
        offlineMessagesRepository.clearAll()
        when (val version = offlineMessagesController.getVersion()) {
            0 -> {
                sendOfflineMessageList(
                    activeDialog,
                    getOfflineMessages(activeDialog.brandId, activeDialog.dialogId)
                )
            }

            // Version 1 discards the queue: each queued entry is invalidated by its event id, then
            // the dialog's records are removed. Nothing is sent.
            1 -> {
                for (entry in getOfflineMessages(
                    activeDialog.brandId,
                    activeDialog.dialogId
                )) {
                    offlineMessagesRepository.invalidate(entry.message.eventId)
                }
                offlineMessagesRepository.remove(activeDialog.dialogId)
                clearOfflineDialog(activeDialog.targetId)
            }

            // Version 2 only requests config for the dialog and returns; the queued entries and
            // the offline dialog records stay in place.
            2 -> {
                offlineMessagesController.fetchConfig(activeDialog.dialogId, null)
            }

            else -> {
                // Any version other than 0, 1 or 2 is treated the same as version 0.
                Logger.debug(
                    TAG,
                    "Unsupported PCS dialog behavior value: $version. Sending messages as is"
                )
                sendOfflineMessageList(
                    activeDialog,
                    getOfflineMessages(activeDialog.brandId, activeDialog.dialogId)
                )
            }
        }
    }

    private fun sendOfflineMessageList(activeDialog: ConfigRecord, list: List<CacheEntry>) {
        // The set of event ids already sent is copied into a new HashSet, so adding to it does not
        // change the set the repository returned.
        val set: MutableSet<String> =
            offlineMessagesRepository.getStringSet(getToken()).toHashSet()
        // Entries whose event id is already in the set are skipped. For example, with the set {a}
        // and entries a and b, only b is saved and the set becomes {a, b}.
        list.asSequence()
                .filterNot { set.contains(it.message.eventId) }
                .forEach { entry ->
                    Logger.debug(
                        TAG, "Sending offline message: " + Logger.toLogString(entry.message)
                    )
                    val key = entry.message.eventId
                    set.add(key)
                    offlineMessagesController.saveEntry(entry)
                }

        // The updated set is stored under the dialog's brand id, and the offline records are
        // cleared only after all entries have been saved.
        offlineMessagesRepository.putStringSet(activeDialog.brandId, set)
        clearOfflineDialog(activeDialog.targetId)
    }

    private fun sendWelcomeMessage(brandId: String, dialogId: String) {
        // The welcome message is skipped when the user is not logged in, or when the repository
        // reports this dialog as dismissed.
        if (!offlineMessagesController.isLoggedIn()) {
            Logger.debug(TAG, "Offline welcome message is disabled.")
            return
        }

        if (offlineMessagesRepository.isDismissed(dialogId)) {
            Logger.debug(
                TAG, "Offline welcome message was already added to database."
            )
            return
        }

        val welcomeMessage = welcomeMessageManager.getMessage(brandId)
        if (welcomeMessage.messageFrequency == WelcomeMessage.MessageFrequency.EVERY_CONVERSATION) {
            Logger.debug(
                TAG, "Welcome message is set for every conversation. Processing..."
            )
            offlineMessagesController.logEvent(brandId, dialogId, welcomeMessage)
        } else if (offlineConversationRepository.getSize() < 2) {
            Logger.debug(
                TAG, "Welcome message frequency is set to first conversation. Processing..."
            )
            offlineMessagesController.logEvent(brandId, dialogId, welcomeMessage)
        } else {
            Logger.debug(TAG, "Welcome message should not be shown for this flow.")
        }
    }

    /**
     * The same id is used as the key in both the dialog repository and the conversation
     * repository.
     */
    private fun clearOfflineDialog(dialogId: String) {
        Logger.debug(TAG, "Clear offline dialog and conversation")
        offlineDialogRepository.deleteByKey(dialogId)
        offlineConversationRepository.deleteItem(dialogId)
    }

    private fun clearPendingMessages(): Void? {
        Log.d(TAG, "Started removing pending offline messages")
        try {
            offlineMessagesRepository.delete(getToken())
            Log.d(TAG, "Pending offline messages successfully deleted")
        } catch (e: Throwable) {
            Log.d(TAG, "Error occurred while clearing pending offline messages.")
        }
        return null
    }

    private fun processOfflineMessages() {
        // The checks run in order: first-run flag, non-empty token, then queued messages. The
        // first one that fails ends processing without creating anything.
        if (!offlineMessagesController.isFirstRun()) {
            Logger.debug(
                TAG,
                "Offline mode is disabled. Skipping sending offline messages."
            )
            return
        }

        val brandId = offlineMessagesController.getToken()
        if (brandId.isEmpty()) {
            Logger.debug(
                TAG,
                "Brand id is empty. Skipping sending offline messages."
            )
            return
        }
        if (!offlineMessagesRepository.hasKey(brandId)) {
            Logger.debug(
                TAG,
                "No offline messages found. Skipping creation of new conversation."
            )
            return
        }
        var configRecord: ConfigRecord? = offlineDialogRepository.getCurrent()
        // A missing current dialog, a closed one, or one with either placeholder id falls back to
        // a lookup by brand id.
        if (configRecord == null
            || configRecord.dialogId == "OFFLINE_DIALOG"
            || configRecord.dialogId == "TEMP_DIALOG"
            || configRecord.isClosed
        ) {
            configRecord = offlineDialogRepository.getByKey(brandId)
        }
        // A new dialog is created only when both lookups return null; the last-updated value is
        // then reset to 0.
        if (configRecord == null) {
            configRecord = createConversationRequest().get()
            Logger.debug(
                TAG,
                "Sending new conversation request for offline dialog: $configRecord"
            )
            offlineMessagesController.setLastUpdated(0)
        }
    }

    private fun getOfflineMessages(brandId: String, dialogId: String): List<CacheEntry> {
        // Each call first removes the entry for the dialog id, then reads the brand's entries for
        // the keys stored in its string set.
        offlineMessagesRepository.removeEntry(dialogId)
        return offlineMessagesRepository.getEntriesForKeys(brandId, offlineMessagesRepository.getStringSet(brandId))
    }

    private fun createActiveDialog(firstMessageTime: Long): ConfigRecord {
        // Both values come from the same getToken call, so the conversation and the slot are
        // created with equal id and token.
        val id = offlineMessagesController.getToken()
        val token = offlineMessagesController.getToken()
        val conversation = offlineConversationRepository.saveEntry(token, id, firstMessageTime)
        return offlineDialogRepository.createSlot(token, id, conversation.conversationId, firstMessageTime)
    }

    /**
     * JvmOverloads also gives Java callers a no-argument overload, which uses a first message time
     * of 0.
     */
    @JvmOverloads
    fun createConversationRequest(firstMessageTime: Long = 0): DeferredResult<ConfigRecord> {
        return DeferredResult<ConfigRecord> {
            createActiveDialog(firstMessageTime)
        }
    }

    companion object {
        private const val TAG = "OfflineManager"
    }
}
