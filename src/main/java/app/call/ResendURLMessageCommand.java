/*
 * Resends a link-preview message, but sends only the text the user typed rather than the JSON
 * wrapper that SendMessageWithURLCommand stored.
 */
package app.call;

import androidx.annotation.NonNull;

import app.messages.MessageItem;

import app.content.MaskedMessage;

import messaging.MessagingController;

import errors.codes.ErrorCode;

import logging.Logger;

import org.json.JSONObject;

public class ResendURLMessageCommand extends ResendMessageCommand {


    public ResendURLMessageCommand(MessagingController session, String eventId, String dialogId, String conversationId, MaskedMessage maskedMessage) {
        super( session,  eventId,  dialogId,  conversationId,  maskedMessage);
    }

    @NonNull
    @Override
    protected MessageItem createMessage(MessagingController session, String eventId, String dialogId, String conversationId,
                                        String activeDialogId, String ownerId) {
        MessageItem msg = new MessageItem(session, eventId, dialogId, conversationId, activeDialogId, ownerId);
        // Reads the field message, not a parameter, so the server text comes from the
        // MaskedMessage given at construction.
        msg.setMessage( extractOriginalMessage(message.getServerMessage()));
        return msg;
    }

    /**
     * Expects the shape built by SendMessageWithURLCommand.generateJson:
     * {"message_with_url":{"original_message":"see this"}} yields "see this". A parse failure or a
     * missing key logs the masked input and returns the input unchanged.
     */
    private String extractOriginalMessage(String jsonMsg) {
        try {
            return new JSONObject(jsonMsg).getJSONObject("message_with_url").getString("original_message");
        } catch (Exception ex) {
            Logger.INSTANCE.error("ResendURLMessageCommand",ErrorCode.ERR_000000D5, " cannot parse json " + Logger.INSTANCE.mask(jsonMsg), ex);
            return jsonMsg;
        }
    }
}
