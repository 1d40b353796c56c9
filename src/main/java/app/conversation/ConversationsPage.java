/*
 * Parses one page of the conversation list JSON into items, a total and the next page link.
 */
package app.conversation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import chat.profile.ConversationItem;

/** One page of the history service's conversation list: {conversations, total, nextUrl}. */
public class ConversationsPage {
    public String nextUrl;
    private final int total;
    private final List<ConversationItem> conversations;

    public ConversationsPage(String json) throws JSONException {
        JSONObject page = new JSONObject(json);
        // A missing nextUrl and a JSON null both give null.
        nextUrl = page.isNull("nextUrl") ? null : page.optString("nextUrl", null);
        // optInt gives 0 when total is absent.
        total = page.optInt("total");
        JSONArray array = page.optJSONArray("conversations");
        // An absent array leaves conversations null rather than empty, so callers must check.
        if (array == null) {
            conversations = null;
            return;
        }
        conversations = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException for an element that is not an object.
            conversations.add(new ConversationItem(array.getJSONObject(i)));
        }
    }

    public List<ConversationItem> getConversations() {
        return conversations;
    }

    public int getTotal() {
        return total;
    }
}
