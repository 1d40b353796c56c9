/*
 * Sends a consumer text message, choosing at execute time between storing it offline, opening a
 * new conversation for it, or storing and publishing it in the active dialog. Rows are stored
 * through formManager.addMessageAsync, with a second SYSTEM_MASKED row when the text was masked.
 * In addMessageAndSend the store's result listener then calls sendMessageIfDialogIsOpen, which
 * publishes a MessageItem or parks it in the dialog's pending requests. eventId is generated per
 * stored row and ties together the row, the published item and its timeout entry. Subclasses
 * change the flow by overriding isSendAllowed, addMessageAndSend, buildChatMessage, createMessage
 * and sendMessageIfDialogIsOpen.
 */
package app.call;

import androidx.annotation.NonNull;

import app.conversation.ChatMessage;
import app.conversation.ConfigRecord;
import app.model.DialogState;
import app.conversation.Conversation;

import requests.ConversationCreateRequest;
import app.messages.MessageItem;

import app.content.ContentUtils;
import app.content.IdGenerator;
import app.content.MaskedMessage;
import app.content.ProtocolVersion;

import messaging.MessagingController;

import app.offline.OfflineManager;

import storage.PreferenceStore;

import app.database.DeferredResult;

import chat.profile.JsonArrayHolder;
import chat.profile.EventContentType;

import app.model.ConversationState;

import app.timeout.TimeoutMonitor;

import errors.codes.ErrorCode;

import logging.Logger;

import scheduler.TaskScheduler;

import core.Callback2;
import core.CallListener;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageCommand extends CallListenerHolder {

    protected final MessagingController session;
    /**
     * createMessage and the masked-row checks read this field, while buildChatMessage uses
     * whatever MaskedMessage it is passed.
     */
    protected MaskedMessage message;
    protected String dialogId;
    protected String conversationId;
    /**
     * Filled in execute from storage.getConsumerId, and used as the originator id of every
     * ChatMessage that buildChatMessage creates.
     */
    protected String welcomeMetadata;
    /**
     * Optional JSON array, attached to stored rows as its JSON text and to published items as the
     * holder; formMetadata appends the welcome-message metadata to it.
     */
    protected JsonArrayHolder metadata;
    /**
     * Assigned from IdGenerator by addMessageToDB and addMessageAndSend, or by subclasses in their
     * constructors; it names the stored row, the published item and the timeout entry.
     */
    protected String eventId;
    // Set by the SendQueued*Command subclasses once the re-queued row is found.
    protected Long queuedId;
    /**
     * Told the row id by the queued subclasses once a re-queued row is found; while null, nobody
     * is told.
     */
    protected QueueListener queueListener;

    /** Told the row id of a message that was queued again. */
    public interface QueueListener {
        void onMessageQueued(Long rowId, long sequenceValue, boolean isNew);
    }

    public SendMessageCommand(MessagingController session, String dialogId, String conversationId, MaskedMessage message) {
        this.session = session;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.message= message;
    }

    public SendMessageCommand(MessagingController session, String dialogId, String conversationId, MaskedMessage message, JsonArrayHolder metadata) {
        this(session, dialogId, conversationId, message);
        this.metadata = metadata;
    }


    @Override
    public void execute() {
        Logger.INSTANCE.debug("SendMessageCommand", "execute");

        // The active dialog config, the cached conversation and the consumer id are read once
        // here, and the branch below is chosen from them.
        ConfigRecord activeDialog = session.dialogManager.getConfig();
        Conversation conversation = session.conversationsManager.getConversationFromCache(this.dialogId);
        welcomeMetadata = session.storage.getConsumerId(this.dialogId);
        OfflineManager offlineManager = session.getChatStateManager();

        PreferenceStore preferenceStore = session.formManager.getOfflineSync();
       // On a first run while not online, the conversation request is created locally, and the
       // message is stored as OFFLINE when the request's deferred result arrives; subclasses that
       // return false from isSendAllowed skip this branch.
       if (offlineManager.isFirstRun() && isSendAllowed() && !offlineManager.isOnline())
        {
            DeferredResult<ConfigRecord> result = offlineManager.createConversationRequest();
            result.setResultListener(agent -> addMessageOffline(agent));
            result.execute();
        }
        else if ((conversation == null || conversation.getState() == ConversationState.CLOSE || conversation.getState() == ConversationState.LOCKED))
        {
            // A preference-store key for this conversation id, written by trackPendingMessage
            // while earlier messages are pending, sends later first-run messages to an
            // OFFLINE_DIALOG row instead of the network.
            if (offlineManager.isFirstRun() && preferenceStore.hasKey(conversationId)) {
                addMessageToDB("OFFLINE_DIALOG", message, ChatMessage.MessageStatus.OFFLINE);
            } else {
                // A new conversation picks up any stored welcome-message metadata before the
                // message is stored and sent.
                formMetadata(conversationId);
                sendOnNewConversation();
            }
        }
        else if (activeDialog == null) {
            // The conversation is open but has no active dialog. It is resolved first, and
            // sendOnNewConversation runs from whichever callback fires, so the message goes on a
            // fresh conversation even when resolving fails.
            Logger.INSTANCE.warn("SendMessageCommand", "'Zombie Conversation' state occurred (One conversation is open without open dialogs) while the consumer is trying to send a message! Closing this conversation and open a new one....");

            ResolveConversationCommand resolveConversationCommand;
            resolveConversationCommand = new ResolveConversationCommand(session.conversationsManager, dialogId, session.accountResolver.resolve(conversationId));

            resolveConversationCommand.setCallback(new Callback2<String, Throwable>() {
                @Override
                public void onSuccess(String conversationId) {
                    sendOnNewConversation();
                }

                @Override
                public void onError(Throwable e) {
                    Logger.INSTANCE.error("SendMessageCommand", ErrorCode.ERR_000000A7, "Failed to resolve conversation before creating a new one, continuing with creating anyway", e);
                    sendOnNewConversation();
                }
            });
            resolveConversationCommand.execute();
        } else {
            Logger.INSTANCE.debug("SendMessageCommand", "Send message - activeDialog = " + activeDialog.getDialogId() + ", " + activeDialog.getState());
            // Only CLOSE, OPEN, PENDING and QUEUED are handled here; any other dialog state leaves
            // the message neither stored nor sent.
            switch (activeDialog.getState()) {
                case CLOSE:
                    sendOnNewConversation();
                    break;
                case OPEN:
                case PENDING:
                case QUEUED:
                    if ((offlineManager.isFirstRun() && preferenceStore.hasKey(conversationId))) {
                        addMessageToDB("OFFLINE_DIALOG", message, ChatMessage.MessageStatus.OFFLINE);
                    } else {
                        // The row is stored under the active dialog's id, not under this.dialogId.
                        addMessageAndSend(activeDialog.getDialogId(), message, ChatMessage.MessageStatus.PENDING);
                    }
                    break;
            }
        }
    }

    protected boolean isSendAllowed(){
        return true;
    }

    /**
     * Runs as the deferred result of the offline conversation request. A null config stores the
     * message under OFFLINE_DIALOG, otherwise under the returned dialog's id. A message counter of
     * -1 gets the welcome metadata and is raised to 0, so the next message on the same record
     * skips that step.
     */
    private void addMessageOffline(ConfigRecord activeDialog) {
        String dialogId = "OFFLINE_DIALOG";
        if (activeDialog == null) {
            dialogId = "OFFLINE_DIALOG";
        } else {
            dialogId = activeDialog.getDialogId();
            if (activeDialog.getMessageCounter() == -1) {
                Logger.INSTANCE.debug("SendMessageCommand", "Adding metadata for offline message.");
                formMetadata(conversationId);
                activeDialog.setMessageCounter(activeDialog.getMessageCounter() + 1);
            }
        }
        addMessageToDB(dialogId, message, ChatMessage.MessageStatus.OFFLINE);
    }


    /**
     * Stores the message under a fresh event id without publishing it; the result listener only
     * notifies the CallListener, through onMessageStored.
     */
    protected void addMessageToDB(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        // A new id on every call, so calling this twice makes two rows with different ids.
        eventId = IdGenerator.generate();
        Logger.INSTANCE.info("SendMessageCommand","addMessageToDB without sending: mEventId = " + eventId + " dialog ID = " + dialogId);
        ChatMessage chatMessage = buildChatMessage(dialogId, message, status);

        // Metadata is written as the array's JSON text; a holder without an array adds nothing.
        if (metadata != null && metadata.getArray() != null) {
            chatMessage.setMetadata(metadata.getArray().toString());
        }

        session.formManager.addMessageAsync(chatMessage, true)
                .setResultListener(id -> onMessageStored(id))
                .execute();

        // A masked message gets a second, system row carrying the mask source text. Its event id
        // is eventId plus -mm (abc gives abc-mm), and its timestamp is one millisecond after the
        // consumer row's.
        if (this.message.isMasked()) {
            ChatMessage maskedMessageInfo = new ChatMessage(
                    chatMessage.getOriginatorId(),
                    message.getMaskSource(),
                    chatMessage.getTimestamp() + 1,
                    chatMessage.getDialogId(),
                    eventId + "-mm",
                    ChatMessage.MessageType.SYSTEM_MASKED,
                    ChatMessage.MessageStatus.RECEIVED,
                    -3,
                    EventContentType.text_plain.getMimeType(), ProtocolVersion.NONE);
            // The companion row has no listener, so nothing waits for its store to finish.
            session.formManager.addMessageAsync(maskedMessageInfo, true)
                    .execute();
        }
    }

    /**
     * The type comes from two tests on the stored text: masked with a URL gives
     * CONSUMER_URL_MASKED, masked alone CONSUMER_MASKED, a URL alone CONSUMER_URL, and neither
     * CONSUMER. The row takes the current time and the current eventId, so eventId has to be
     * assigned before this is called.
     */
    @NonNull
    protected ChatMessage buildChatMessage(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        ChatMessage.MessageType messageType;
        if(message.isMasked()){
            messageType = ContentUtils.containsUrl(message.getDbMessage())?
                    ChatMessage.MessageType.CONSUMER_URL_MASKED:
                    ChatMessage.MessageType.CONSUMER_MASKED;

        }else{
            messageType =ContentUtils.containsUrl(message.getDbMessage())?
                    ChatMessage.MessageType.CONSUMER_URL:
                    ChatMessage.MessageType.CONSUMER;
        }

        return new ChatMessage(welcomeMetadata, message.getDbMessage(), System.currentTimeMillis(), dialogId, eventId, messageType, status, ProtocolVersion.NONE);
    }

    /**
     * Stores the message under a new event id and publishes it once the store finishes. The pre
     * task records it as pending; the result listener notifies the CallListener and, unless the
     * row is OFFLINE, calls sendMessageIfDialogIsOpen.
     */
    protected void addMessageAndSend(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        eventId = IdGenerator.generate();
        Logger.INSTANCE.info("SendMessageCommand","addMessageToDBAndSend: mEventId = " + eventId + " dialog ID = " + dialogId);
        ChatMessage chatMessage = buildChatMessage(dialogId, message, status);

        if (metadata != null && metadata.getArray() != null) {
            chatMessage.setMetadata(metadata.getArray().toString());
        }
        session.formManager.addMessageAsync(chatMessage, true)
                .setPreTask(() -> onMessageAdded(chatMessage))
                .setResultListener(id -> onMessageSent(chatMessage, id))
                .execute();

        if (this.message.isMasked()) {
            ChatMessage maskedMessageInfo = new ChatMessage(
                    chatMessage.getOriginatorId(),
                    message.getMaskSource(),
                    chatMessage.getTimestamp() + 1,
                    chatMessage.getDialogId(),
                    eventId + "-mm",
                    ChatMessage.MessageType.SYSTEM_MASKED,
                    ChatMessage.MessageStatus.RECEIVED,
                    -3,
                    EventContentType.text_plain.getMimeType(), ProtocolVersion.NONE);
            session.formManager.addMessageAsync(maskedMessageInfo, true)
            .execute();
        }
    }

    private void onMessageAdded(ChatMessage message) {
        trackPendingMessage(message);
    }

    /**
     * On a first run, adds the event id of a PENDING or QUEUED row to the string set kept under
     * the conversation id; execute checks that same key with hasKey to divert later sends to
     * offline storage.
     */
    protected void trackPendingMessage(ChatMessage message) {
        ChatMessage.MessageStatus status = message.getStatus();
        OfflineManager offlineManager = session.getChatStateManager();
        if (offlineManager != null && offlineManager.isFirstRun() && (status.equals(ChatMessage.MessageStatus.PENDING) || status.equals(ChatMessage.MessageStatus.QUEUED))) {
            PreferenceStore preferenceHelper = session.formManager.getOfflineSync();
            Set<String> pendingMessages = preferenceHelper.getStringSet(conversationId);
            pendingMessages.add(message.getEventId());
            preferenceHelper.putStringSet(conversationId, pendingMessages);
        }
    }

    private void onMessageSent(ChatMessage message, Long id) {
        CallListener callback = getListener();
        if (callback != null) {
            callback.onSuccess();
        }
        Logger.INSTANCE.info("SendMessageCommand","Send message, time: " + message.getTimestamp());
        // An OFFLINE row stays in the database and is not published.
        if (message.getStatus() != ChatMessage.MessageStatus.OFFLINE) {
            sendMessageIfDialogIsOpen();
        }
    }

    private ConversationCreateRequest createTempConversation() {
        return createConversation("TEMP_CONVERSATION", "TEMP_DIALOG", null);
    }

    /**
     * Publishes the current eventId to the active dialog when the dialog is OPEN; when it is
     * PENDING or QUEUED, the item goes to the dialog's pending requests instead.
     */
    protected void sendMessageIfDialogIsOpen() {
        ConfigRecord activeDialog = session.dialogManager.getConfig();
        if (activeDialog != null) {
            Logger.INSTANCE.debug("SendMessageCommand", "sendMessageIfDialogIsOpen: " + activeDialog.getState());
            MessageItem msg;
            switch (activeDialog.getState()) {
                case OPEN:
                     msg = createMessage(session, eventId, dialogId, conversationId, activeDialog.getDialogId(), activeDialog.getAssignedAgentId());
                    publishMessage(activeDialog.getDialogId(), msg);
                    break;
                case PENDING:
                case QUEUED:
                     msg = createMessage(session, eventId, dialogId, conversationId, activeDialog.getDialogId(), activeDialog.getAssignedAgentId());
                    // Held under the dialog's lock, which its flush takes: a dialog opened (and flushed) meanwhile publishes it now.
                    synchronized (activeDialog) {
                        if (activeDialog.getState() != DialogState.OPEN) {
                            activeDialog.getPendingRequests().add(msg);
                            // This break leaves the switch, not only the synchronized block, so a
                            // parked item is not published as well.
                            break;
                        }
                    }
                    publishMessage(activeDialog.getDialogId(), msg);
                    break;
                default:
                    Logger.INSTANCE.logError("SendMessageCommand", ErrorCode.ERR_000000A8, "sendMessageIfDialogIsOpen: unhandled dialog state:" + activeDialog.getState());
                    break;
            }
        } else {
            Logger.INSTANCE.logError("SendMessageCommand", ErrorCode.ERR_000000A9, "sendMessageIfDialogIsOpen: Failed to find an active dialog!");
        }
    }

    /**
     * Builds the server item from the field message's server form and the metadata holder, passing
     * the active dialog's id and its assigned agent id.
     */
    @NonNull
    protected MessageItem createMessage(MessagingController session, String eventId, String dialogId, String conversationId,
                                        String activeDialogId, String ownerId) {
        MessageItem msg = new MessageItem(session, eventId, dialogId, conversationId, activeDialogId, ownerId);
        msg.setMessage( message.getServerMessage());

        msg.setMetadata(metadata);

        return msg;
    }


    /**
     * The request id is narrowed to int for the timeout monitor, which tracks the PUBLISH under
     * this conversation id, the given dialog id and the current eventId.
     */
    protected void publishMessage(String dialogId, MessageItem msg) {
        TaskScheduler.getInstance().send(msg);
        session.formManager.timeoutMonitor.track(TimeoutMonitor.EventType.PUBLISH, (int) msg.getRequestId(), this.conversationId, dialogId, eventId);
    }

    public String getEventId() {
        return eventId;
    }

    public void postConversation(ConversationCreateRequest request) {
        TaskScheduler.getInstance().send(request);
    }

    /**
     * Builds the temporary conversation request and registers a pending conversation and a pending
     * dialog, both keyed by its request id; the request is not sent here.
     */
    protected ConversationCreateRequest createConversationAndRegister() {
        ConversationCreateRequest request = createTempConversation();
        session.conversationsManager.createPendingConversation(conversationId, dialogId, request.getRequestId());
        session.dialogManager.createPendingDialog(conversationId, dialogId, request.getRequestId());
        return request;
    }

    /**
     * The request carries this command's own dialogId and conversationId, while the dialogId
     * parameter is the dialog the request names, such as TEMP_DIALOG from createTempConversation;
     * the conversations manager then records the request id through setTimestamp.
     */
    protected ConversationCreateRequest createConversation(String firstMessageId, String dialogId, Long userTime) {
        ConversationCreateRequest conversationCreateRequest = new ConversationCreateRequest(session, this.dialogId, this.conversationId, firstMessageId, dialogId);
        if (userTime != null) {
            conversationCreateRequest.setUserTime(userTime);
        }
        session.conversationsManager.setTimestamp(conversationCreateRequest.getRequestId());
        return conversationCreateRequest;
    }


    /**
     * Notifies the CallListener, if one is set, that the row was stored; nothing is published from
     * here.
     */
    protected void onMessageStored(Long id) {
        CallListener callback = getListener();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * The conversation request is registered, the message's store under TEMP_DIALOG is queued, and
     * then the request is posted, so the new dialog's id reaches the stored row.
     */
    private void sendOnNewConversation() {

        ConversationCreateRequest request = createConversationAndRegister();
        addMessageAndSend("TEMP_DIALOG", message, ChatMessage.MessageStatus.PENDING);
        postConversation(request);
        Logger.INSTANCE.debug("SendMessageCommand", "sendOnNewConversation: "+ Logger.INSTANCE.mask(message));
    }

    /**
     * Moves the stored welcome-message metadata into this command. A non-empty string is parsed as
     * one JSON object and appended to the metadata array, or starts a new array, and the stored
     * value is then cleared so the next message does not carry it. A parse error is logged and
     * leaves both the metadata and the stored string as they were.
     */
    protected void formMetadata(String conversationId) {
        try {
            String metadataString = session.getWelcomeMessageMetadata(conversationId);

            if (metadataString != null && !metadataString.isEmpty()) {
                Logger.INSTANCE.debug("SendMessageCommand", "formMetadataOnNewConversation");

                JSONObject msgMetadata = new JSONObject(metadataString);
                if (metadata != null && metadata.getArray() != null) {
                    metadata.getArray().put(msgMetadata);
                } else {
                    metadata = new JsonArrayHolder(new JSONArray().put(msgMetadata));
                }
                session.setWelcomeMessageMetadata(null, conversationId);
            }
        } catch (JSONException e) {
            Logger.INSTANCE.error("SendMessageCommand", ErrorCode.ERR_0000016B, "Failed to form metadata of welcome message", e);
        }
    }
}
