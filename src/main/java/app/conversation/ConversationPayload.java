/*
 * Carries a conversation as the server reports it, in public fields that are either filled one by
 * one or rebuilt from stored records. The rebuild constructor copies the conversation's fields and
 * turns each stored dialog record into a ConversationMapper, in list order. It also gathers the
 * assigned agents into participants. getAssignedAgentId, used by the dialog record constructors,
 * scans those mappers.
 */
package app.conversation;

import java.util.ArrayList;
import java.util.List;

import app.conversation2.FetchConversationManager;
import app.model.CloseReason;
import app.model.ConversationState;
import app.model.Csat;
import app.model.TtrType;
import chat.profile.ConversationMapper;

/** A conversation as the server reports it, with its dialogs. */
public class ConversationPayload {

    public static class Participants {
        /**
         * Both lists start empty rather than null, so callers may add without checks.
         */
        public List<String> agents = new ArrayList<>();
        public List<String> controllers = new ArrayList<>();
    }

    public String conversationId;
    public String brandId;
    public String targetId;
    public ConversationState state;
    public TtrType ttrType;
    public long requestId;
    public int unreadMsgCount;
    public long startTimestamp;
    public long closeTimestamp;
    public CloseReason closeReason;
    public Csat csat;
    public FetchConversationManager.ConversationSource source;
    public String conversationSourceId;
    /**
     * Null in an empty payload until filled; the rebuild constructor always sets it, to an empty
     * array when no records are stored.
     */
    public ConversationMapper[] dialogs;
    public Participants participants = new Participants();
    public long ttrValue;
    public long ttrDelay;
    public String ttrTargetId;

    /** An empty payload, filled field by field from a server notification. */
    public ConversationPayload() {
    }

    /** A payload rebuilt from a stored conversation and its dialogs. */
    public ConversationPayload(String brandId, Conversation conversation, ArrayList<ConfigRecord> stored) {
        // brandId comes from the argument, not from the conversation. Csat, source, the TTR values
        // and controllers are left at their defaults.
        this.brandId = brandId;
        conversationId = conversation.getId();
        targetId = conversation.getTargetId();
        state = conversation.getState();
        ttrType = conversation.getTtrType();
        requestId = conversation.getRequestId();
        unreadMsgCount = conversation.getUnreadMsgCount();
        startTimestamp = conversation.getStartTimestamp();
        closeTimestamp = conversation.getEndTimestamp();
        closeReason = conversation.getCloseReason();
        dialogs = new ConversationMapper[stored.size()];
        for (int i = 0; i < dialogs.length; i++) {
            ConfigRecord record = stored.get(i);
            ConversationMapper mapper = new ConversationMapper();
            mapper.dialogId = record.getDialogId();
            mapper.state = record.getState();
            mapper.dialogType = record.getDialogType();
            mapper.channelType = record.getChannelType();
            mapper.assignedAgentId = record.getAssignedAgentId();
            mapper.creationTs = record.getStartTimestamp();
            mapper.closeTs = record.getEndTimestamp();
            mapper.closeReason = record.getCloseReason();
            dialogs[i] = mapper;
            // Agents are added without a duplicate check, so an agent assigned to two dialogs
            // appears twice.
            if (record.getAssignedAgentId() != null) {
                participants.agents.add(record.getAssignedAgentId());
            }
        }
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    /** The assigned agent of the first dialog that has one. */
    public String getAssignedAgentId() {
        // Array order decides: with dialogs whose agents are null, a1 and a2, the loop returns a1.
        // A null array, or one with no agent, gives null.
        if (dialogs != null) {
            for (ConversationMapper dialog : dialogs) {
                if (dialog.assignedAgentId != null) {
                    return dialog.assignedAgentId;
                }
            }
        }
        return null;
    }

    public String getAgentId() {
        return getAssignedAgentId();
    }
}
