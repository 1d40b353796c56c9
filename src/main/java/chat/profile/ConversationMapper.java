package chat.profile;

import app.conversation.ConversationPayload;
import app.model.CloseReason;
import app.model.DialogState;
import app.model.DialogType;

import org.json.JSONException;
import org.json.JSONObject;

/** One dialog entry of a conversation payload. */
public class ConversationMapper {

    public String dialogId;
    public DialogState state;
    public DialogType dialogType = DialogType.MAIN;
    public ChannelDefinitions.ChannelType channelType = ChannelDefinitions.ChannelType.MESSAGING;
    public String assignedAgentId;
    public long creationTs;
    public long closeTs;
    public CloseReason closeReason;
    /** A call's (cobrowse dialog's) details: its page "url" and "mode" (VIDEO_CALL or AUDIO_CALL). */
    public JSONObject metaData;

    public ConversationMapper() {
    }

    /** A dialog of a conversation change notification. */
    public ConversationMapper(JSONObject json) throws JSONException {
        dialogId = json.getString("dialogId");
        state = DialogState.valueOf(json.getString("state"));
        dialogType = DialogType.valueOf(json.optString("dialogType", dialogType.name()));
        channelType = ChannelDefinitions.ChannelType.valueOf(json.optString("channelType", channelType.name()));
        assignedAgentId = json.optString("assignedAgentId");
        creationTs = json.optLong("startTimestamp");
        closeTs = json.optLong("endTimestamp");
        metaData = json.optJSONObject("metaData");
        if (!json.isNull("closeReason")) {
            closeReason = CloseReason.valueOf(json.getString("closeReason"));
        }
    }

    /** The id of the payload's first dialog, else the conversation id. */
    public static String getDialogId(ConversationPayload payload) {
        return payload.dialogs != null && payload.dialogs.length > 0 ? payload.dialogs[0].dialogId : payload.conversationId;
    }
}
