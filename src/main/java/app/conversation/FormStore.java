package app.conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The secure forms of this session, by invitation id. */
public class FormStore {
    private final Map<String, FormMessage> forms = new ConcurrentHashMap<>();

    public void add(String invitationId, FormMessage form) {
        forms.put(invitationId, form);
    }

    public FormMessage getForm(String invitationId) {
        return invitationId == null ? null : forms.get(invitationId);
    }

    public void recordSubmission(String invitationId, String submissionId) {
        FormMessage form = getForm(invitationId);
        if (form != null) {
            form.setSubmissionId(submissionId);
        }
    }

    /** Stores the submission id and page url the form token request returned. */
    public void updateForm(String invitationId, String submissionId, String url) {
        FormMessage form = getForm(invitationId);
        if (form != null) {
            form.setSubmissionId(submissionId);
            form.setUrl(url);
        }
    }
}
