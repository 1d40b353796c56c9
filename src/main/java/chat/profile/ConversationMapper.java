package chat.profile;

import app.conversation.ConversationPayload;
import app.model.CloseReason;
import app.model.DialogState;
import app.model.DialogType;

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

    /** The id of the payload's first dialog, else the conversation id. */
    public static String getDialogId(ConversationPayload payload) {
        return payload.dialogs != null && payload.dialogs.length > 0 ? payload.dialogs[0].dialogId : payload.conversationId;
    }
}
