/*
 * Sends a message that carries a link preview. Before storing, the text is wrapped in a JSON
 * object together with the preview title, description, image URL and the URLs to parse, and that
 * JSON is what the row holds. Otherwise the flow follows SendMessageCommand's store-then-send
 * path. This class overrides addMessageAndSend, fixes the message type to a URL type, and uses a
 * sendMessageIfDialogIsOpen that handles only OPEN and PENDING dialogs.
 */
package app.call;

import androidx.annotation.NonNull;

import app.conversation.ChatMessage;
import app.conversation.ConfigRecord;
import app.model.DialogState;

import app.messages.MessageItem;

import app.content.IdGenerator;
import app.content.MaskedMessage;
import app.content.ProtocolVersion;

import messaging.MessagingController;

import chat.profile.EventContentType;

import errors.codes.ErrorCode;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageWithURLCommand extends SendMessageCommand {

    private String title;
    private String description;
    private String imageUrl;
    private String originalUrl;
    private String siteNameUrl;

    public SendMessageWithURLCommand(MessagingController session, String dialogId, String conversationId, MaskedMessage message,
                                     String originalUrl, String mTitle, String mDescription,
                                     String mImageUrl, String siteNameUrl) {
        super( session,  dialogId,  conversationId, message);
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.message = message;
        this.description = mDescription;
        this.title = mTitle;
        this.originalUrl = originalUrl;
        this.imageUrl = mImageUrl;
        this.siteNameUrl = siteNameUrl;
    }

    /**
     * Builds {"message_with_url":{...}} with the keys title, description, image_url,
     * original_message, original_url_to_parse and site_name_url_to_parse. org.json drops a key
     * whose value is null, so a missing preview field is simply absent; ResendURLMessageCommand
     * reads original_message back out of this shape.
     */
    private JSONObject generateJson(String originMessage) {
        JSONObject message;
        JSONObject mainElement;

        try {
            mainElement = new JSONObject();
            message = new JSONObject();
            message.put("title", title);
            message.put("description", description);
            message.put("image_url", imageUrl);
            message.put("original_message", originMessage);
            message.put("original_url_to_parse", originalUrl);
            message.put("site_name_url_to_parse", siteNameUrl);
            mainElement.put("message_with_url", message);

            return mainElement;

        } catch (JSONException e) {
            Logger.INSTANCE.error("SendMessageWithURLCommand",ErrorCode.ERR_000000D4,"generateJSON exception", e);
            return null;
        }
    }

    @Override
    protected void addMessageAndSend(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        // The passed MaskedMessage is rewritten in place, so its db text is the JSON wrapper both
        // for the row built below and for anyone holding the same object afterwards.
        message.setDbMessage( generateJson(message.getDbMessage()).toString());
        eventId = IdGenerator.generate();
        Logger.INSTANCE.info("SendMessageWithURLCommand","addMessageWithURLToDBAndSend: mEventId = " + eventId + " dialog id = " + dialogId);

        ChatMessage chatMessage = buildChatMessage(dialogId, message, status);
        Logger.INSTANCE.info("SendMessageWithURLCommand","addMessageWithURLToDBAndSend: chatMessage.MessageType = " + chatMessage.getType() + " MessageState() = " + chatMessage.getStatus());

        // The pre task records the row as pending before the store, and the result listener moves
        // on to this class's dialog send after it.
        session.formManager.addMessageAsync(chatMessage, true)
                .setPreTask(() -> onMessageAddedUrl(chatMessage))
                .setResultListener(aVoid -> onMessageSentUrl(chatMessage, aVoid))
                .execute();

        // The masked check reads the field, and a masked message gets the same companion
        // SYSTEM_MASKED row as in the base class, keyed eventId plus -mm.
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

    @NonNull
    @Override
    protected ChatMessage buildChatMessage(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        // The URL test on the text is skipped: every row built here is CONSUMER_URL, or
        // CONSUMER_URL_MASKED when masked.
        ChatMessage.MessageType messageType = message.isMasked()?  ChatMessage.MessageType.CONSUMER_URL_MASKED: ChatMessage.MessageType.CONSUMER_URL;


        return new ChatMessage(welcomeMetadata, message.getDbMessage(), System.currentTimeMillis(), dialogId, eventId, messageType, status, ProtocolVersion.NONE);
    }

    @Override
    protected void sendMessageIfDialogIsOpen() {
        ConfigRecord activeDialog = session.dialogManager.getConfig();
        if (activeDialog != null) {
            Logger.INSTANCE.debug("SendMessageWithURLCommand","sendMessageIfDialogIsOpen: " + activeDialog.getState() );
            // Only OPEN and PENDING are handled; a null config or any other state, QUEUED
            // included, neither publishes nor logs anything.
            switch (activeDialog.getState()) {
                case OPEN:
                    MessageItem msg = createMessage(session, eventId, dialogId, conversationId, activeDialog.getDialogId(), activeDialog.getAssignedAgentId());
                    publishMessage(activeDialog.getDialogId(), msg);

                    break;
                case PENDING:
                    // a pending dialog gets the message without dialog and owner ids
                    msg = createMessage(session, eventId, dialogId, conversationId, null, null);
                    // Held under the dialog's lock, which its flush takes: a dialog opened (and flushed) meanwhile publishes it now.
                    synchronized (activeDialog) {
                        if (activeDialog.getState() != DialogState.OPEN) {
                            activeDialog.getPendingRequests().add(msg);
                            // The break leaves the switch, so a parked item is not published as
                            // well.
                            break;
                        }
                    }
                    // Reached only if the dialog turned OPEN meanwhile: a new item with the dialog
                    // and agent ids is published in place of the id-less one built above.
                    publishMessage(activeDialog.getDialogId(), createMessage(session, eventId, dialogId, conversationId, activeDialog.getDialogId(), activeDialog.getAssignedAgentId()));
            }
        }
    }

    private void onMessageAddedUrl(ChatMessage message) {
        trackPendingMessage(message);
    }

    private void onMessageSentUrl(ChatMessage message, Long aVoid) {
        Logger.INSTANCE.info("SendMessageWithURLCommand","Send message, time: " + message.getTimestamp());
        // OFFLINE rows stay unsent; any other row goes through this class's
        // sendMessageIfDialogIsOpen.
        if (message.getStatus() != ChatMessage.MessageStatus.OFFLINE) {
            sendMessageIfDialogIsOpen();
        }
    }
}
