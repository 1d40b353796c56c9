/*
 * Sends an incoming push to a callback from one of two sources: a push message held by
 * mPushNotificationsEventsWrapper, or a bundle extra on the activity intent. The wrapper's message
 * wins, and the intent bundle is read only when there is no such message.
 * mPushNotificationsEventsWrapper is lateinit, so it must be set before getPushMessage or any
 * handle call runs.
 */
package push

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.web.PushEventsWrapper
import com.urbanairship.push.PushMessage

internal class PushIntentHandler(private val activity: Activity) {

    internal interface PushCallback {
        fun onMessageReceived(pushMessage: PushMessage, key: String?, value: String?)
        fun onBundleReceived(bundle: Bundle, type: String)
    }

    lateinit var mPushNotificationsEventsWrapper: PushEventsWrapper

    private fun Intent.getPushBundle(): Bundle? = getBundleExtra(BUNDLE_KEY_PUSH_MESSAGE)
    /**
     * Gives null when the message, its actions or the entry for tagName is missing, or when
     * actions is empty.
     */
    private fun PushMessage?.getTagValue(tagName: String?): String? = this?.actions?.takeIf { it.isNotEmpty() }?.get(tagName)?.string
    private fun PushMessage?.getFirstKey(): String? = this?.actions?.keys?.firstOrNull()

    private fun getPushMessage(): PushMessage? {
        return mPushNotificationsEventsWrapper.getPushMessage()
    }

    /**
     * Get the 'marketing_url' from a bundle and replace all html tags
     * @return the message without html tags.
     */
    fun getMarketingUrl(message: Bundle): String {
        return message.getString("marketing_url")?.let {
            Uri.decode(it).stripHtml()
        }.orEmpty()
    }

    /**
     * Handle push received intent and remove the push message extra.
     */
    fun handleCurrentIntent(callback: PushCallback) = handleIntent(callback = callback)

    /**
     * Handle push received intent and remove the push message extra.
     */
    fun handleIntent(intent: Intent = activity.intent, callback: PushCallback) {
        getPushMessage()?.let {
            val key = it.getFirstKey()
            // The key is the first action key; the value is that action's string, or null.
            callback.onMessageReceived(it, key, it.getTagValue(key))
        } ?: run {
            intent.getPushBundle()?.let {
                // Removing the extra means a later call on the same intent no longer sees this
                // bundle.
                intent.removeExtra(BUNDLE_KEY_PUSH_MESSAGE)
                val type = it.getString("type")
                // A bundle with no type is reported with an empty type string.
                callback.onBundleReceived(it, type ?: "")
            }
        }
    }

    companion object {
        private const val BUNDLE_KEY_PUSH_MESSAGE = "EXTRA_ADOBE_PUSH_MESSAGE"
    }
}
