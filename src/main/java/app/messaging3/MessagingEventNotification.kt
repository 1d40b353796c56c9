/*
 * Response type that reads the "changes" array under "body" into MessageEvent objects, skipping
 * any entry that MessageEvent rejects.
 */
package app.messaging3

import com.evdedex.api.exception.BadMessageException
import logging.Logger
import messaging.MessagingController
import notifications.MessagingNotification
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import remote.BaseResponse

class MessagingEventNotification: BaseResponse<ArrayList<MessageEvent>> {

    private var changes: ArrayList<MessageEvent>

    @Throws(JSONException::class)
    constructor(json: JSONObject): super(json) {

        // A missing "body" or "changes" throws JSONException out of the constructor; per entry
        // only BadMessageException is caught, so a rejected entry is logged and dropped and the
        // list can be shorter than the array.
        val jsonEvents: JSONArray = json.getJSONObject("body").getJSONArray("changes")
        changes = ArrayList(jsonEvents.length())

        for(i in 0 until jsonEvents.length()) {
            try {
                changes.add(MessageEvent(jsonEvents.getJSONObject(i)))
            } catch (e: BadMessageException) {
                Logger.instance.error("MessagingEventNotification", "Bad message : ", e)
            }
        }
    }

    /**
     * Returns the internal list itself, so changes a caller makes are seen here.
     */
    override fun getResponse(): ArrayList<MessageEvent> {
        return changes
    }

    companion object {
        fun getTypeName(): String {
            return "ms.MessagingEventNotification"
        }

        fun createNotification(messaging: MessagingController): MessagingNotification {
            return MessagingNotification(messaging)
        }
    }
}
