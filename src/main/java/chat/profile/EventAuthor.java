/*
 * Reads only the author's role; a missing or unknown role leaves it null.
 */
package chat.profile;

import org.json.JSONObject;

/** The originatorMetadata of a change. */
public class EventAuthor {

    public final ParticipantTypes.Role role;

    public EventAuthor(JSONObject json) {
        role = ParticipantTypes.Role.fromString(json.optString("role"));
    }
}
