/*
 * Handles the answer to one dialog subscribe request and removes itself from that request on
 * either outcome. A failure broadcasts the dialog's completed event with success false through
 * SubscriptionManager. Success moves to the main thread and refreshes the chat state, but only if
 * the requested dialog is still the active one.
 */
package app.conversation2

import messaging.MessagingController
import app.messaging2.SubscribeMessagingEventsRequest
import requests.SubscribeRequest
import scheduling.ResponseCallback
import threading.TaskRunner

internal class SubscriptionCallback internal constructor(
    private val request: SubscribeRequest,
    private val controller: MessagingController,
    private val requestedDialogId: String
) : ResponseCallback<SubscribeMessagingEventsRequest.Response2> {
    override fun onError() {
        SubscriptionManager.sendCompletedEvent(requestedDialogId)
        request.unsubscribe(this)
    }

    override fun onSuccess(data: SubscribeMessagingEventsRequest.Response2?) {
        TaskRunner.runOnMain(::updateDialogState)
        request.unsubscribe(this)
    }

    // Refreshes the chat state when the subscribed dialog is the active one
    private fun updateDialogState() {
        val activeAgent = controller.dialogManager.getConfig()
        if (activeAgent != null && activeAgent.dialogId == requestedDialogId) {
            val stateManager = controller.chatStateManager
            stateManager.setEnabled(true)
            stateManager.handleActiveDialog(activeAgent)
        }
    }
}
