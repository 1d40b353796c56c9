/*
 * Fills one event's public fields from a JSON record using opt reads only, so a missing or
 * mistyped key never throws here. The nested event and originatorMetadata objects are parsed only
 * when present and are otherwise left null.
 */
package app.messaging3;

import org.json.JSONArray;
import org.json.JSONObject;

import chat.profile.ChatEvent;
import chat.profile.EventAuthor;

/** One change of a messaging event notification or of a history query. */
public class MessageEvent {

    public int sequence;
    public ChatEvent event;
    public String originatorId;
    public EventAuthor originatorMetadata;
    public JSONArray metadata;
    public String dialogId;
    public String eventId;
    public long serverTimestamp;

    public MessageEvent(JSONObject json) {
        // -1 marks a record without a sequence; serverTimestamp likewise falls back to 0.
        sequence = json.optInt("sequence", -1);
        JSONObject eventJson = json.optJSONObject("event");
        event = eventJson == null ? null : new ChatEvent(eventJson);
        originatorId = json.optString("originatorId");
        JSONObject author = json.optJSONObject("originatorMetadata");
        originatorMetadata = author == null ? null : new EventAuthor(author);
        metadata = json.optJSONArray("metadata");
        dialogId = json.optString("dialogId");
        eventId = json.optString("eventId");
        serverTimestamp = json.optLong("serverTimestamp");
    }
}
