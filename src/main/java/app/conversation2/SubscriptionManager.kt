/*
 * Tracks which dialogs have a pending message subscription and announces, by local broadcast, when
 * the first event for each arrives. subscribe records the dialog and schedules a SubscribeRequest
 * with a SubscriptionCallback. consumeEvent later turns the pending entry off and broadcasts
 * success, while the callback's failure path broadcasts through sendCompletedEvent. A separate
 * per-dialog flag is handed out by takeRequestedFlag.
 */
package app.conversation2

import android.os.Bundle
import app.content.LocalBroadcast
import logging.Logger
import messaging.MessagingController
import requests.SubscribeRequest
import scheduler.TaskScheduler

class SubscriptionManager {
    /**
     * Maps dialogId to true while waiting for the first event and to false after consumeEvent. The
     * key stays until clearSubscriptions, so the dialog is not subscribed again before then.
     */
    private val subscriptions = HashMap<String, Boolean>()
    private val dialogFlags = HashMap<String, Boolean>()

    fun subscribe(controller: MessagingController, brandID: String, conversationId: String, dialogId: String,
                  offset: Int, requestedFlag: Boolean) {
        var offset = offset
        //A missing offset (-1) subscribes from sequence 0
        if (offset == -1) {
            offset = 0
        }

        val baseDomain = controller.accountResolver.getConnectionUrl(brandID)
        if (baseDomain != null) {
            if (!subscriptions.containsKey(dialogId)) {
                Logger.warn(TAG,"Adding subscription for dialogId: $dialogId from seq: $offset")
                subscriptions[dialogId] = true
                dialogFlags[dialogId] = requestedFlag

                val request = SubscribeRequest(baseDomain, conversationId, dialogId, offset)
                request.callback = SubscriptionCallback(request, controller, dialogId)
                TaskScheduler.getInstance().schedule(request)
            } else {
                Logger.warn(TAG,"Already added subscription for dialogId: $dialogId Subscription already exists!")
            }
        } else {
            Logger.warn(TAG,"The brand (wih ID: $brandID) has no connection URL!")
        }
    }

    /**
     * Leaves dialogFlags in place, so takeRequestedFlag keeps its earlier answers.
     */
    fun clearSubscriptions() {
        subscriptions.clear()
    }

    fun consumeEvent(dialogId: String): Boolean {
        // True only for the first event after subscribe; unknown or already consumed dialogs
        // return false and send nothing.
        val consumed = subscriptions[dialogId] ?: false
        if (consumed) {
            Logger.warn(TAG,"onReceivedEvent! sending intent notification received for dialogId: $dialogId")
            val extras = Bundle()
            extras.putBoolean(successKey, true)
            LocalBroadcast.sendBroadcastWithExtras(completedEventKey + dialogId, extras)
            subscriptions[dialogId] = false
        }
        return consumed
    }

    /**
     * Returns the stored flag, or false when none is stored, then sets it to true, so only the
     * first call can return false.
     */
    fun takeRequestedFlag(conversationId: String): Boolean {
        val result = dialogFlags[conversationId] ?: false
        dialogFlags[conversationId] = true //Set flag to true, so subsequent calls return true
        return result
    }

    companion object {
        private const val TAG: String = "SubscriptionManager"
        private const val TASK_SUCCESS_KEY: String = "TASK_SUCCESS"
        private const val TASK_ERROR_MESSAGE_KEY: String = "TASK_ERROR_MESSAGE"
        private const val MESSAGE_EVENT_COMPLETED_KEY: String = "MESSAGE_EVENT_COMPLETED"

        val successKey: String
            get() = TASK_SUCCESS_KEY
        @JvmStatic
        val errorKey: String
            get() = TASK_ERROR_MESSAGE_KEY
        val completedEventKey: String
            get() = MESSAGE_EVENT_COMPLETED_KEY

        /**
         * Uses the same action name as consumeEvent, completedEventKey followed by the id, so
         * receivers tell failure from success by the successKey extra.
         */
        fun sendCompletedEvent(conversationId: String) {
            val extras = Bundle()
            extras.putBoolean(successKey, false)
            LocalBroadcast.sendBroadcastWithExtras(completedEventKey + conversationId, extras)
        }
    }
}
