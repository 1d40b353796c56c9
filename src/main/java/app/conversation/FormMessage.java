/*
 * Holds one form invitation of a dialog and the consumer's progress on it. FormStore keys these
 * objects by invitation id and fills in the submission id and page url through the package-private
 * setters. The state starts at READY and changes only through setStatus.
 */
package app.conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * A secure form the agent sent (an invitation), with the submission the consumer made for it. The
 * url is the submission page the form token request returns.
 */
public class FormMessage {

    public enum FormState {READY, VIEWED, SUBMITTED, EXPIRED, ABORTED, ERROR}

    private final String dialogId;
    private final String conversationId;
    private final String invitationId;
    private final String title;
    private final String brandId;
    /**
     * Starts with the constructor's single sequence. getSequences returns this live list, so a
     * caller can add later sequences to it.
     */
    private final List<Integer> sequences = new ArrayList<>();
    private final String eventId;
    private String submissionId;
    private String url;
    /**
     * No transition order is enforced; setStatus accepts any state from any state.
     */
    private FormState state = FormState.READY;

    public FormMessage(String dialogId, String conversationId, String invitationId, String title, String schemaId,
                       String serviceUrl, String brandId, int sequence, String eventId) {
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.invitationId = invitationId;
        this.title = title;
        this.brandId = brandId;
        this.sequences.add(sequence);
        this.eventId = eventId;
    }

    public String getDialogId() { return dialogId; }
    public String getConversationId() { return conversationId; }
    public String getInvitationId() { return invitationId; }
    public String getTitle() { return title; }
    public String getBrandId() { return brandId; }
    public List<Integer> getSequences() { return sequences; }
    public String getEventId() { return eventId; }
    public String getSubmissionId() { return submissionId; }
    /**
     * These setters are package-private, so only code in app.conversation, such as FormStore, can
     * change the submission id and url.
     */
    void setSubmissionId(String submissionId) { this.submissionId = submissionId; }
    public String getUrl() { return url; }
    void setUrl(String url) { this.url = url; }
    public FormState getState() { return state; }
    public void setStatus(FormState state) { this.state = state; }
}
