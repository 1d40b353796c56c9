/*
 * Holds one conversation row, built from brand and target alone, from a Cursor over the
 * conversations table, or from a server payload. The cursor path reads each persisted column:
 * state, TTR type and close reason are decoded from indexes, and csat status from a code. The
 * payload path copies the payload's fields directly. The RequestTracker is created fresh with each
 * instance and never comes from the row.
 */
package app.conversation;

import android.database.Cursor;

import app.model.CloseReason;
import app.model.ConversationState;
import app.model.Csat;
import app.model.TtrType;

/** A row of the conversations table. */
public class Conversation {

    /**
     * Null after the brand and target constructor until setId; getId and getConversationId both
     * return it.
     */
    private String id;

    private final RequestTracker requestTracker = new RequestTracker();
    private final String brandId;
    private final String targetId;
    private ConversationState state;
    private TtrType ttrType;
    private long requestId;
    private CloseReason closeReason;
    private long startTimestamp;
    private long endTimestamp;
    private Csat.CsatStatus csatStatus = Csat.CsatStatus.NOT_SHOWN;
    private int unreadMsgCount;
    /**
     * Read from the concurrent_requests_counter column.
     */
    private int requestCounter;

    public Conversation(String brandId, String targetId) {
        this.brandId = brandId;
        this.targetId = targetId;
    }

    /**
     * getColumnIndexOrThrow makes each named column required; a missing one throws
     * IllegalArgumentException.
     */
    public Conversation(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndexOrThrow("conversation_id"));
        brandId = cursor.getString(cursor.getColumnIndexOrThrow("brand_id"));
        targetId = cursor.getString(cursor.getColumnIndexOrThrow("target_id"));
        state = ConversationState.fromIndex(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
        ttrType = TtrType.fromIndex(cursor.getInt(cursor.getColumnIndexOrThrow("ttr_type")));
        requestId = cursor.getLong(cursor.getColumnIndexOrThrow("request_id"));
        closeReason = CloseReason.fromIndex(cursor.getInt(cursor.getColumnIndexOrThrow("close_reason")));
        startTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("start_timestamp"));
        endTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("end_timestamp"));
        csatStatus = Csat.CsatStatus.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow("csat_status")));
        unreadMsgCount = cursor.getInt(cursor.getColumnIndexOrThrow("unread_msg_count"));
        requestCounter = cursor.getInt(cursor.getColumnIndexOrThrow("concurrent_requests_counter"));
    }

    /**
     * Fields the payload constructor leaves alone, such as csat status and the request counter,
     * keep their defaults.
     */
    public Conversation(ConversationPayload payload) {
        this(payload.brandId, payload.targetId);
        id = payload.conversationId;
        // The payload already holds a ConversationState, so it is copied as is, whereas the dialog
        // record maps it through DialogState.fromValue.
        state = payload.state;
        ttrType = payload.ttrType;
        requestId = payload.requestId;
        closeReason = payload.closeReason;
        startTimestamp = payload.startTimestamp;
        // The payload's closeTimestamp becomes the end timestamp.
        endTimestamp = payload.closeTimestamp;
        unreadMsgCount = payload.unreadMsgCount;
    }

    /**
     * PENDING counts as active as well as OPEN; a null state is inactive.
     */
    public boolean isActive() { return state == ConversationState.OPEN || state == ConversationState.PENDING; }
    /**
     * Only SHOWN counts; NOT_SHOWN and every other status give false.
     */
    public boolean isSurveyShown() { return csatStatus == Csat.CsatStatus.SHOWN; }

    public RequestTracker getRequestTracker() { return requestTracker; }
    public String getId() { return id; }
    public String getConversationId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBrandId() { return brandId; }
    public String getTargetId() { return targetId; }
    public ConversationState getState() { return state; }
    public void setState(ConversationState state) { this.state = state; }
    public TtrType getTtrType() { return ttrType; }
    public void setTtrType(TtrType ttrType) { this.ttrType = ttrType; }
    public long getRequestId() { return requestId; }
    public void setRequestId(long requestId) { this.requestId = requestId; }
    public CloseReason getCloseReason() { return closeReason; }
    public void setCloseReason(CloseReason closeReason) { this.closeReason = closeReason; }
    public long getStartTimestamp() { return startTimestamp; }
    public void setStartTimestamp(long startTimestamp) { this.startTimestamp = startTimestamp; }
    public long getEndTimestamp() { return endTimestamp; }
    public void setEndTimestamp(long endTimestamp) { this.endTimestamp = endTimestamp; }
    public Csat.CsatStatus getCsatStatus() { return csatStatus; }
    public void setCsatStatus(Csat.CsatStatus csatStatus) { this.csatStatus = csatStatus; }
    public int getUnreadMsgCount() { return unreadMsgCount; }
    public void setUnreadMsgCount(int unreadMsgCount) { this.unreadMsgCount = unreadMsgCount; }
    public int getRequestCounter() { return requestCounter; }
    public void setRequestCounter(int requestCounter) { this.requestCounter = requestCounter; }
}
