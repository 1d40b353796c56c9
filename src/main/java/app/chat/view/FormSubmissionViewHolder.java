/*
 * Shows a consumer's secure-form submission as a sentence built from one format string and the
 * form title. setMessageText receives JSON, looks up the form by its "invitationId" in the
 * service's form store, falls back to the JSON "formTitle" when the store has no entry, and leaves
 * the title empty if parsing fails.
 */
package app.chat.view;

import android.view.View;

import app.conversation.ChatMessage;
import app.conversation.FormMessage;
import app.messaging.ui.AccessibilityStringResources;

import errors.codes.ErrorCode;

import messaging.ServiceHolder;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSubmissionViewHolder extends ConsumerMessageViewHolder {
    private String formTitle;

    public FormSubmissionViewHolder(View view, final ChatMessage.MessageType messageType) {
        super(view, messageType);

        // formTitle is still null here, so this text stands until setMessageText runs.
        messageText.setText(String.format(view.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_consumer_submitted_message), formTitle));
    }

    @Override
    public void applyBubbleColors() {

    }

    @Override
    public void setMessageText(String messageText, boolean isNew) {
        // Reset first so a failed parse shows an empty title rather than the previous message's.
        formTitle = "";
        try {
            final JSONObject jo = new JSONObject(messageText);
            final String invitationId = jo.getString("invitationId");
            // The stored form's title wins over the one carried in the JSON.
            final FormMessage form = ServiceHolder.getInstance().getService().formManager.formStore.getForm(invitationId);
            if (form != null) {
                formTitle = form.getTitle();
            } else {
                formTitle = jo.getString("formTitle");
            }
        } catch (JSONException e) {
            // A missing "invitationId", or a missing "formTitle" when the store has no form, also
            // lands here; the logged original text is masked.
            Logger.instance.error("AmsConsumerFormSubmissionViewHolder", ErrorCode.ERR_0000010D, "Error parsing message JSON. Original text: " + Logger.instance.mask(messageText), e);
        }
        this.messageText.setText(String.format(rootView.getResources().getString(AccessibilityStringResources.lpmessaging_ui_secure_form_consumer_submitted_message), formTitle));
    }
}
