/*
 * A form invitation message. getText returns the whole message JSON, while getDisplayText and
 * getTitle both return its title. Fields are read with optString, so missing ones are empty
 * strings.
 */
package chat.content;

import org.json.JSONObject;

public class FormInvitationContent implements ChatMessageContent {

    private final String invitationId;
    private final String schemaId;
    private final String title;
    private final String json;

    public FormInvitationContent(JSONObject message) {
        json = message.toString();
        invitationId = message.optString("invitationId");
        // The schema id is read from the "formId" key.
        schemaId = message.optString("formId");
        title = message.optString("title");
    }

    @Override
    public Kind getKind() {
        return Kind.FORM_INVITATION;
    }

    @Override
    public String getText() {
        return json;
    }

    public String getDisplayText() {
        return title;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getTitle() {
        return title;
    }
}
