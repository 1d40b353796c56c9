/*
 * Sends a list of JSON events as one JSON array in an authenticated POST to an events endpoint for
 * one account, and passes the outcome on to an optional callback. execute builds the array, fills
 * the URL from domain and accountId, and adds a bearer token, tags and a listener before handing
 * the request to HttpHandler.send. A null or empty events list sends nothing and never calls the
 * callback.
 */
package app.request2

import app.http2.HttpHandler
import app.tracing.TraceType
import body.JsonArrayBody
import http.PostRequest
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import core.Callback2
import core.Command

class EventManagerRequest(
    private val domain: String?,
    private val accountId: String,
    private val token: String,
    private val events: List<JSONObject>?,
    private val tags: List<String>?,
    val callback: Callback2<String, Exception>?) : Command {

    override fun execute() {
        // Nothing is sent when there are no events
        if(events == null || events.isEmpty()) {
            Logger.warn(TAG, "Domain or Message is empty. Did not send log to event manager.")
            return
        }

        val eventsArray = JSONArray()
        for (event in events) {
            Logger.debug(TAG, "sending event: $event")
            eventsArray.put(event)
        }

        val urlPath = String.format(EVENTS_URL, domain, accountId)
        val request = PostRequest(urlPath, TraceType.HTTP_REQUEST).apply {
            addHeader("Authorization", "Bearer $token")
            setResult(JsonArrayBody(eventsArray))
            setTags(tags)
            // The listener always logs the result and then forwards it; with a null callback the
            // result is only logged.
            setListener(object : Callback2<String, Exception> {

                override fun onError(e: Exception) {
                    Logger.error(TAG, "Error uploading report to event manager.", e)
                    callback?.onError(e)
                }

                override fun onSuccess(response: String) {
                    Logger.info(TAG, "Successfully uploaded report to event manager.")
                    callback?.onSuccess(response)
                }
            })
        }
        HttpHandler.send(request)
    }

    companion object {

        private const val TAG = "EventManagerRequest"

        private const val EVENTS_URL = "https://%s/api/account/%s/events"
    }
}
