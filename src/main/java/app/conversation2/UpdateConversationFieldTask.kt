/*
 * On a step-up, swaps the consumer participant on the brand's latest open conversation by sending
 * a REMOVE for the old consumer id and an ADD for the new one. execute first checks the device
 * record, then calls buildConversationFields, which also fills cachedConversationId, and only then
 * validates that id and the socket url. The request is sent through UpdateFieldsRequest on the
 * TaskScheduler. Missing data and the known step-up failure message are reported to the connection
 * manager as STEP_UP_FAILURE and still end with callback.onSuccess. Only other send errors fail
 * the task.
 */
package app.conversation2

import core.Callback2
import conversation.ConversationField
import errors.codes.ErrorCode
import logging.Logger
import messaging.ConnectionError
import messaging.MessagingController
import messaging.ServiceOperation
import requests.UpdateFieldsRequest
import scheduler.TaskScheduler

internal class UpdateConversationFieldTask(val controller: MessagingController) : CallbackTask() {
    private val tag: String = "UpdateConversationFieldTask"
    /**
     * This is set only by buildConversationFields, and only when all three ids are present, so
     * execute must read it after that call.
     */
    private var cachedConversationId: String? = null

    /**
     * This is compared only after all whitespace is stripped, so differences in spacing, such as
     * the double space, do not prevent a match.
     */
    private val consumerStepUpFailureMessage =
        "Failed to update conversation field, response: Consumer step up failed.  User already has open conversation"
    private val participantsChangeField = "ParticipantsChange"
    private val addOperation = "ADD"
    private val removeOperation = "REMOVE"
    private val consumerType = "CONSUMER"

    /**
     * Returns either two entries, REMOVE for the old consumer then ADD for the new one, or an
     * empty list. Exceptions while reading storage are logged, not thrown, and also produce an
     * empty list.
     */
    private fun buildConversationFields(): ArrayList<ConversationField> {
        val conversationFieldList: ArrayList<ConversationField> = ArrayList()
        try {
            val oldConsumerId = controller.storage?.consumerId
            val newConsumerId = controller.storage?.getConsumerId(brandId)
            val conversationId =
                controller.conversationsManager?.getLatestOpenConversationId(brandId)
            if (
                oldConsumerId.isNullOrEmpty() ||
                newConsumerId.isNullOrEmpty() ||
                conversationId.isNullOrEmpty()
            ) {
                Logger.warn(
                    tag,
                    "Missing data to form ConversationField. oldConsumerId: $oldConsumerId, newConsumerId: $newConsumerId, " +
                        "cachedConversationId: $conversationId"
                )
            } else {
                // The conversation id is cached here so execute can pass the same id that the
                // fields were built against.
                cachedConversationId = conversationId
                conversationFieldList.add(
                    ConversationField(
                        participantsChangeField,
                        removeOperation,
                        oldConsumerId,
                        consumerType
                    )
                )
                conversationFieldList.add(
                    ConversationField(participantsChangeField, addOperation, newConsumerId, consumerType)
                )
            }
        } catch (e: Exception) {
            Logger.warn(tag, "Failed to get data to form ConversationField. $e")
        }
        return conversationFieldList
    }

    /**
     * The regex removes every whitespace character, and a null input gives an empty string. For
     * example, "a b\tc" becomes "abc".
     */
    private fun stripSpaces(input: String?): String = input?.replace("\\s".toRegex(), "") ?: ""

    override fun execute() {
        val deviceRecord = controller.accountResolver.getDeviceRecord(brandId)
        // Only skip when step up is explicitly disabled; a missing record still proceeds
        if (deviceRecord?.isStepUpEnabled == false) {
            callback.onSuccess()
            return
        }

        Logger.info(tag, "Step up is enabled. Send request to update conversation participants")
        val conversationFieldList = buildConversationFields()
        val webSocketListenerUrl: String? = controller.accountResolver.getSocketUrl(brandId)
        // If any of the three values is missing, nothing is sent.
        if (conversationFieldList.isEmpty() || webSocketListenerUrl.isNullOrEmpty() || cachedConversationId.isNullOrEmpty()) {
            Logger.warn(
                tag,
                "Cannot update conversation field. conversationFieldList size: ${conversationFieldList.size}, socketUrl: $webSocketListenerUrl, conversationId: $cachedConversationId"
            )
            controller.connectionManager?.onConnectionError(
                brandId,
                ConnectionError.STEP_UP_FAILURE,
                Exception("Failed to update conversation field. Missing data.")
            )
            // The task still reports success here; the failure surfaces only through the
            // connection manager error above.
            callback.onSuccess()
            return
        }

        val updateFieldsRequest = UpdateFieldsRequest(
            webSocketListenerUrl,
            cachedConversationId!!,
            conversationFieldList
        )

        // The response handler is attached before the request is handed to the scheduler at the
        // end of execute.
        updateFieldsRequest.send(object : Callback2<String?, Throwable?> {
            override fun onSuccess(response: String?) {
                Logger.debug(tag, "Successfully updated conversation fields: $response")
                // The device record is fetched again at response time, and the pending flag is
                // cleared on both the success and the error path.
                val deviceRecord = controller.accountResolver.getDeviceRecord(brandId)
                deviceRecord?.isStepUpPending = false
                callback.onSuccess()
            }

            override fun onError(t: Throwable?) {
                Logger.error(
                    tag,
                    ErrorCode.ERR_00000164,
                    "Failed to update conversation field, response: $t"
                )
                val deviceRecord = controller.accountResolver.getDeviceRecord(brandId)
                deviceRecord?.isStepUpPending = false
                // A known step-up failure is reported to the connection manager instead of failing the task
                if (t?.message.isNullOrEmpty() || stripSpaces(t?.message) != stripSpaces(consumerStepUpFailureMessage)) {
                    callback.onFailure(ServiceOperation.UPDATE_CONVERSATION_FIELD, t)
                } else {
                    controller.connectionManager?.onConnectionError(
                        brandId,
                        ConnectionError.STEP_UP_FAILURE,
                        t
                    )
                    callback.onSuccess()
                }
            }
        })

        Logger.debug(tag, "Updating conversation participants")
        // The request runs on the scheduler, so execute returns before either response handler is
        // called.
        TaskScheduler.getInstance().schedule(updateFieldsRequest)
    }
}
