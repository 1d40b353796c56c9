package push.parsing

import android.content.Context
import logging.Logger
import push.ChatMessage

/** Turns the data of a messaging push into a [ChatMessage]; a push without a message gives null. */
object PushMessageParser {
    @JvmStatic
    fun parse(brandId: String, context: Context, data: Map<String, String>?): ChatMessage? {
        val message = data?.get("message")
        if (message.isNullOrEmpty()) {
            Logger.warn("PushMessageParser", "Push has no message: ignored")
            return null
        }
        return ChatMessage(brandId, message, data["conversationId"], data["authKey"]).apply {
            data["ttrEnabled"]?.let { ttrConfig = ChatMessage.TtrConfig(it.toBoolean()) }
        }
    }
}
