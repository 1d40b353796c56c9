/*
 * Builds a closed-session payload for a cobrowse dialog and queues an end-call request on the
 * shared task scheduler, passing the callback on to that request.
 */
package app.call

import requests.EndCallRequest
import org.json.JSONObject
import scheduler.TaskScheduler
import core.Callback2
import core.Command

internal class EndCallTask(
    private val socketUrl: String,
    private val cobrowseDialogId: String,
    private val conversationId: String,
    private val videoCall: Boolean,
    private var callback: Callback2<Int, Exception>?
) : Command {

    override fun execute() {
        // For example, videoCall true gives VIDEO_CALL and false gives AUDIO_CALL.
        val mode = if (videoCall) "VIDEO_CALL" else "AUDIO_CALL"
        val p = JSONObject()
        p.put("sessionState", "CLOSED")
        p.put("dialogId", cobrowseDialogId)
        p.put("mode", mode)
        p.put("notificationKey", "ended_by_consumer")
        val request = EndCallRequest(socketUrl, cobrowseDialogId, conversationId, p, callback)
        // This only enqueues the request; the callback is not invoked here.
        TaskScheduler.getInstance().enqueue(request)
    }

    companion object
}
