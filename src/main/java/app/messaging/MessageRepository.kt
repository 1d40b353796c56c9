/*
 * Fetches one FileMessage for a Long key.
 */
package app.messaging

import app.conversation.FileMessage

interface MessageRepository {

    fun getMessagesSince(giveMePrimaryKeyGreaterThan: Long): FileMessage

}
