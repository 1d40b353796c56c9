/*
 * Passes the Long unchanged to the service state's getFileByMessageRowId and returns that result.
 */
package app.messaging

import app.conversation.FileMessage
import messaging.MessagingController

class MessageRepositoryImpl(private val messaging: MessagingController) : MessageRepository {

    override fun getMessagesSince(timestamp: Long): FileMessage {
        return messaging.serviceState.getFileByMessageRowId(timestamp)
    }
}
