/*
 * A submitted form message. Like the invitation, its text is the full message JSON, and it carries
 * the invitation id and the submission id. Missing keys read as empty strings.
 */
package chat.content;

import org.json.JSONObject;

public class FormSubmissionContent implements ChatMessageContent {

    private final String invitationId;
    private final String submissionId;
    private final String json;

    public FormSubmissionContent(JSONObject message) {
        json = message.toString();
        invitationId = message.optString("invitationId");
        submissionId = message.optString("submissionId");
    }

    @Override
    public Kind getKind() {
        return Kind.FORM_SUBMISSION;
    }

    @Override
    public String getText() {
        return json;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getSubmissionId() {
        return submissionId;
    }
}
