package app.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.content.Clock;
import app.content.LocalBroadcast;
import app.content.ProtocolVersion;
import app.content.Queue;
import app.consumer.PreferenceStore;
import app.conversation2.FetchConversationManager;
import app.offline.OfflineConversationRepository;
import app.store.RecordStore;

import chat.core.VersionedText;

import data.ext.JoinUtils;

import config.Config;

import app.events.ConversationEvent;

import app.base.BaseRepository;
import app.database.Database;
import app.database.DeferredResult;
import threading.TaskRunner;

import messaging.MessagingController;

import logging.Logger;

import com.dalribex.R;

import scheduler.TaskScheduler;

import storage.ContentRepository;

import app.model.Csat;
import app.model.CloseReason;
import app.model.ConversationState;
import app.model.TtrType;

/**
 * Repository for rows of the "conversations" table with two caches. One is keyed by target id and
 * holds the current conversation per target; the other is keyed by conversation id. Public
 * mutators change the caches on the calling thread and leave database writes to TaskRunner or a
 * returned DeferredResult.
 */
public class ConversationRepository extends BaseRepository implements RecordStore<String, Conversation> {

    protected final MessagingController dataManager;
    /**
     * At most one conversation per target; putConversationInMaps replaces the previous one.
     */
    private Map<String, Conversation> conversationsByTarget = Collections.synchronizedMap(new HashMap<>());
    /**
     * Can keep conversations no longer current for any target, through cacheConversation and
     * lookup backfill.
     */
    private Map<String, Conversation> conversationsById = Collections.synchronizedMap(new HashMap<>());
    /**
     * Ids passed to closedConversationStore for refresh; removeUpdateRequest drops them.
     */
    private HashSet<String> closedConversationIds = new HashSet<>();
    private FetchConversationManager closedConversationStore;
    private final PreferenceStore preferences;
    private final ContentRepository eventListener;
    /**
     * setTimestamp and getTimestamp hand values out first in, first out.
     */
    private Queue<Long> timestampHolder = new Queue<>();

    public ConversationRepository(MessagingController dataManager) {

        super("conversations");

        this.dataManager = dataManager;
        closedConversationStore = new FetchConversationManager(dataManager);
        preferences = PreferenceStore.getInstance();
        eventListener = new OfflineConversationRepository(this);
    }

    /**
     * Enum columns are stored as ordinals, with -1 for null. Reordering the constants of
     * ConversationState, TtrType or CloseReason changes what existing rows mean. csat_status has
     * no null guard, so getCsatStatus must not return null here. concurrent_requests_counter is
     * not written: an insert leaves it to the table default, and an update leaves it unchanged.
     */
    private static ContentValues toContentValues(Conversation conversation) {
        ContentValues cv = new ContentValues();
        cv.put("conversation_id", conversation.getId());
        cv.put("brand_id", conversation.getBrandId());
        cv.put("target_id", conversation.getTargetId());
        cv.put("state", conversation.getState() == null ? -1 : conversation.getState().ordinal());
        cv.put("ttr_type", conversation.getTtrType() == null ? -1 : conversation.getTtrType().ordinal());
        cv.put("request_id", conversation.getRequestId());
        cv.put("close_reason", conversation.getCloseReason() == null ? -1 : conversation.getCloseReason().ordinal());
        cv.put("start_timestamp", conversation.getStartTimestamp());
        cv.put("end_timestamp", conversation.getEndTimestamp());
        cv.put("csat_status", conversation.getCsatStatus().getCode());
        cv.put("unread_msg_count", conversation.getUnreadMsgCount());

        return cv;
    }

    private static void broadcastConversationAutoClosed(Conversation conversation, String agentId) {
        Bundle extras = new Bundle();
        extras.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        extras.putString("CONVERSATION_ID", conversation.getId());
        extras.putString("CONVERSATION_ASSIGNED_AGENT", agentId);

        Logger.instance.debug("AmsConversations", "Sending Conversation autoClosed update with : " + extras);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_CONVERSATION_CLOSED", extras);
    }

    private static void broadcastCsatUpdate(Conversation conversation, String agentId) {
        Bundle extras = new Bundle();
        extras.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        extras.putString("CONVERSATION_ID", conversation.getId());
        // getState has no null guard here, so the conversation must have a state.
        extras.putInt("CONVERSATION_STATE", conversation.getState().ordinal());
        extras.putString("CONVERSATION_ASSIGNED_AGENT", agentId);
        extras.putInt("CONVERSATION_SHOWED_CSAT", conversation.getCsatStatus().getCode());

        Logger.instance.debug("AmsConversations", "Sending Conversation CSAT update with : " + extras);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_CSAT_CONVERSATION", extras);
    }

    /**
     * Returns the target's conversation and adds it under its id when the id has no entry yet; an
     * existing id entry is not replaced.
     */
    private Conversation findCachedByTarget(String targetId) {

        Conversation conversation = conversationsByTarget.get(targetId);
        if (conversation != null) {

            String conversationId = conversation.getId();
            if (conversationId != null) {

                if (conversationsById.get(conversationId) == null) {
                    conversationsById.put(conversationId, conversation);
                }
            }
        }

        return conversation;
    }

    private static void broadcastNewConversationMessage(Conversation conversation) {
        Bundle extras = new Bundle();
        extras.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        extras.putString("CONVERSATION_ID", conversation.getId());

        Logger.instance.debug("AmsConversations", "Sending Conversation update with : " + extras);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_NEW_CONVERSATION_MSG", extras);
    }

    /**
     * Falls back to a scan of conversationsByTarget and caches a hit under the id. conversationId
     * must be non-null, since equals is called on it.
     */
    private Conversation findCachedById(String conversationId) {

        Conversation conversation = conversationsById.get(conversationId);
        if (conversation == null) {

            Set<Map.Entry<String, Conversation>> entrySet = conversationsByTarget.entrySet();
            synchronized (conversationsByTarget) {
                for (Map.Entry<String, Conversation> entry : entrySet) {

                    Conversation conv = entry.getValue();
                    if (conversationId.equals(conv.getId())) {
                        conversation = conv;
                        conversationsById.put(conversationId, conversation);
                        break;
                    }
                }
            }
        }

        return conversation;
    }

    private static void broadcastConversationUpdate(Conversation conversation) {
        Bundle extras = new Bundle();
        extras.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());
        extras.putString("CONVERSATION_ID", conversation.getId());
        // getState has no null guard here, so the conversation must have a state.
        extras.putInt("CONVERSATION_STATE", conversation.getState().ordinal());

        Logger.instance.debug("AmsConversations", "Sending Conversation update with : " + extras);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_CONVERSATION", extras);
    }

    private static void broadcastUnreadUpdate(Conversation conversation) {
        Bundle extras = new Bundle();
        extras.putString("CONVERSATION_TARGET_ID", conversation.getTargetId());

        Logger.instance.debug("AmsConversations", "Sending Conversation update with : " + extras);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_UNREAD_MSG", extras);
    }

    /**
     * conversation must be non-null: both putConversationInMaps and the broadcast dereference it.
     */
    private void setCurrentConversation(String targetId, Conversation conversation) {
        Conversation conv = getConversationFromCache(targetId);
        if (conv != null || conversation != null) {
            putConversationInMaps(targetId, conversation);
            broadcastConversationUpdate(conversation);
        }
    }

    private void saveUmsConversationIds(final String brandId, Set<String> umsConversationIds) {

        Logger.instance.debug("AmsConversations", "setUMSConversationIdSet size: " + umsConversationIds.size());
        PreferenceStore store = PreferenceStore.getInstance();
        store.putStringSet("KEY_UMS_CONVERSATION_SET", brandId, umsConversationIds);
    }

    /**
     * Returns false without checking expiry when the incoming flag is already false or the close
     * reason is a system close. Otherwise it returns the expiry check, so it never turns false
     * into true.
     */
    private boolean shouldCloseWithCsat(CloseReason closeReason, String brandId, long endTimestamp, boolean isCsatWithinDate) {

        if (isCsatWithinDate) {
            if (ConfigRecord.isSystemClose(closeReason)) {
                isCsatWithinDate = false;
                Logger.instance.debug("AmsConversations", "Updating closed conversation. Close Reason = System. do not update UI.");
            } else {
                isCsatWithinDate = isCsatWithinExpiry(brandId, endTimestamp, true);
            }
        }

        return isCsatWithinDate;
    }

    /**
     * Returns the brand's stored set, or an empty one; callers copy it before changing it and
     * write the whole set back.
     */
    private Set<String> loadUmsConversationIds(final String brandId) {

        PreferenceStore store = PreferenceStore.getInstance();
        return store.getStringSet("KEY_UMS_CONVERSATION_SET", brandId, new HashSet<>());
    }

    private DeferredResult<List<Conversation>> queryClosedConversationsTask(final String brandId, final String idList) {
        return new DeferredResult<>(() -> queryClosedConversations(idList, brandId));
    }

    private DeferredResult<List<Conversation>> queryClosedConversationsTask(final String brandId, final Set<String> conversationIds) {
        return new DeferredResult<>(() -> queryClosedConversations(conversationIds, brandId));
    }

    /**
     * Only active conversations are recorded. The id is stored with VERSION_1, and
     * getLatestOpenConversationId reads it with the same version, so the two must change
     * together.
     */
    private void saveLatestOpenConversationId(Conversation conversation) {
        if (conversation != null && conversation.isActive()) {
            Logger.instance.debug("AmsConversations", "updateConversationIdInPreferences: conversationId: " + conversation.getId());
            PreferenceStore store = PreferenceStore.getInstance();
            String latestId = VersionedText.decodeForVersion(ProtocolVersion.VERSION_1, conversation.getId());
            store.putString("latest_open_conversation_id", conversation.getBrandId(), latestId);
        }
    }

    /**
     * The placeholder row gets unread_msg_count -1 and the device time as start_timestamp, not the
     * requestId. State and ttrType must be non-null because ordinal is called;
     * createLocalConversation always sets both.
     */
    private void insertPendingConversation(Conversation conversation) {
        ContentValues cv = new ContentValues();
        cv.put("brand_id", conversation.getBrandId());
        cv.put("target_id", conversation.getTargetId());
        cv.put("conversation_id", conversation.getId());
        cv.put("state", conversation.getState().ordinal());
        cv.put("ttr_type", conversation.getTtrType().ordinal());
        cv.put("request_id", conversation.getRequestId());
        cv.put("unread_msg_count", -1);
        cv.put("start_timestamp", System.currentTimeMillis());
        database().insert(cv);

        Logger.instance.debug("AmsConversations", "create New Pending Conversation - tempID = " + conversation.getId());
        broadcastConversationUpdate(conversation);
    }

    /**
     * The conversation_id column receives the timestamp argument and target_id receives the brand
     * id; the row is LOCKED with request_id -1.
     */
    private void insertDummyConversation(String brandId, String timestamp, long startTime) {
        ContentValues cv = new ContentValues();
        cv.put("brand_id", brandId);
        cv.put("target_id", brandId);
        cv.put("conversation_id", timestamp);
        cv.put("state", ConversationState.LOCKED.ordinal());
        cv.put("ttr_type", TtrType.NORMAL.ordinal());
        cv.put("request_id", -1);
        cv.put("unread_msg_count", -1);
        cv.put("start_timestamp", startTime);
        database().insert(cv);

        Logger.instance.debug("AmsConversations", "created dummy conversation for first message- startTime = " + startTime);
    }

    private void updateRequestCounterAsync(final String conversationId, final int updateInProgressValue) {
        TaskRunner.execute(() -> adjustRequestCounter(conversationId, updateInProgressValue));
    }

    private void insertCurrentConversation(Conversation conversation, ConversationPayload conversationPayload) {

        ContentValues cv = toContentValues(conversation);
        database().insert(cv);

        Logger.instance.info("AmsConversations", "Create new current conversation - conversation Id = " + conversationPayload.conversationId);
        broadcastConversationUpdate(conversation);
        broadcastNewConversationMessage(conversation);
    }

    private Void removeTempConversation() {
        String whereClause = "conversation_id=?";
        String[] whereArgs = new String[]{"TEMP_CONVERSATION"};
        database().delete(whereClause, whereArgs);

        Logger.instance.debug("AmsConversations", "Finished removing temp conversation");

        return null;
    }

    /**
     * Cache first. A cached conversation for the brand that is neither OPEN nor PENDING yields
     * null without reading the database. The database is read only when nothing is cached for the
     * brand, and then the newest OPEN or PENDING row by _id is returned.
     */
    private Conversation queryActiveConversation(String brandId) {
        Conversation conversation = conversationsByTarget.get(brandId);
        if (conversation != null) {
            ConversationState state = conversation.getState();
            if (state != ConversationState.OPEN && state != ConversationState.PENDING) {
                conversation = null;
            }
        } else {
            // ORDER BY and LIMIT are carried inside the selection string passed to query.
            String whereClause = "target_id=? and state in (?, ?) order by _id desc limit 1";
            String[] whereArgs = new String[]{brandId, String.valueOf(ConversationState.OPEN.ordinal()), String.valueOf(ConversationState.PENDING.ordinal())};
            Cursor cursor = database().query(null, whereClause, whereArgs, null, null, null);
            conversation = readFirstConversation(cursor);
        }

        return conversation;
    }

    /**
     * A cache hit by id is returned without checking brandId; only the database fallback filters
     * on target_id.
     */
    private Conversation queryCachedConversation(String conversationId, String brandId) {
        Conversation conversation = conversationsById.get(conversationId);
        if (conversation == null) {

            String whereClause = "target_id=? and conversation_id=? ";
            String[] whereArgs = new String[]{brandId, conversationId};
            Cursor cursor = database().query(null, whereClause, whereArgs, null, null, null);
            conversation = readFirstConversation(cursor);
        }

        return conversation;
    }

    /**
     * Returns null for a null cursor, otherwise a list, possibly empty, of rows with a counter
     * above zero.
     */
    private List queryConcurrentConversations(String brandId) {

        String selectClause = "select * from conversations where brand_id = ? and concurrent_requests_counter > 0 ";
        Cursor cursor = database().rawQuery(selectClause, brandId);
        List conversations = null;
        if (cursor != null) {
            try {
                conversations = new ArrayList(cursor.getCount());

                while (cursor.moveToNext()) {
                    Conversation conversation = new Conversation(cursor);
                    conversations.add(conversation);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return conversations;
    }

    /**
     * idList is placed into the IN clause unchanged, so it must already be in SQL list syntax.
     */
    private List queryClosedConversations(String idList, String brandId) {

        String rawQuery = "SELECT * FROM conversations" +
                " WHERE brand_id = ? " +
                " AND state = " + ConversationState.CLOSE.ordinal() +
                " AND conversation_id IN (" + idList + ")";

        Cursor cursor = database().rawQuery(rawQuery, brandId);
        List conversations = null;
        if (cursor != null) {
            try {
                conversations = new ArrayList(cursor.getCount());

                while (cursor.moveToNext()) {
                    Conversation conversation = new Conversation(cursor);
                    conversations.add(conversation);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return conversations;
    }

    /**
     * Builds one placeholder per id; args[0] is brandId and the ids follow in set iteration order.
     * Example: ids {a, b} give "IN (?, ?)" with args [brandId, a, b]. An empty set would give "IN
     * ()"; refreshUmsConversations returns early before that.
     */
    private List queryClosedConversations(Set<String> conversationIds, String brandId) {

        List<String> placeholders = new ArrayList<>(conversationIds.size());
        Object[] args = new Object[conversationIds.size() + 1];
        args[0] = brandId;
        int index = 1;
        for (String conversationId : conversationIds) {
            placeholders.add("?");
            args[index++] = conversationId;
        }

        String rawQuery = "SELECT * FROM conversations" +
                " WHERE brand_id = ? " +
                " AND state = " + ConversationState.CLOSE.ordinal() +
                " AND conversation_id IN (" + TextUtils.join(", ", placeholders) + ")";

        Cursor cursor = database().rawQuery(rawQuery, args);
        List conversations = null;
        if (cursor != null) {
            try {
                conversations = new ArrayList(cursor.getCount());

                while (cursor.moveToNext()) {
                    Conversation conversation = new Conversation(cursor);
                    conversations.add(conversation);
                }
            } finally {
                cursor.close();
            }
        }

        return conversations;
    }

    /**
     * Makes the newest OPEN or PENDING row for the target current in both maps and broadcasts it;
     * nothing changes when there is none.
     */
    private void restoreCurrentConversation(String targetId) {
        String whereClause = "target_id=? and state in (?, ?) order by _id desc limit 1";
        String[] whereArgs = new String[]{targetId, String.valueOf(ConversationState.OPEN.ordinal()), String.valueOf(ConversationState.PENDING.ordinal())};
        Cursor cursor = database().query(null, whereClause, whereArgs, null, null, null);
        Conversation conversation = readFirstConversation(cursor);
        if (conversation != null) {

            Logger.instance.debug("AmsConversations", "Setting current conversation for " + targetId + ". conversation id = " + conversation.getId());
            setCurrentConversation(targetId, conversation);
        }
    }

    /**
     * Database only: every PENDING row of the brand becomes CLOSE, while QUEUED rows are left as
     * they are.
     */
    private void closePendingConversations(String brandId) {
        ContentValues cv = new ContentValues();
        cv.put("state", ConversationState.CLOSE.ordinal());
        int rowsAffected = database().update(cv, "state =? AND brand_id = ?", new String[]{String.valueOf(ConversationState.PENDING.ordinal()), brandId});

        Logger.instance.debug("AmsConversations", String.format(Locale.ENGLISH,
                "Updated %d pending conversation as Closed on DB", rowsAffected));
    }

    private void notifyClosedConversationFromDb(String brandId) {

        Logger.instance.debug("AmsConversations", "notifyClosedConversationFromDB");

        // Takes rows whose end_timestamp equals the newest end_timestamp among the brand's closed
        // rows; only the first returned row is used.
        String query = "select * from conversations where end_timestamp = ( SELECT MAX ( end_timestamp ) from  conversations " +
                "where brand_id = ? and state = ? )";
        Cursor cursor = database().rawQuery(query, brandId, ConversationState.CLOSE.ordinal());

        if (cursor != null) {
            try {
                Conversation closed = readFirstConversation(cursor);
                if (closed != null) {
                    Logger.instance.debug("AmsConversations", "notifyClosedConversationFromDB : " + closed.getId());
                    Logger.instance.debug("AmsConversations", "notifyClosedConversationFromDB conversation.isShowedCSAT(): " + closed.getCsatStatus());

                    // Uses the active agent first, then the conversation's first agent; agentId is
                    // "" when neither exists.
                    ConfigRecord agent = dataManager.dialogManager.getConfig();
                    if (agent == null) {
                        ArrayList<ConfigRecord> agents = dataManager.dialogManager.getDialogsByConversation(closed.getId());
                        if (agents.size() != 0) {
                            agent = agents.get(0);
                        }
                    }

                    String agentId = agent != null ? agent.getId() : "";
                    // get() runs the query on this thread; this method is reached through the
                    // background task from notifyClosedConversationTask.
                    Conversation currentConversation = queryActiveConversationTask(brandId).get();
                    String currentConversationId = null;
                    if (currentConversation != null && currentConversation.isActive()) {
                        currentConversationId = currentConversation.getId();
                    }

                    // Broadcasts only when no conversation is active or the active one is this
                    // closed one, so a newer open conversation is not reported as closed.
                    if (currentConversationId == null || currentConversationId.equals(closed.getId())) {

                        // The CSAT broadcast needs NOT_SHOWN and a CSAT window still open; the
                        // auto-closed broadcast below is sent either way.
                        if (closed.getCsatStatus() == Csat.CsatStatus.NOT_SHOWN) {
                            Logger.instance.debug("AmsConversations", "notifyClosedConversationFromDB : " + closed.getId());

                            boolean isCsatWithinDate = shouldCloseWithCsat(closed.getCloseReason(), brandId, closed.getEndTimestamp(), true);
                            if (isCsatWithinDate) {
                                broadcastCsatUpdate(closed, agentId);
                            }
                        }

                        broadcastConversationAutoClosed(closed, agentId);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private Conversation queryConversationById(String conversationId) {
        String selectQuery = "select * from conversations where conversation_id = ?";
        Cursor cursor = database().rawQuery(selectQuery, conversationId);

        return cursor != null ? readFirstConversation(cursor) : null;
    }

    /**
     * This writes an absolute value, unlike adjustRequestCounter, which adds a delta to the stored
     * value.
     */
    private void updateRequestCounter(String conversationID, int callInProgress) {

        Logger.instance.debug("AmsConversations", "update request for conversation in DB: " + conversationID + ", numUpdateInProgress: " + callInProgress);

        ContentValues cv = new ContentValues();
        cv.put("concurrent_requests_counter", callInProgress);
        database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversationID)});
    }

    private void updateCsatShown(String conversationId) {
        ContentValues cv = new ContentValues();
        cv.put("csat_status", Csat.CsatStatus.SHOWN.getCode());
        database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversationId)});
    }

    /**
     * This runs when the deferred result executes. With no row, it inserts a closed row and
     * refreshes it only for the UMS source. With a row already CLOSE, it updates csat_status if it
     * changed, broadcasts, and returns null. Otherwise it closes the row, broadcasts, and
     * refreshes it.
     */
    private Conversation handleClosedConversationUpdate(ConversationPayload conversationPayload, Csat.CsatStatus csatStatus, boolean isCsatWithinDate) {

        String whereClause = "conversation_id=?";
        String[] whereArgs = new String[]{conversationPayload.conversationId};
        Cursor cursor = database().query(null, whereClause, whereArgs, null, null, null);
        Conversation conversation = readFirstConversation(cursor);
        if (conversation == null) {

            Logger.instance.info("AmsConversations", "Old conversation " + conversationPayload.conversationId +
                                                     " does not exist in DB. creating new one " +
                                                     "closed conversation, close reason:" + conversationPayload.closeReason +
                                                     ", close ts:" + conversationPayload.closeTimestamp);

            conversation = new Conversation(conversationPayload);
            conversation.setId(conversationPayload.conversationId);
            conversation.setTtrType(conversationPayload.ttrType);
            conversation.setCloseReason(conversationPayload.closeReason);
            conversation.setEndTimestamp(conversationPayload.closeTimestamp);
            conversation.setState(ConversationState.CLOSE);
            conversation.setCsatStatus(csatStatus);

            ContentValues cv = toContentValues(conversation);
            database().insert(cv);

            if (conversationPayload.source == FetchConversationManager.ConversationSource.UMS) {
                refreshClosedConversation(conversation);
            }
        } else {
            String agentId = conversationPayload.getAgentId();
            if (conversation.getState() == ConversationState.CLOSE) {

                if (conversation.getCsatStatus() != csatStatus) {
                    conversation.setCsatStatus(csatStatus);

                    ContentValues cv = toContentValues(conversation);
                    database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversation.getId())});
                }

                if (isCsatWithinDate) {
                    broadcastCsatUpdate(conversation, agentId);
                }

                broadcastConversationAutoClosed(conversation, agentId);

                // Null tells the caller the conversation was already closed before this update.
                conversation = null;
            } else {
                Logger.instance.debug("AmsConversations", "Closing current conversation.. ");

                conversation.setState(ConversationState.CLOSE);
                conversation.setCloseReason(conversationPayload.closeReason);
                conversation.setEndTimestamp(conversationPayload.closeTimestamp);
                conversation.setCsatStatus(csatStatus);

                ContentValues cv = toContentValues(conversation);
                database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversation.getId())});
                if (isCsatWithinDate) {
                    broadcastCsatUpdate(conversation, agentId);
                }

                broadcastConversationAutoClosed(conversation, agentId);
                refreshClosedConversation(conversation);
            }
        }

        return conversation;
    }

    private void updateConversationState(String conversationId, ConversationState state) {

        Logger.instance.debug("AmsConversations", "update new state for conversation in DB: " + conversationId + ", state: " + state);

        ContentValues cv = new ContentValues();
        cv.put("state", state.ordinal());
        database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversationId)});
    }

    /**
     * Replaces any earlier conversation under the key; the earlier conversation's id entry stays
     * in conversationsById.
     */
    private void putConversationInMaps(String brandId, Conversation conversation) {

        String conversationId = conversation.getId();
        conversationsByTarget.put(brandId, conversation);
        conversationsById.put(conversationId, conversation);

        Logger.instance.debug("AmsConversations", "Putting conversation in ConversationMap. Conversation Id: " + conversation.getId() + " targetId: " + conversation.getTargetId());
    }

    private void applyConversationUpdate(ContentValues cv, ConversationPayload conversationPayload, Conversation conversation) {
        database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversationPayload.conversationId)});
        broadcastConversationUpdate(conversation);
    }

    /**
     * This inserts a new row carrying the server id. The TEMP_CONVERSATION row stays until
     * removeTempConversation deletes it.
     */
    private Conversation finishServerIdUpdate(Conversation conversation) {
        ContentValues cv = toContentValues(conversation);
        database().insert(cv);

        broadcastConversationUpdate(conversation);

        Logger.instance.debug("AmsConversations", "Finished updating conversation with server id");

        return conversation;
    }

    /**
     * This is a read followed by a write of concurrent_requests_counter, and it adds a delta to
     * the stored value. A missing row reads as 0, and the update then matches nothing. Example:
     * stored 2 with delta -1 writes 1.
     */
    private void adjustRequestCounter(String conversationID, int updateInProgressValue) {

        int callInProgress = 0;
        try (Cursor cursor = database().query(
                new String[]{"concurrent_requests_counter"}, "conversation_id = ? ", new String[]{conversationID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                callInProgress = cursor.getInt(cursor.getColumnIndex("concurrent_requests_counter"));
            }
        }

        Logger.instance.debug("AmsConversations", "update request for conversation in DB: " + conversationID +
                                                  ", requests in progress: " + callInProgress + " added value = " + updateInProgressValue);
        ContentValues cv = new ContentValues();
        cv.put("concurrent_requests_counter", callInProgress + updateInProgressValue);

        database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversationID)});
    }

    private void updateTtrType(TtrType ttrType, Conversation conversation) {
        ContentValues cv = new ContentValues();
        cv.put("ttr_type", ttrType.ordinal());

        database().update(cv, "conversation_id=?", new String[]{String.valueOf(conversation.getId())});
    }

    /**
     * Outside the window the result is NO_NEED_TO_SHOW. Inside the window it is the payload's csat
     * status, or NOT_SHOWN when the payload carries no csat.
     */
    public static Csat.CsatStatus resolveCsatStatus(ConversationPayload conversationPayload, boolean isCsatWithinDate) {

        Csat.CsatStatus updateValue = Csat.CsatStatus.NOT_SHOWN;
        if (isCsatWithinDate) {
            if (conversationPayload.csat != null) {
                updateValue = conversationPayload.csat.getStatus();
            }
        } else {
            updateValue = Csat.CsatStatus.NO_NEED_TO_SHOW;
        }

        return updateValue;
    }

    private void refreshClosedConversations(List conversations) {
        if (conversations != null && conversations.size() != 0) {

            for (Object object : conversations) {
                Conversation conversation = (Conversation) object;
                if (conversation != null) {
                    refreshClosedConversation(conversation);
                }
            }
        }
    }

    /**
     * A configured value of 0 turns expiry off and returns the flag unchanged. Otherwise the flag
     * becomes false once now minus endTime exceeds the configured minutes. Example: 30 minutes
     * gives a limit of 1,800,000 ms.
     */
    private boolean isCsatWithinExpiry(final String brandId, long endTimestamp, boolean isCsatWithinDate) {

        final int csatSurveyExpirationInMinutes = Config.getInt(R.integer.csatSurveyExpirationInMinutes);
        if (csatSurveyExpirationInMinutes != 0) {

            long lastActivity = dataManager.connectionManager.getTimeOffset(brandId);
            long endTime = lastActivity + endTimestamp;
            long expirationTime = System.currentTimeMillis() - endTime;
            if (expirationTime > TimeUnit.MINUTES.toMillis(csatSurveyExpirationInMinutes)) {

                Logger.instance.debug("AmsConversations", "Closing conversation- time expired for CSAT. endTime = " + endTime + " expirationInMinutes = " + csatSurveyExpirationInMinutes);
                isCsatWithinDate = false;
            }
        }

        return isCsatWithinDate;
    }

    /**
     * The conversation is cached under the placeholder id TEMP_CONVERSATION before its row is
     * written, so lookups see it at once. requestId holds currentTime. Only one TEMP_CONVERSATION
     * can sit in conversationsById at a time.
     */
    private void createLocalConversation(String brandId, String targetId, ConversationState state, long currentTime) {
        Conversation conversation = new Conversation(brandId, targetId);
        conversation.setId("TEMP_CONVERSATION");
        conversation.setState(state);
        conversation.setTtrType(TtrType.NORMAL);
        conversation.setRequestId(currentTime);

        putConversationInMaps(brandId, conversation);

        TaskRunner.execute(() -> insertPendingConversation(conversation));
    }

    /**
     * Always closes the cursor; returns null for a null or empty cursor.
     */
    private static Conversation readFirstConversation(Cursor cursor) {
        Conversation conversation = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    conversation = new Conversation(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return conversation;
    }

    /**
     * The maps are left alone while the target's conversation is OPEN. The callers' database
     * delete still runs when their result executes.
     */
    private void removeBrandConversationsFromMaps(String targetId) {

        if (isConversationOpen(targetId)) {

            Logger.instance.warn("AmsConversations", "removeAllConversationsFromMaps: current conversation from brand " + targetId + " is active. Did not remove");
        } else {

            Conversation conversation = conversationsByTarget.get(targetId);
            if (conversation != null) {

                String conversationId = conversation.getId();
                conversationsById.remove(conversationId);
                Logger.instance.debug("AmsConversations", "removeAllConversationsFromMaps: Removing conversation ID" + conversationId);

                conversationsByTarget.remove(targetId);
                Logger.instance.debug("AmsConversations", "Removed conversations of targetId: " + targetId);
            }
        }
    }

    /**
     * The TEMP_CONVERSATION id entry is removed even when the target's current conversation has a
     * different id.
     */
    private void removeTempConversationFromMaps(String brandId) {

        Conversation conversation = conversationsByTarget.get(brandId);
        if (conversation != null && conversation.getId().equals("TEMP_CONVERSATION")) {

            conversationsByTarget.remove(brandId);
        }

        conversationsById.remove("TEMP_CONVERSATION");

        Logger.instance.debug("AmsConversations", "Removing temp conversation Id: TEMP_CONVERSATION targetId: " + brandId);
    }

    public Conversation getConversation(String brandId) {
        return getConversationFromCache(brandId);
    }

    public void sendConversationEvent(String brandId) {
        TaskScheduler.getInstance().post(new ConversationEvent(dataManager.accountResolver.resolve(brandId)));
    }

    /**
     * Removes the id entry only when the cached conversation belongs to key.
     */
    @Override
    public void saveString(String key, String conversationId) {
        Conversation result = conversationsById.get(conversationId);
        if (result != null && result.getTargetId().equals(key)) {
            conversationsById.remove(conversationId);
            Logger.instance.debug("AmsConversations", "Removed conversation from cache: " + conversationId);
        } else {
            Logger.instance.debug("AmsConversations", "Conversation not found in cache: " + conversationId);
        }
    }

    public DeferredResult<Conversation> queryConversationTask(final String brandId, final String conversationId) {
        return new DeferredResult<>(() -> queryCachedConversation(conversationId, brandId));
    }

    @Override
    public Conversation loadRecord(@NonNull String key) {
        return conversationsById.get(key);
    }

    /**
     * Same backfill as findCachedByTarget: the id map gets the conversation only if its id has no
     * entry.
     */
    public Conversation getConversationFromCache(final String targetId) {

        Conversation conversation = conversationsByTarget.get(targetId);
        if (conversation != null) {

            String conversationId = conversation.getId();
            if (conversationId != null) {

                if (conversationsById.get(conversationId) == null) {
                    conversationsById.put(conversationId, conversation);
                }
            }
        }

        return conversation;
    }

    @Override
    public void cacheConversation(Conversation conversation) {
        conversationsById.put(conversation.getId(), conversation);
    }

    public String getLatestOpenConversationId(String brandId) {
        String latestId = PreferenceStore.getInstance().getString("latest_open_conversation_id", brandId, "");
        return VersionedText.encodeForVersion(ProtocolVersion.VERSION_1, latestId);
    }

    public int getCsatDataMaskingPreference() {
        return PreferenceStore.getInstance().getInt("SITE_SETTING_DATA_MASKING_PREFERENCE_KEY", "appLevelPreferences", -1);
    }

    public synchronized void setConversationFetchFailed(String brandId, boolean isFailed) {
        preferences.putBoolean("FAILED_TO_FETCH_CONVERSATION_FIRST_TIME", brandId, isFailed);
    }

    // 0 always selects INCA, -1 always UMS; otherwise INCA once the given number of minutes has passed
    public FetchConversationManager.ConversationSource getConversationMode(long lastConversationsUpdateTimestamp) {

        FetchConversationManager.ConversationSource inCaMode;
        int csatSurveyExpirationInMinutes = getCsatDataMaskingPreference();
        if (csatSurveyExpirationInMinutes == 0) {
            inCaMode = FetchConversationManager.ConversationSource.INCA;
        } else if (csatSurveyExpirationInMinutes == -1) {
            inCaMode = FetchConversationManager.ConversationSource.UMS;
        } else {

            // Example: a value of 30 gives 1,800,000 ms; a last update 40 minutes ago selects INCA
            // and one 10 minutes ago selects UMS.
            long diff = Clock.now() - lastConversationsUpdateTimestamp;
            inCaMode = diff >= ((long) csatSurveyExpirationInMinutes * 60 * 1000) ? FetchConversationManager.ConversationSource.INCA : FetchConversationManager.ConversationSource.UMS;
        }

        return inCaMode;
    }

    /**
     * Newest CLOSE row for the target by end_timestamp, or null.
     */
    public Conversation queryLastClosedConversation(String brandId) {

        String query = "select * from conversations where target_id = ? and state = ? " +
                "order by end_timestamp DESC limit 1";
        Cursor cursor = database().rawQuery(query, brandId, ConversationState.CLOSE.ordinal());

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    if (count == 1) {

                        return new Conversation(cursor);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public void addUpdateRequest(String conversationId, int numUpdateInProgress) {
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {

            Logger.instance.debug("AmsConversations", "adding update request in progress for conversation: " + conversationId + ", requests in progress: " + numUpdateInProgress);

            conversation.setRequestCounter(numUpdateInProgress);
        }

        TaskRunner.execute(() -> updateRequestCounter(conversationId, numUpdateInProgress));
    }

    public DeferredResult<List<Conversation>> queryConversationsTask(String brandId) {
        return new DeferredResult<>(() -> queryConcurrentConversations(brandId));
    }

    public ContentRepository getListener() {
        return eventListener;
    }

    public void markConversationRead(String conversationId) {
        Conversation conversation = getConversationFromCache(conversationId);
        if (conversation != null) {
            conversation.getRequestTracker().markRead(conversationId);
        }
    }

    public void refreshAllConversations() {
        // A copy: the socket's thread may add a conversation while logout refreshes them.
        for (Conversation conversation : new ArrayList<>(conversationsByTarget.values())) {
            conversation.getRequestTracker().refresh();
        }
    }

    /**
     * The cache changes only when conversationId matches the brand's current conversation; the
     * database row is marked SHOWN regardless.
     */
    public void markConversationShown(String brandId, final String conversationId) {
        Conversation conversation = getConversationFromCache(brandId);
        if (conversation != null) {

            if (conversationId.equals(conversation.getId())) {
                conversation.setCsatStatus(Csat.CsatStatus.SHOWN);
            }
        }

        TaskRunner.execute(() -> updateCsatShown(conversationId));
    }

    public boolean isConversationOpen(String brandId) {

        Conversation conversation = getConversationFromCache(brandId);

        return conversation != null && (conversation.getState() == ConversationState.OPEN);
    }

    /**
     * The cached conversation is changed now, on the calling thread; the database part waits for
     * the returned result to run. CSAT status is set on the cache even when the conversation was
     * already CLOSE.
     */
    public DeferredResult<Conversation> handleConversationClose(ConversationPayload conversationPayload, boolean isCsatWithinDate) {
        Conversation oldConversation = getConversationFromCache(conversationPayload.targetId);
        isCsatWithinDate = shouldCloseWithCsat(conversationPayload.closeReason,
                conversationPayload.brandId, conversationPayload.closeTimestamp, isCsatWithinDate);

        Csat.CsatStatus updateValue = resolveCsatStatus(conversationPayload, isCsatWithinDate);

        if (oldConversation != null && conversationPayload.conversationId.equals(oldConversation.getId())) {

            if (oldConversation.getState() != ConversationState.CLOSE) {
                Logger.instance.info("AmsConversations", "Closing conversation " + conversationPayload.conversationId +
                                                         ", close reason:" + conversationPayload.closeReason +
                                                         ", close ts:" + conversationPayload.closeTimestamp);

                oldConversation.setState(ConversationState.CLOSE);
                oldConversation.getRequestTracker().close();
                oldConversation.setCloseReason(conversationPayload.closeReason);
                oldConversation.setEndTimestamp(conversationPayload.closeTimestamp);
            }

            oldConversation.setCsatStatus(updateValue);
        }

        // isCsatWithinDate is reassigned above, so the lambda needs this effectively final copy.
        boolean finalIsCsatWithinDate = isCsatWithinDate;
        return new DeferredResult<>(() -> handleClosedConversationUpdate(conversationPayload, updateValue, finalIsCsatWithinDate));
    }

    /**
     * Any exception, including one from a null cursor, yields false; only a single row in state
     * OPEN yields true.
     */
    public boolean isConversationOpenInDb(String conversationId) {

        boolean isOpen = false;
        try {
            final Database db = database();
            String selectQuery = "SELECT state FROM conversations WHERE conversation_id = ? " +
                    " LIMIT 1";
            final Cursor cursor = db.rawQuery(selectQuery, conversationId);
            try {

                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    int state = cursor.getInt(0);
                    isOpen = ConversationState.fromIndex(state) == ConversationState.OPEN;
                }
            } finally {
                cursor.close();
            }

        } catch (Exception exception) {
            //No Op
        }

        return isOpen;
    }

    public synchronized boolean hasFetchFailed(String brandId) {
        return preferences.getBoolean("FAILED_TO_FETCH_CONVERSATION_FIRST_TIME", brandId, false);
    }

    public void changeConversationState(String brandId, String conversationId, ConversationState state) {
        Conversation conversation = getConversation(brandId);
        if (conversation != null) {
            Logger.instance.debug("AmsConversations", "update conversation state, new state = " + state);

            conversation.setState(state);
        }

        TaskRunner.execute(() -> updateConversationState(conversationId, state));
    }

    public boolean isClosedRefreshed(String conversationId) {
        return closedConversationIds.contains(conversationId);
    }

    /**
     * There must be a cached conversation for payload.targetId, because getState is called on it
     * without a check. Only fields that differ go into cv, so the database write and the state
     * broadcast happen only when something changed.
     */
    public void applyConversationUpdateFromServer(ConversationPayload payload) {

        Conversation conversation = getConversationFromCache(payload.targetId);

        ContentValues cv = new ContentValues();
        if (conversation.getState() != payload.state) {
            conversation.setState(payload.state);
            cv.put("state", payload.state != null ? payload.state.ordinal() : -1);
        }

        if (conversation.getTtrType() != payload.ttrType) {
            conversation.setTtrType(payload.ttrType);

            // The switch runs only when ttrType differs from the cached value, and switching on a
            // null enum throws, so a changed payload.ttrType must be non-null.
            switch (payload.ttrType) {
                case NORMAL:
                    dataManager.agentProfileSender.onNormal();
                    break;
                case URGENT:
                    dataManager.agentProfileSender.onUrgent();
                    break;
                default:
                    break;
            }

            cv.put("ttr_type", payload.ttrType.ordinal());
        }

        if (conversation.getRequestId() != payload.requestId) {
            conversation.setRequestId(payload.requestId);
            cv.put("request_id", payload.requestId);
        }

        if (!TextUtils.equals(conversation.getId(), payload.conversationId)) {
            conversation.setId(payload.conversationId);
            cv.put("conversation_id", payload.conversationId);
        }

        int unreadMsgCount = conversation.getUnreadMsgCount();
        if (unreadMsgCount != payload.unreadMsgCount) {
            conversation.setUnreadMsgCount(payload.unreadMsgCount);
            cv.put("unread_msg_count", payload.unreadMsgCount);
            broadcastUnreadUpdate(conversation);
        }

        if (conversation.getStartTimestamp() != payload.startTimestamp) {
            conversation.setStartTimestamp(payload.startTimestamp);
            cv.put("start_timestamp", payload.startTimestamp);
        }

        if (cv.size() > 0) {
            TaskRunner.execute(() -> applyConversationUpdate(cv, payload, conversation));
        }
    }

    /**
     * When online, an OFFLINE_CONVERSATION placeholder wins over TEMP_CONVERSATION; when offline,
     * only TEMP_CONVERSATION is looked for. Returns null when no placeholder is cached, so callers
     * must check before executing.
     */
    public DeferredResult<Conversation> createConversationFromServer(ConversationPayload conversationPayload) {

        boolean isOnline = dataManager.getChatStateManager().isOnline();

        Conversation conversation;
        if (isOnline) {
            conversation = findCachedById("OFFLINE_CONVERSATION");
            if (conversation == null) {
                conversation = findCachedById("TEMP_CONVERSATION");
            }
        } else {
            conversation = findCachedById("TEMP_CONVERSATION");
        }

        if (conversation != null) {
            // The TEMP_CONVERSATION entries are dropped while the old id is still on the object.
            // setId below replaces it, and putConversationInMaps then caches it under the server
            // id.
            removeTempConversationFromMaps(conversationPayload.targetId);

            conversation.setState(conversationPayload.state);
            conversation.setTtrType(conversationPayload.ttrType);
            conversation.setRequestId(conversationPayload.requestId);
            conversation.setId(conversationPayload.conversationId);

            putConversationInMaps(conversationPayload.targetId, conversation);
            saveLatestOpenConversationId(conversation);

            Conversation finalConversation = conversation;
            return new DeferredResult<>(() -> finishServerIdUpdate(finalConversation));
        }

        return null;
    }

    public void updateTtrTypeLocal(String brandId, TtrType ttrType, long ttr) {

        Conversation conversation = getConversationFromCache(brandId);
        if (conversation != null) {

            conversation.getRequestTracker().updateTtrLocal(brandId, ttr);

            if (ttrType != conversation.getTtrType()) {
                conversation.setTtrType(ttrType);
                TaskRunner.execute(() -> updateTtrType(ttrType, conversation));
            }
        }
    }

    /**
     * Nothing is queried when the stored set is empty.
     */
    public void refreshUmsConversations(String brandId) {

        Set<String> umsConversationIds = new HashSet<>(loadUmsConversationIds(brandId));
        if (umsConversationIds.size() == 0) {
            return;
        }

        queryClosedConversationsTask(brandId, umsConversationIds)
                .then(conversations -> { refreshClosedConversations(conversations); })
                .execute();
    }

    /**
     * The set is written back only when the id was not already in it.
     */
    public void addUmsConversationId(final String brandId, String _conversationId) {

        Set<String> umsConversationIds = new HashSet<>(loadUmsConversationIds(brandId));
        boolean result = umsConversationIds.add(_conversationId);

        Logger.instance.debug("AmsConversations", "addUMSConversationId - result = " + result + " - conversationId: " + _conversationId);
        if (result) {
            saveUmsConversationIds(brandId, umsConversationIds);
        }
    }

    /**
     * The cached counter and the database counter move separately. The cache adds 1 to its own
     * value, and the background task adds 1 to whatever the row holds.
     */
    public void incrementRequestCounter(String conversationId) {
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {

            int numUpdateInProgress = conversation.getRequestCounter() + 1;
            Logger.instance.debug("AmsConversations", "adding update request in progress for conversation: " + conversationId + ", requests in progress: " + numUpdateInProgress);

            conversation.setRequestCounter(numUpdateInProgress);
        }

        updateRequestCounterAsync(conversationId, 1);
    }

    public long recordMessageTimestamps(String conversationId, long last, long markRead, long typingStop, long signalParticipant) {
        Conversation conversation = getConversationFromCache(conversationId);
        return conversation != null
                ? conversation.getRequestTracker().recordTimestamps(conversationId, last, markRead, typingStop, signalParticipant)
                : -1;
    }

    public void restoreCurrentConversationTask(String brandId) {
        TaskRunner.execute(() -> restoreCurrentConversation(brandId));
    }

    /**
     * Clears the request trackers of conversations in both maps, then the maps; the database is
     * untouched.
     */
    public void clearAllConversations() {

        synchronized (conversationsByTarget) {
            for (Conversation conversation : conversationsByTarget.values()) {
                conversation.getRequestTracker().clear();
            }
        }

        synchronized (conversationsById) {
            for (Conversation conversation : conversationsById.values()) {
                conversation.getRequestTracker().clear();
            }
        }

        conversationsByTarget.clear();
        conversationsById.clear();
    }

    /**
     * In the cache, only a PENDING or QUEUED conversation becomes CLOSE, stamped with device time.
     * The background task closes the brand's PENDING rows.
     */
    public void closeConversationLocally(String brandId) {

        Conversation conversation = getConversationFromCache(brandId);
        if (conversation != null) {
            if (conversation.getState() == ConversationState.PENDING || conversation.getState() == ConversationState.QUEUED) {
                conversation.setState(ConversationState.CLOSE);
                conversation.setEndTimestamp(System.currentTimeMillis());
            }
        }

        TaskRunner.execute(() -> closePendingConversations(brandId));
    }

    /**
     * The maps are cleared now, unless the conversation is open; rows are deleted when the
     * returned result runs.
     */
    public DeferredResult<Integer> deleteConversationsByTarget(String targetId) {
        removeBrandConversationsFromMaps(targetId);

        return new DeferredResult<>(
                new DeferredResult.DeferredSupplier<Integer>() {
                    String whereClause = "target_id=?";
                    String[] whereArgs = new String[]{targetId};

                    @Override
                    public Integer get() {
                        return database().delete(whereClause, whereArgs);
                    }
                }
        );
    }

    public void notifyClosedConversationTask(String brandId) {
        TaskRunner.execute(() -> notifyClosedConversationFromDb(brandId));
    }

    public DeferredResult<Integer> deleteClosedConversationsByTarget(String brandId) {
        removeBrandConversationsFromMaps(brandId);

        return new DeferredResult<>(
                new DeferredResult.DeferredSupplier<Integer>() {
                    String whereClause = "target_id=? and state=?";
                    String[] whereArgs = new String[]{brandId, String.valueOf(ConversationState.CLOSE.ordinal())};

                    @Override
                    public Integer get() {
                        return database().delete(whereClause, whereArgs);
                    }
                }
        );
    }

    public void broadcastConversationFragmentClosed() {

        LocalBroadcast.sendBroadcast("BROADCAST_CONVERSATION_FRAGMENT_CLOSED");
        dataManager.agentProfileSender.onFragmentClosed();
    }

    public void markConversationReadByTarget(String targetId) {
        Conversation conversation = findCachedByTarget(targetId);
        if (conversation != null) {

            conversation.getRequestTracker().markReadByTarget(targetId);
        }
    }

    public void createPendingDummy(String brandId, String conversationId, long startTime) {
        TaskRunner.execute(() -> insertDummyConversation(brandId, conversationId, startTime));
    }

    public DeferredResult<Conversation> queryConversationByIdTask(String conversationId) {
        return new DeferredResult<>(() -> queryConversationById(conversationId));
    }

    public Conversation createConversationFromEvent(ConversationPayload conversationPayload) {

        Conversation conversation = new Conversation(conversationPayload);
        putConversationInMaps(conversationPayload.targetId, conversation);
        saveLatestOpenConversationId(conversation);

        TaskRunner.execute(() -> insertCurrentConversation(conversation, conversationPayload));

        return conversation;
    }

    public void createPendingConversation(String brandId, String targetId, long currentTimeMillis) {
        createLocalConversation(brandId, targetId, ConversationState.PENDING, currentTimeMillis);
    }

    /**
     * Only INCA mode refreshes, and the id is recorded in closedConversationIds before the refresh
     * call. The mode comes from dataManager.conversationsManager.
     */
    public void refreshClosedConversation(Conversation closed) {
        FetchConversationManager.ConversationSource inCaMode = dataManager.conversationsManager.getConversationMode(closed.getEndTimestamp());

        if (inCaMode == FetchConversationManager.ConversationSource.INCA) {

            Logger.instance.debug("AmsConversations", "refreshClosedConversation id: " + closed.getId());
            closedConversationIds.add(closed.getId());
            closedConversationStore.refreshConversation(closed);
        }
    }

    public void createQueuedConversation(String brandId, String targetId, long currentTime) {
        createLocalConversation(brandId, targetId, ConversationState.QUEUED, currentTime);
    }

    public DeferredResult<Void> removeTempConversationTask() {
        return new DeferredResult<>(this::removeTempConversation);
    }

    public Long getTimestamp() {
        return timestampHolder.dequeue();
    }

    public void removeUmsConversationId(final String brandId, String _conversationId) {

        Set<String> umsConversationIds = new HashSet<>(loadUmsConversationIds(brandId));

        if (umsConversationIds.size() > 0) {
            boolean removed = umsConversationIds.remove(_conversationId);

            Logger.instance.debug("AmsConversations", "removeUMSConversationId - result = " + removed + " - conversationId: " + _conversationId);
            if (removed) {
                saveUmsConversationIds(brandId, umsConversationIds);
            }
        }
    }

    public void setTimestamp(Long currTimestamp) {
        timestampHolder.enqueue(currTimestamp);
    }

    /**
     * Clears the closed-refresh mark first, then decrements the cached counter and the stored
     * counter by 1 each.
     */
    public void removeUpdateRequest(String conversationId) {

        closedConversationIds.remove(conversationId);

        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {

            int numUpdateInProgress = conversation.getRequestCounter() - 1;
            Logger.instance.debug("AmsConversations", "removing update request for conversation: " + conversationId + ", requests in progress: " + numUpdateInProgress);

            conversation.setRequestCounter(numUpdateInProgress);
        }
        updateRequestCounterAsync(conversationId, -1);
    }

    public DeferredResult<Conversation> queryActiveConversationTask(String brandId) {
        return new DeferredResult<>(() -> queryActiveConversation(brandId));
    }

    public boolean hasConversation(String conversationId) {
        return conversationsById.containsKey(conversationId);
    }

    /** An agent answered: the target's conversation waits on no response time any more. */
    public void onAgentMessageReceived(String targetId) {
        Conversation conversation = findCachedByTarget(targetId);
        if (conversation != null) {
            conversation.getRequestTracker().endRequests();
        }
    }

    public void endConversationRequests(String conversationId) {

        Conversation conversation = getConversationFromCache(conversationId);
        if (conversation != null) {
            conversation.getRequestTracker().endRequests();
        }
    }
}
