/*
 * Parses one change event JSON into typed fields in its constructor. The type and the accept
 * status are matched against enum names, the content class is chosen from the type and
 * contentType, and the sequences array is copied into an int array. An unknown or missing type or
 * status becomes null instead of throwing, and contentType defaults to text/plain.
 */
package chat.profile;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialog.AcceptStatus;
import chat.content.ChatMessageContent;
import chat.content.FileContent;
import chat.content.FormInvitationContent;
import chat.content.FormSubmissionContent;
import chat.content.RichContent;
import chat.content.TextContent;

/**
 * The event of a change: content, rich content, an acceptance status for some sequences, or a
 * participant's chat state (COMPOSING while typing).
 */
public class ChatEvent {

    public enum Type { ContentEvent, RichContentEvent, AcceptStatusEvent, ChatStateEvent }

    public final Type type;
    public final String contentType;
    public final ChatMessageContent content;
    public final AcceptStatus status;
    public final int[] sequences;
    /** The quick-reply buttons an agent message carries, or null. */
    public final JSONObject quickReplies;
    /** The chat state of a ChatStateEvent, such as COMPOSING or ACTIVE. */
    public final String chatState;

    public ChatEvent(JSONObject json) {
        // The loop keeps the last match. Names are compared case-sensitively, so "contentevent"
        // leaves type null.
        Type eventType = null;
        for (Type value : Type.values()) {
            if (value.name().equals(json.optString("type"))) {
                eventType = value;
            }
        }
        type = eventType;
        contentType = json.optString("contentType", EventContentType.text_plain.getMimeType());
        // Runs after type is set, because parseContent reads it.
        content = parseContent(json);
        AcceptStatus acceptStatus = null;
        // Unlike type, the status matches while ignoring case.
        for (AcceptStatus value : AcceptStatus.values()) {
            if (value.name().equalsIgnoreCase(json.optString("status"))) {
                acceptStatus = value;
            }
        }
        status = acceptStatus;
        quickReplies = json.optJSONObject("quickReplies");
        // optString gives an empty string, not null, when chatState is missing.
        chatState = json.optString("chatState");
        JSONArray array = json.optJSONArray("sequences");
        // A missing array gives an empty int array, and an entry that is not a number becomes 0.
        sequences = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = array.optInt(i);
        }
    }

    /** A file or form message travels as JSON text. */
    private static JSONObject objectOf(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /**
     * A rich event takes the "content" object. Only ContentEvent goes further; every other type
     * gets null.
     */
    private ChatMessageContent parseContent(JSONObject json) {
        if (type == Type.RichContentEvent) {
            JSONObject rich = json.optJSONObject("content");
            return rich == null ? null : new RichContent(rich.toString());
        }
        if (type != Type.ContentEvent) {
            return null;
        }
        // The message may be an object or a JSON string. A string that is not JSON gives null, and
        // for file and form types that makes the content null.
        JSONObject message = json.optJSONObject("message") != null ? json.optJSONObject("message") : objectOf(json.optString("message"));
        switch (EventContentType.fromString(contentType)) {
            case hosted_file:
                return message == null ? null : new FileContent(message);
            case forms_secure_invitation:
                return message == null ? null : new FormInvitationContent(message);
            case forms_secure_submission:
                return message == null ? null : new FormSubmissionContent(message);
            default:
                // Any other contentType, including structured content and unknown types, keeps the
                // message as text. An object message becomes its JSON text.
                return new TextContent(json.optString("message"));
        }
    }
}
