/*
 * Adapts a MessagingController to SessionSettings for offline messaging. Feature switches come
 * from Config resources, two volatile flags hold session state, and every other call is forwarded
 * to the controller. The flags are bare set/get pairs: setEnabled feeds isSyncEnabled, and
 * setNotificationsEnabled feeds isOnline. The brand id from getToken is used both when closing
 * dialogs and as two of the arguments of the scheduled creation request. saveEntry resends a
 * queued message and takes the file path when a file message is attached.
 */
package app.offline

import core.Callback2
import config.Config
import com.dalribex.R
import app.conversation.AuthRequester
import app.conversation.CacheEntry
import app.conversation.ChatMessage
import app.conversation.FileMessage
import requests.ConversationCreateRequest
import scheduler.TaskScheduler
import model.WelcomeMessage
import messaging.MessagingController
import storage.SessionSettings

internal class OfflineMessagingController(
    private val mMessaging: MessagingController,
) : SessionSettings {

    @Volatile
    private var offlineActive: Boolean = false
    @Volatile
    private var offlineWelcomeSent: Boolean = false
    private val welcomeMessageSender = AuthRequester(mMessaging)

    override fun isLoggedIn(): Boolean =
        Config.getBoolean(R.bool.lp_is_offline_welcome_message_enabled)

    override fun isOnline(): Boolean =
        offlineWelcomeSent

    /**
     * The welcome message is sent with OFFLINE status through the one AuthRequester built at
     * construction.
     */
    override fun logEvent(brandId: String, dialogId: String, welcomeMessage: WelcomeMessage) {
        welcomeMessageSender.send(
            brandId,
            welcomeMessage,
            dialogId,
            ChatMessage.MessageStatus.OFFLINE,
        )
    }

    override fun getVersion(): Int =
        Config.getInt(R.integer.lp_offline_messages_for_pcs_behavior)

    /**
     * Closes the given dialog for the current brand id. The callback may be null and is passed on
     * as it is.
     */
    override fun fetchConfig(dialogId: String, callback: Callback2<Int, Exception>?) {
        mMessaging.closeDialogWithCallback(getToken(), dialogId, callback)
    }

    override fun getToken(): String =
        mMessaging.brandId

    override fun isSyncEnabled(): Boolean =
        offlineActive

    override fun setEnabled(enabled: Boolean) {
        offlineActive = enabled
    }

    /**
     * The request uses the current brand id for two of its arguments and the fixed temporary
     * conversation and dialog ids.
     */
    override fun setLastUpdated(sentAt: Long) {
        val brandId = getToken()
        val task = ConversationCreateRequest(
            mMessaging,
            brandId,
            brandId,
            "TEMP_CONVERSATION",
            "TEMP_DIALOG",
        )

        // sentAt is both this request's user time and the value recorded on the conversations
        // manager just before scheduling.
        task.setUserTime(sentAt)

        mMessaging.conversationsManager.setTimestamp(sentAt)

        val taskScheduler: TaskScheduler = TaskScheduler.instance()
        taskScheduler.schedule(task)
    }

    override fun setNotificationsEnabled(isOAuth: Boolean) {
        offlineWelcomeSent = isOAuth
    }

    override fun isFirstRun(): Boolean =
        Config.getBoolean(R.bool.lp_is_offline_messaging_enabled)

    override fun saveEntry(message: CacheEntry) {
        val chatMessage: ChatMessage = message.message
        val outboundMessage: FileMessage? = message.fileMessage

        // Without a file message the default resend is used. Otherwise the file's row id is passed
        // along, so attachments go down the file path. Both calls pass true.
        if (outboundMessage == null) {
            mMessaging.resendMessageDefault(
                chatMessage.eventId,
                chatMessage.dialogId,
                chatMessage.type,
                true,
            )
        } else {
            mMessaging.resendMessage(
                chatMessage.eventId,
                chatMessage.dialogId,
                outboundMessage.fileRowId,
                chatMessage.type,
                true,
            )
        }
    }
}
