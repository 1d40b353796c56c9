package chat.content;

import org.json.JSONObject;

public class FormSubmissionContent implements ChatMessageContent {

    private final String invitationId;
    private final String submissionId;

    public FormSubmissionContent(JSONObject message) {
        invitationId = message.optString("invitationId");
        submissionId = message.optString("submissionId");
    }

    @Override
    public Kind getKind() {
        return Kind.FORM_SUBMISSION;
    }

    @Override
    public String getText() {
        return submissionId;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getSubmissionId() {
        return submissionId;
    }
}
