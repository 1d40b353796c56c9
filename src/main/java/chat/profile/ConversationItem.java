package chat.profile;

import org.json.JSONObject;

/** One closed conversation of the history list, as the history service returns it. */
public class ConversationItem {
    public final JSONObject data;

    public ConversationItem(JSONObject data) {
        this.data = data;
    }
}
