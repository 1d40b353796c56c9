/*
 * Holds one dialog of a conversation, loaded from the dialogs table or built from a server
 * payload. There are four constructors: from brand and target alone, from a Cursor row, or from a
 * payload that lists no dialogs, where the conversation itself becomes the dialog. The fourth
 * takes a payload plus one of its dialog mappers; it starts from the payload version and
 * overwrites the per-dialog fields. PendingMessages and DialogTimers are created fresh for each
 * instance and never read from the row. Several getters are aliases of the same field.
 */
package app.conversation;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.messages.MessageItem;
import app.model.CloseReason;
import app.model.Csat;
import app.model.DialogState;
import app.model.DialogType;
import app.model.TtrType;
import chat.profile.ChannelDefinitions;
import chat.profile.ConversationMapper;

/** A row of the dialogs table: one dialog of a conversation. */
public class ConfigRecord {

    /** Messages waiting for the dialog to open before they are published. */
    public static class PendingMessages {
        /**
         * getMessages returns this list itself, so a caller that changes it changes the pending
         * set.
         */
        private final ArrayList<MessageItem> messages = new ArrayList<>();

        public ArrayList<MessageItem> getMessages() { return messages; }
        public void addMessages(List<MessageItem> items) { messages.addAll(items); }
        /**
         * index must lie between 0 and the current size, as ArrayList.addAll requires, or an
         * IndexOutOfBoundsException is thrown.
         */
        public void insertMessages(int index, List<MessageItem> items) { messages.addAll(index, items); }
        public void clearMessages() { messages.clear(); }
    }

    private String dialogId;
    private String conversationId;
    private String brandId;
    private String targetId;
    private DialogState state;
    private TtrType ttrType;
    private String assignedAgentId;
    private long requestId;
    private CloseReason closeReason;
    private long startTimestamp;
    private long endTimestamp;
    /**
     * These defaults stand wherever a constructor does not overwrite them: -1 for the sequence,
     * NOT_SHOWN for csat, MESSAGING for the channel and MAIN for the dialog type.
     */
    private int lastServerSequence = -1;
    private Csat.CsatStatus csatStatus = Csat.CsatStatus.NOT_SHOWN;
    private int unreadMessagesCount;
    private int requestsInProgress;
    private ChannelDefinitions.ChannelType channelType = ChannelDefinitions.ChannelType.MESSAGING;
    private DialogType dialogType = DialogType.MAIN;
    /**
     * Never read from the cursor or a payload, so it stays -1 on every new record until
     * setMessageCounter.
     */
    private int messageCounter = -1;
    private final PendingMessages pendingMessages = new PendingMessages();
    private final DialogTimers timers = new DialogTimers();

    public ConfigRecord(String brandId, String targetId) {
        this.brandId = brandId;
        this.targetId = targetId;
    }

    /**
     * getColumnIndexOrThrow makes each named column required and throws IllegalArgumentException
     * when one is absent. Dialog and channel type are stored by name; state, TTR type and close
     * reason are stored as indexes, and csat status as a code.
     */
    public ConfigRecord(Cursor cursor) {
        dialogId = cursor.getString(cursor.getColumnIndexOrThrow("dialog_id"));
        conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversation_id"));
        brandId = cursor.getString(cursor.getColumnIndexOrThrow("brand_id"));
        targetId = cursor.getString(cursor.getColumnIndexOrThrow("target_id"));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("dialog_type"));
        // A null name falls back to MAIN; an unknown name makes valueOf throw
        // IllegalArgumentException.
        dialogType = type == null ? DialogType.MAIN : DialogType.valueOf(type);
        String channel = cursor.getString(cursor.getColumnIndexOrThrow("channel_type"));
        // Same handling for the channel, with MESSAGING as the fallback.
        channelType = channel == null ? ChannelDefinitions.ChannelType.MESSAGING : ChannelDefinitions.ChannelType.valueOf(channel);
        state = DialogState.fromIndex(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
        ttrType = TtrType.fromIndex(cursor.getInt(cursor.getColumnIndexOrThrow("ttr_type")));
        assignedAgentId = cursor.getString(cursor.getColumnIndexOrThrow("assigned_agent_id"));
        requestId = cursor.getLong(cursor.getColumnIndexOrThrow("request_id"));
        closeReason = CloseReason.fromIndex(cursor.getInt(cursor.getColumnIndexOrThrow("close_reason")));
        startTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("start_timestamp"));
        endTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("end_timestamp"));
        lastServerSequence = cursor.getInt(cursor.getColumnIndexOrThrow("last_server_sequence"));
        csatStatus = Csat.CsatStatus.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow("csat_status")));
        unreadMessagesCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_msg_count"));
        requestsInProgress = cursor.getInt(cursor.getColumnIndexOrThrow("concurrent_requests_counter"));
    }

    /** The payload's single dialog, when it lists none. */
    public ConfigRecord(ConversationPayload payload) {
        // The conversation id doubles as the dialog id, and DialogState.fromValue maps the
        // conversation state to a dialog state. The agent is the first one found among the
        // payload's dialogs, so it is null when dialogs is null or empty. Csat status keeps its
        // default because payload.csat is not read.
        this(payload.brandId, payload.targetId);
        dialogId = payload.conversationId;
        conversationId = payload.conversationId;
        state = DialogState.fromValue(payload.state);
        ttrType = payload.ttrType;
        assignedAgentId = payload.getAssignedAgentId();
        requestId = payload.requestId;
        closeReason = payload.closeReason;
        startTimestamp = payload.startTimestamp;
        endTimestamp = payload.closeTimestamp;
        unreadMessagesCount = payload.unreadMsgCount;
    }

    public ConfigRecord(ConversationMapper dialog, ConversationPayload payload) {
        // Runs the payload constructor first, then overwrites the per-dialog fields with this
        // dialog's values, including a null agent. Conversation id, TTR type, request id and
        // unread count stay at the conversation's values.
        this(payload);
        dialogId = dialog.dialogId;
        state = dialog.state;
        dialogType = dialog.dialogType;
        channelType = dialog.channelType;
        assignedAgentId = dialog.assignedAgentId;
        startTimestamp = dialog.creationTs;
        endTimestamp = dialog.closeTs;
        closeReason = dialog.closeReason;
    }

    public static boolean isSystemClose(CloseReason closeReason) {
        return closeReason == CloseReason.SYSTEM;
    }

    public boolean isOpen() { return state == DialogState.OPEN; }
    public boolean isClosed() { return state == DialogState.CLOSE; }
    /**
     * For PENDING, isActive is true while isOpen and isClosed are both false.
     */
    public boolean isActive() { return state == DialogState.OPEN || state == DialogState.PENDING; }
    public boolean isCobrowse() { return channelType == ChannelDefinitions.ChannelType.COBROWSE; }
    public PendingMessages getPendingMessages() { return pendingMessages; }
    /**
     * Same list as getPendingMessages().getMessages().
     */
    public List<MessageItem> getPendingRequests() { return pendingMessages.getMessages(); }

    public DialogTimers getTimers() { return timers; }
    public String getDialogId() { return dialogId; }
    public String getId() { return dialogId; }
    public void setDialogId(String dialogId) { this.dialogId = dialogId; }
    public String getConversationId() { return conversationId; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }
    public String getBrandId() { return brandId; }
    public String getTargetId() { return targetId; }
    public DialogState getState() { return state; }
    public void setState(DialogState state) { this.state = state; }
    public TtrType getTtrType() { return ttrType; }
    public void setTtrType(TtrType ttrType) { this.ttrType = ttrType; }
    public String getAssignedAgentId() { return assignedAgentId; }
    public String getAgentId() { return assignedAgentId; }
    public void setAssignedAgentId(String assignedAgentId) { this.assignedAgentId = assignedAgentId; }
    public long getRequestId() { return requestId; }
    public void setRequestId(long requestId) { this.requestId = requestId; }
    public CloseReason getCloseReason() { return closeReason; }
    public void setCloseReason(CloseReason closeReason) { this.closeReason = closeReason; }
    public long getStartTimestamp() { return startTimestamp; }
    public void setStartTimestamp(long startTimestamp) { this.startTimestamp = startTimestamp; }
    public long getEndTimestamp() { return endTimestamp; }
    public void setEndTimestamp(long endTimestamp) { this.endTimestamp = endTimestamp; }
    public int getLastServerSequence() { return lastServerSequence; }
    public int getLastSequence() { return lastServerSequence; }
    public void setLastServerSequence(int lastServerSequence) { this.lastServerSequence = lastServerSequence; }
    public Csat.CsatStatus getCsatStatus() { return csatStatus; }
    public void setCsatStatus(Csat.CsatStatus csatStatus) { this.csatStatus = csatStatus; }
    public int getUnreadMessagesCount() { return unreadMessagesCount; }
    public void setUnreadMessagesCount(int unreadMessagesCount) { this.unreadMessagesCount = unreadMessagesCount; }
    public int getRequestsInProgress() { return requestsInProgress; }
    public void setRequestsInProgress(int requestsInProgress) { this.requestsInProgress = requestsInProgress; }
    public ChannelDefinitions.ChannelType getChannelType() { return channelType; }
    public void setChannelType(ChannelDefinitions.ChannelType channelType) { this.channelType = channelType; }
    public DialogType getDialogType() { return dialogType; }
    public DialogType getType() { return dialogType; }
    public void setDialogType(DialogType dialogType) { this.dialogType = dialogType; }
    public int getMessageCounter() { return messageCounter; }
    public int getMessageCount() { return messageCounter; }
    public void setMessageCounter(int messageCounter) { this.messageCounter = messageCounter; }
}
