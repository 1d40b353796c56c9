package app.call;

import app.content.MaskedMessage;
import app.conversation.ChatMessage;
import app.conversation.ConfigRecord;
import app.conversation.FormMessage;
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
        addMessageAndSend(form.getDialogId(), message, ChatMessage.MessageStatus.PENDING);
    }
}
