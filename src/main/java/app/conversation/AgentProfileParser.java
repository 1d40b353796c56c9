package app.conversation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an agent's profile from the AC-CDN user record. Missing fields, or a body that is not
 * JSON, read as empty strings.
 */
public class AgentProfileParser {
    private final JSONObject json;

    public AgentProfileParser(String body) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(body);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public String getFirstName() {
        return json.optString("firstName");
    }

    public String getLastName() {
        return json.optString("lastName");
    }

    public String getDisplayName() {
        return json.optString("displayName");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getAvatarUrl() {
        return json.optString("pictureUrl");
    }

    public String getPrivateMail() {
        return json.optString("email");
    }
}
