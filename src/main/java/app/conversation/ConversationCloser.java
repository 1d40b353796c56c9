package app.conversation;

import app.content.ProtocolVersion;
import app.model.CloseReason;
import core.Callback2;
import messaging.MessagingController;

/**
 * Stores the system message that marks a dialog as resolved: event id dialogId + "-rm" (the key
 * MessageManager looks resolve messages up by), at the dialog's end time, text = the close reason.
 */
public class ConversationCloser {
    private final MessagingController controller;

    public ConversationCloser(MessagingController controller) {
        this.controller = controller;
    }

    public void addResolveMessage(String targetId, ConfigRecord dialog, CloseReason reason, long endTimestamp,
                                  boolean updateUi, Callback2<Void, Exception> callback) {
        ChatMessage message = new ChatMessage("", reason == null ? "" : reason.name(), endTimestamp, dialog.getDialogId(),
                dialog.getDialogId() + "-rm", ChatMessage.MessageType.CONTROLLER_SYSTEM, ChatMessage.MessageStatus.RECEIVED,
                ProtocolVersion.NONE);
        controller.formManager.addMessageAsync(message, updateUi)
                .setResultListener(id -> {
                    if (callback != null) callback.onSuccess(null);
                })
                .execute();
    }
}
