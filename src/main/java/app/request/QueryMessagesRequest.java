/*
 * Fetches all message events of one conversation from the messaging history service and feeds them
 * into the dialog manager grouped by dialog. execute sends an authorized GET and marks the
 * conversation pending. The listener parses messageEventRecords, dispatchMessages splits the
 * events per dialog ID, and a ResultCollector gathers one Boolean per dialog for onMessagesFetched
 * to turn into success or failure. Each completion clears the pending mark and posts the outcome
 * to the main thread through the callback inherited from CallRequestBase, which also supplies the
 * controller, accountId, conversationId, dialogId and updateUi fields.
 */
package app.request;

import android.net.Uri;
import android.text.TextUtils;

import app.call.CallRequestBase;
import core.Callback2;
import app.content.ResultCollector;
import app.conversation.ConfigRecord;
import app.conversation.DeviceRecord;
import app.http2.HttpHandler;
import app.messaging2.MessageListParser;
import app.messaging3.MessageEvent;
import threading.TaskRunner;
import app.tracing.TraceType;

import errors.codes.ErrorCode;
import logging.LogCategory;
import logging.Logger;

import http.GetRequest;
import http.HttpRequest;

import messaging.MessagingController;
import messaging.ServiceOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryMessagesRequest extends CallRequestBase {

    public QueryMessagesRequest(MessagingController controller, String accountId, String conversationId,
                                String dialogId, boolean updateUi) {
        super(controller, accountId, conversationId, dialogId, updateUi);
    }

    /**
     * Reports failure under ServiceOperation.QUERY_MESSAGES. It runs on the main thread, and only
     * after its callers have checked the callback for null.
     */
    private void notifyError(Exception cause) {
        callback.onFailure(ServiceOperation.QUERY_MESSAGES, cause);
    }

    private void notifySuccess() {
        callback.onSuccess();
    }


    /**
     * Null entries count as success, and a single false makes the whole query fail with the
     * generic exception built in complete. For example, true, null, false gives failure, while
     * true, null gives success.
     */
    private void onMessagesFetched(ArrayList<Boolean> results) {
        boolean allSucceeded = true;
        for (Boolean res: results) {
            if (res != null)
                allSucceeded &= res;
        }

        if (allSucceeded) {
            completeSuccess();
        } else {
            complete(null);
        }
    }

    /**
     * A null cause means some dialog failed without an exception, so a generic one is created. The
     * pending state is cleared before notifying, even when there is no callback.
     */
    private void complete(final Exception cause) {
        clearPending();
        if (callback != null) {
            final Exception exception;
            if (cause == null) {
                exception = new Exception("unexpected QueryMessages");
            } else {
                exception = cause;
            }

            TaskRunner.runOnMain(() -> notifyError(exception));
        }
    }

    private void completeSuccess() {
        clearPending();
        if (callback != null) {
            TaskRunner.runOnMain(this::notifySuccess);
        }
    }

    /**
     * Runs on every completion of a sent request, after markPending incremented the conversation's
     * request counter. Both methods skip an empty conversationId.
     */
    private void clearPending() {
        // Clearing the pending state for conversations
        if (!TextUtils.isEmpty(conversationId))
            controller.conversationsManager.removeUpdateRequest(conversationId);
    }

    private void markPending() {
        if (!TextUtils.isEmpty(conversationId)) {
            //this = conversation will be marked pending until fetching of messages is done
            controller.conversationsManager.incrementRequestCounter(conversationId);
        }
    }

    /**
     * The map is seeded with this request's dialogId, so that dialog always gets an
     * onMessagesQueried call, even with no messages. For example, messages for dialogs A, A and B
     * with this.dialogId C give three groups: C empty, A with two and B with one, hence three
     * tickets.
     */
    private void dispatchMessages(ArrayList<MessageEvent> messages) {
        Map<String, ArrayList<MessageEvent>> messagesByDialogId = new HashMap<>();
        messagesByDialogId.put(this.dialogId, new ArrayList<MessageEvent>());

        for (MessageEvent item : messages) {
            if (TextUtils.isEmpty(item.dialogId)) {
                Logger.instance.logCategory("QueryMessagesINCACommand", LogCategory.DIALOGS, ErrorCode.ERR_000000CD, "Dialog ID of message is empty after fetching from INCA");
                // A message without a dialog ID is filed under the conversation ID. That ID forms
                // its own group unless it equals this.dialogId.
                item.dialogId = this.conversationId;
            }
            if (!messagesByDialogId.containsKey(item.dialogId)) {
                messagesByDialogId.put(item.dialogId, new ArrayList<MessageEvent>());
            }
            messagesByDialogId.get(item.dialogId).add(item);
        }

        // onMessagesFetched receives the results this collector gathers. Each dialog group below
        // takes one ticket, which its callback completes with true or false.
        ResultCollector<Boolean> ticketCollector = new ResultCollector<Boolean>(this::onMessagesFetched);

        for (Map.Entry<String, ArrayList<MessageEvent>> entry : messagesByDialogId.entrySet()) {
            ResultCollector<Boolean>.Ticket ticket = ticketCollector.newTicket();
            if(entry.getValue().isEmpty()) {
                Logger.instance.logCategory("QueryMessagesINCACommand", LogCategory.DIALOGS, ErrorCode.ERR_000000CE, "Received empty messages list.");
            }
            // Each ticket is completed only from this callback, so the final result depends on
            // every dialog call reporting back.
            controller.dialogManager.onMessagesQueried(entry.getKey(), entry.getValue(), true,
                    updateUi, new Callback2<ConfigRecord, Exception>() {
                @Override
                public void onSuccess(ConfigRecord configRecord) {
                    ticket.complete(true);
                }

                @Override
                public void onError(Exception e) {
                    ticket.complete(false);
                }
            });
        }
    }

    /**
     * Fetches the messages of this conversation from the messaging history service.
     */
    @Override
    public void execute() {

        // Query INCA for the message events of the conversationId
        String msgHistoryUrl = controller.accountResolver.getConfig(accountId, "msgHist");

        if(!TextUtils.isEmpty(msgHistoryUrl)) {
            String rawUrl = String.format("https://%s/messaging_history/api/account/%s/conversations/conversation/content/%s", msgHistoryUrl, this.accountId, "search");
            Uri.Builder incaUriBuilder = Uri.parse(rawUrl).buildUpon();

            incaUriBuilder.appendQueryParameter("conversationId", conversationId);
            incaUriBuilder.appendQueryParameter("source", "SDK_Android_History");

            String incaBaseUrl = incaUriBuilder.build().toString();
            Logger.instance.debug("QueryMessagesINCACommand", "Getting inca messages url " + incaBaseUrl);
            HttpRequest incaRequest = new GetRequest(incaBaseUrl, TraceType.INCA_GET_CONV_MESSAGES_REQ);

            DeviceRecord accInfo = controller.accountResolver.getDeviceRecord(accountId);
            // A missing device record still sends the request, with an empty bearer token.
            String accessToken = accInfo == null ? "" : accInfo.getAccessToken();
            incaRequest.addHeader("Authorization", "Bearer " + accessToken);
            incaRequest.setTags(controller.accountResolver.getTags(accountId));
            incaRequest.setTimeout(30000);

            incaRequest.setListener(new Callback2<String, Exception>() {

                @Override
                public void onSuccess(String s) {
                    Logger.instance.debug("QueryMessagesINCACommand", "onSuccess with INCA history response details " + s);

                    if (TextUtils.isEmpty(s)) {
                        // An empty body carries no history, so the request completes as a failure.
                        complete(new Exception("Empty INCA history response"));
                        return;
                    }

                    try {
                        JSONObject rootJson = new JSONObject(s);
                        // optJSONArray gives null when messageEventRecords is absent, and that
                        // null goes to MessageListParser unchanged.
                        JSONArray jsonMessageEvents = rootJson.optJSONArray("messageEventRecords");
                        ArrayList<MessageEvent> items = new MessageListParser(jsonMessageEvents).parse();


                        dispatchMessages(items);
                    } catch (JSONException e) {
                        // A parse failure is logged and reported as a failure.
                        Logger.instance.error("QueryMessagesINCACommand", ErrorCode.ERR_000000CB, "JSONException while parsing " + s, e);
                        complete(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Logger.instance.error("QueryMessagesINCACommand", ErrorCode.ERR_000000CC, "Exception", e);

                    complete(e);
                }
            });

            HttpHandler.send(incaRequest);

            // The pending mark is set only when a request was sent. Without the msgHist host
            // nothing is sent and a failure is reported.
            markPending();
        } else if (callback != null) {
            // With no host nothing is marked pending, so no clearPending follows. The failure is
            // still delivered on the main thread.
            TaskRunner.runOnMain(() -> notifyError(new Exception("msgHist host is not configured")));
        } // end if
    }

}
