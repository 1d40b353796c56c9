/*
 * Sends a secure form submission as a consumer message in the form's own dialog. The constructor
 * resolves the dialog's target and brand ids for the base command, and execute stores the message
 * as pending and sends it. The two overrides mark the stored row as a CONSUMER_FORM message and
 * give the outgoing item the secure submission MIME type.
 */
package app.call;

import app.content.MaskedMessage;
import app.content.ProtocolVersion;
import app.conversation.ChatMessage;
import app.conversation.ConfigRecord;
import app.conversation.FormMessage;
import app.messages.MessageItem;
import chat.profile.EventContentType;
import messaging.MessagingController;

/**
 * Sends a secure-form submission into the form's dialog: stored and published there, with no
 * conversation routing. SendDirectCommand reuses it to publish an already stored submission.
 */
public class SubmitFormTask extends SendMessageCommand {
    protected final FormMessage form;

    public SubmitFormTask(FormMessage form, MaskedMessage message, MessagingController session) {
        super(session, targetOf(session, form), brandOf(session, form), message);
        this.form = form;
    }

    /**
     * Each helper loads the dialog config by the form's dialog id; when no config is stored, both
     * ids are null.
     */
    private static String targetOf(MessagingController session, FormMessage form) {
        ConfigRecord dialog = session.dialogManager.loadConfig(form.getDialogId());
        return dialog == null ? null : dialog.getTargetId();
    }

    private static String brandOf(MessagingController session, FormMessage form) {
        ConfigRecord dialog = session.dialogManager.loadConfig(form.getDialogId());
        return dialog == null ? null : dialog.getBrandId();
    }

    @Override
    public void execute() {
        // Uses the form's dialog id rather than the active dialog, so the submission lands in the
        // dialog the form came from.
        addMessageAndSend(form.getDialogId(), message, ChatMessage.MessageStatus.PENDING);
    }

    /** The submission is stored as the consumer's form message (its text the JSON sent). */
    @Override
    protected ChatMessage buildChatMessage(String dialogId, MaskedMessage message, ChatMessage.MessageStatus status) {
        // Only the originator and timestamp are kept from the base message; the text becomes the
        // message's stored form and the type becomes CONSUMER_FORM.
        ChatMessage text = super.buildChatMessage(dialogId, message, status);
        return new ChatMessage(text.getOriginatorId(), message.getDbMessage(), text.getTimestamp(), dialogId, eventId,
                ChatMessage.MessageType.CONSUMER_FORM, status, ProtocolVersion.NONE);
    }

    @Override
    protected MessageItem createMessage(MessagingController session, String eventId, String dialogId, String conversationId,
                                        String activeDialogId, String ownerId) {
        MessageItem item = super.createMessage(session, eventId, dialogId, conversationId, activeDialogId, ownerId);
        item.setContentType(EventContentType.forms_secure_submission.getMimeType());
        return item;
    }
}
