package app.conversation;

import org.json.JSONObject;

/** A voice or video call offered in a conversation: its page, dialog and where it stands. */
public class CobrowseDialog {
    public enum State { PENDING, ACTIVE, JOINED, CLOSED }

    public final String url;
    public final String dialogId;
    private final boolean video;
    private State state;

    public CobrowseDialog(String url, String dialogId, boolean video, State state) {
        this.url = url;
        this.dialogId = dialogId;
        this.video = video;
        this.state = state;
    }

    /** Reads a call invitation message: {"url", "dialogId", "video", "state"}. */
    public static CobrowseDialog fromJson(JSONObject json) {
        return new CobrowseDialog(json.optString("url"), json.optString("dialogId"), json.optBoolean("video"),
                State.valueOf(json.optString("state", State.PENDING.name())));
    }

    public boolean isPending() { return state == State.PENDING; }
    public boolean isActive() { return state == State.ACTIVE || state == State.JOINED; }
    public boolean isJoined() { return state == State.JOINED; }
    public boolean isVideo() { return video; }
    public void setState(State state) { this.state = state; }
}
