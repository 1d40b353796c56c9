/*
 * Builds the "ms.SubscribeMessagingEvents" request. populateBody fills the inherited body with the
 * dialog and conversation ids, then nests that body under "body" in the outgoing object. Response2
 * keeps the raw reply JSON.
 */
package app.messaging2

import org.json.JSONObject
import remote.BaseResponse

class SubscribeMessagingEventsRequest(
    private val conversationId: String,
    private val dialogId: String,
    private val fromSeq: Int?
) : BaseRequest() {

     private val eventName: String = "ms.SubscribeMessagingEvents"

    override fun getEventName(): String {
        return eventName
    }

    override fun populateBody(obj: JSONObject?) {
        body?.put("dialogId", dialogId)
        body?.put("conversationId", conversationId)
        // fromSeq is left out of the body entirely when it is null.
        fromSeq?.let {
            body?.put("fromSeq", it)
        }
        obj?.put("body", body)
    }

    class Response2(obj: JSONObject) : BaseResponse<Unit>(obj) {
        internal val body = obj
    }
}
