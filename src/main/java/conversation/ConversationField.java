/*
 * Holds one change of a conversation field and writes it out as a JSON object.
 */
package conversation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change of a conversation field, e.g. ParticipantsChange ADD of a CONSUMER.
 */
public class ConversationField {
    private final String field;
    private final String operation;
    private final String userId;
    private final String role;

    public ConversationField(String field, String operation, String userId, String role) {
        this.field = field;
        this.operation = operation;
        this.userId = userId;
        this.role = role;
    }

    /**
     * The operation is written under "type"; org.json's put drops a key whose value is null, so a
     * null userId or role is left out.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("field", field).put("type", operation).put("userId", userId).put("role", role);
    }
}
