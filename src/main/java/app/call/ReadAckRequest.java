/*
 * Builds and queues an acknowledgement event for one or more message sequences of a dialog. Each
 * constructor funnels into the six-argument one, and the single-sequence form also sets optional
 * metadata. execute hands the request to the shared TaskScheduler, and populateBody writes the
 * fields into the inherited body object.
 */
package app.call;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.AcceptStatus;
import app.messaging2.BaseRequest;
import chat.profile.JsonArrayHolder;
import core.Command;
import scheduler.TaskScheduler;

/**
 * "PublishEvent" of an AcceptStatusEvent: body {dialogId, conversationId, event:{type,
 * status, sequences}, metadata?}. Without a status the sequences are acknowledged as READ.
 */
public class ReadAckRequest extends BaseRequest implements Command {
    private final String dialogId;
    private final String conversationId;
    private final List<Integer> sequences;
    private final AcceptStatus status;
    /**
     * Not final because only the single-sequence constructor sets it, after delegating; otherwise
     * it stays null and no metadata key is written.
     */
    private JsonArrayHolder metadata;

    public ReadAckRequest(String socketUrl, String brandId, String dialogId, String conversationId, int sequence,
                          AcceptStatus status, JsonArrayHolder metadata) {
        this(socketUrl, brandId, dialogId, conversationId, Collections.singletonList(sequence), status);
        this.metadata = metadata;
    }

    public ReadAckRequest(String socketUrl, String targetId, String dialogId, String conversationId, List<Integer> sequences) {
        // The status defaults to READ, so sequences [4, 5] give the event {type AcceptStatusEvent,
        // status "READ", sequences [4, 5]}.
        this(socketUrl, targetId, dialogId, conversationId, sequences, AcceptStatus.READ);
    }

    public ReadAckRequest(String socketUrl, String brandId, String dialogId, String conversationId, List<Integer> sequences,
                          AcceptStatus status) {
        this.socketUrl = socketUrl;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.sequences = sequences;
        this.status = status;
    }

    @Override
    public void execute() {
        TaskScheduler.getInstance().send(this);
    }

    @Override
    public String getEventName() {
        return "PublishEvent";
    }

    @Override
    public void populateBody(JSONObject obj) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("type", "AcceptStatusEvent");
        // The enum constant's name is the value sent.
        event.put("status", status.name());
        event.put("sequences", new JSONArray(sequences));
        body.put("dialogId", dialogId);
        body.put("conversationId", conversationId);
        body.put("event", event);
        if (metadata != null) {
            body.put("metadata", metadata.getArray());
        }
        // The filled body object goes under the "body" key of the outgoing object.
        obj.put("body", body);
    }
}
