/*
 * Keeps chat dialogs both in an in-memory map keyed by dialog id and in the "dialogs" database
 * table, and announces changes to the UI through local broadcasts. Cache and active-dialog changes
 * happen at once on the calling thread. Database writes are either posted through TaskRunner or
 * wrapped in DeferredResult suppliers that run only when the caller executes them. Server payloads
 * enter through createDialogs, which turns a ConversationPayload into newest-first records, and
 * are then consumed by updateDialogsFromServer, closeDialog or createOfflineDialog. Server
 * sequence numbers are tracked per dialog, and numbers that arrive early are parked in one set
 * shared by all dialogs until the gap before them fills.
 */
package app.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.content.CollectionUtil;
import app.content.Clock;
import app.content.LocalBroadcast;
import app.conversation2.FetchConversationManager;
import app.messaging3.MessageEvent;
import app.store.ConfigStore;
import chat.profile.ChannelDefinitions;
import chat.profile.ConversationMapper;
import errors.codes.ErrorCode;
import app.messages.MessageItem;
import app.base.BaseRepository;
import app.database.DeferredResult;
import threading.TaskRunner;
import app.offline.OfflineDialogRepository;
import app.offline.OfflineManager;
import app.request.AgentProfileRequest;
import messaging.MessagingController;
import logging.LogCategory;
import logging.Logger;
import storage.EntryRepository;
import app.model.Csat;
import app.model.CloseReason;
import app.model.DialogState;
import app.model.DialogType;
import app.model.TtrType;
import core.AppContext;
import core.Callback2;
import app.sdk.ConfigSource;
import app.config.HistoryState;
import config.Config;
import com.dalribex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manages the lifecycle of ConfigRecord objects.
 * Persists dialogs in the local DB and keeps the in-memory dialog cache.
 */
public class DialogManager extends BaseRepository implements ConfigStore {

    /**
     * Entry point used here for chat state, the connection manager, the form manager, the agent
     * profile sender and conversation queries.
     */
    protected final MessagingController sdk;
    /**
     * Built around this manager and only handed out by getEventBus; nothing in this class calls
     * it.
     */
    private final EntryRepository eventBus;
    private final static String TAG = "AmsDialogs";

    /**
     * Cache of known dialogs, one record per id. Temporary dialogs all use the id "TEMP_DIALOG",
     * so a newer one replaces the older entry.
     */
    private Map<String, ConfigRecord> dialogsById = new HashMap<>();
    /**
     * The dialog the UI works with. Assigned by setActiveDialog and queryActiveDialog; cleared by
     * closeDialog, closeActiveDialog, removeTempDialog, clearAll and removeAllDialogsFromMaps.
     * getConfig hides it when it is a cobrowse dialog.
     */
    private ConfigRecord activeDialog;
    private String targetId;
    /**
     * Sequences received ahead of the expected next value. applyWaitedSequences drains it,
     * removeWaitedSequencesUpTo prunes it and clearAll empties it. It is not split by dialog id.
     */
    private HashSet<Integer> waitedSequences = new HashSet<>();


    public DialogManager(@NonNull MessagingController sdk) {
        // Passes the table name "dialogs", the same name the raw SQL queries below use.
        super("dialogs");
        this.sdk = sdk;
        // The repository receives this manager, so it is built only after the fields above it are
        // set.
        this.eventBus = new OfflineDialogRepository(this);
    }

    /**
     * Builds one record per ConversationMapper in the payload. When that array is null or empty,
     * it builds a single record from the payload alone, so the result is never empty;
     * closeFirstDialog depends on that.
     */
    public static ArrayList<ConfigRecord> createDialogs(ConversationPayload payload) {
        ArrayList<ConfigRecord> dialogs = new ArrayList<>();
        ConversationMapper[] mappers = payload.dialogs;
        if (mappers != null && mappers.length != 0) {
            for (ConversationMapper dialogInfo : mappers) {
                dialogs.add(new ConfigRecord(dialogInfo, payload));
            }
        } else {
            dialogs.add(new ConfigRecord(payload));
        }

        if (dialogs.size() > 1) { // Sort newer dialogs first, if needed
            Logger.instance.verbose(TAG, "Before sort: " + dialogs);
            // Example: start times 100 and 300 give compareByStartTime(100, 300) = -(-1) = 1, so
            // the record started at 300 is placed first.
            Collections.sort(dialogs, DialogManager::compareByStartTime);
            Logger.instance.verbose(TAG, "After sort: " + dialogs);
        }

        return dialogs;
    }

    /**
     * Forwards to MultiDialogSupport, which also persists the new value so it survives a restart.
     */
    public static void setMultiDialogSupport(boolean supported) {
        MultiDialogSupport.setSupported(supported);
    }

    /**
     * Puts the state ordinal and CSAT code in the bundle, so the dialog's state and CSAT status
     * must both be non-null here.
     */
    private static void sendCsatUpdateBroadcast(ConfigRecord dialog) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_DIALOG_TARGET_ID", dialog.getTargetId());
        bundle.putString("DIALOG_ID", dialog.getDialogId());
        bundle.putInt("KEY_DIALOG_STATE", dialog.getState().ordinal());
        bundle.putString("KEY_DIALOG_ASSIGNED_AGENT", dialog.getAssignedAgentId());
        bundle.putInt("KEY_DIALOG_SHOWED_CSAT", dialog.getCsatStatus().getCode());
        Logger.instance.debug(TAG, "Sending dialog CSAT update with : " + bundle);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_CSAT_DIALOG", bundle);
    }

    /**
     * Records are added in newest-first order, and HashMap.put keeps the last value. If two
     * records share an id, the older one ends up in the map.
     */
    public static HashMap<String, ConfigRecord> mapDialogsById(ConversationPayload payload) {
        ArrayList<ConfigRecord> dialogs = createDialogs(payload);
        HashMap<String, ConfigRecord> map = new HashMap<>(dialogs.size());
        for (ConfigRecord dialog : dialogs) {
            map.put(dialog.getDialogId(), dialog);
        }
        return map;
    }

    /**
     * Carries only the target id and dialog id; receivers have to look up anything else
     * themselves.
     */
    private static void sendNewDialogMsgBroadcast(ConfigRecord dialog) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_DIALOG_TARGET_ID", dialog.getTargetId());
        bundle.putString("DIALOG_ID", dialog.getDialogId());
        Logger.instance.debug(TAG, "Sending dialog update with : " + bundle);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_NEW_DIALOG_MSG", bundle);
    }

    /**
     * Sent after most persisted changes. getState() is dereferenced, so it throws if the record
     * has no state.
     */
    private static void sendDialogUpdateBroadcast(ConfigRecord dialog) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_DIALOG_TARGET_ID", dialog.getTargetId());
        bundle.putString("DIALOG_ID", dialog.getDialogId());
        bundle.putInt("KEY_DIALOG_STATE", dialog.getState().ordinal());
        bundle.putString("KEY_DIALOG_ASSIGNED_AGENT", dialog.getAssignedAgentId());
        Logger.instance.debug(TAG, "Sending dialog update with : " + bundle);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_DIALOG", bundle);
    }

    /**
     * Carries only the target id. The new unread count itself is not in the bundle.
     */
    private static void sendUnreadMsgBroadcast(ConfigRecord dialog) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_DIALOG_TARGET_ID", dialog.getTargetId());
        Logger.instance.debug(TAG, "Sending dialog update with : " + bundle);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_DIALOG_UNREAD_MSG", bundle);
    }

    /**
     * Builds a full row for insert or update. Null state, TTR type and close reason are stored as
     * -1. Dialog type, channel type and CSAT status are dereferenced without checks, so they must
     * be set. The concurrent_requests_counter column is not included.
     */
    private static ContentValues toContentValues(ConfigRecord dialog) {
        ContentValues values = new ContentValues();

        values.put("conversation_id", dialog.getConversationId());
        values.put("dialog_id", dialog.getDialogId());
        values.put("dialog_type", dialog.getDialogType().toString());
        values.put("channel_type", dialog.getChannelType().toString());
        values.put("brand_id", dialog.getBrandId());
        values.put("target_id", dialog.getTargetId());
        values.put("state", dialog.getState() != null ? dialog.getState().ordinal() : -1);
        values.put("ttr_type", dialog.getTtrType() != null ? dialog.getTtrType().ordinal() : -1);
        values.put("assigned_agent_id", dialog.getAssignedAgentId());
        values.put("request_id", dialog.getRequestId());
        values.put("close_reason", dialog.getCloseReason() != null ? dialog.getCloseReason().ordinal() : -1 );
        values.put("start_timestamp", dialog.getStartTimestamp());
        values.put("end_timestamp", dialog.getEndTimestamp());
        values.put("last_server_sequence", dialog.getLastServerSequence());
        values.put("csat_status", dialog.getCsatStatus().getCode());
        values.put("unread_msg_count", dialog.getUnreadMessagesCount());

        return values;
    }

    /**
     * Goes through loadDialog, which also caches the record and may trigger a server fetch for its
     * conversation.
     */
    public DeferredResult<ConfigRecord> getDialogAsync(String dialogId) {
        return new DeferredResult<>(() -> loadDialog(dialogId));
    }

    /**
     * Tells whether multiple simultaneous dialogs are supported.
     * It changes by the relevant UMS - legacy or upgraded
     *
     * @return true iff multiple simultaneous dialogs are supported
     */
    public static boolean isMultiDialogSupported() {
        // The flag is read from preferences once and then served from memory.
        return MultiDialogSupport.isSupported();
    }

    @Override
    public void putDialog(ConfigRecord dialog) {
        // Replaces any cached record that has the same id.
        dialogsById.put(dialog.getDialogId(), dialog);
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String id) {
        this.targetId = id;
    }

    /**
     * Gets a dialog by its id
     *
     * @param dialogId      the id of the dialog
     * @param callback      callback on success or failure
     */
    public void getDialogById(@NonNull String dialogId, @NonNull Callback2<ConfigRecord, Exception> callback) {
        // A cache hit answers synchronously. A miss reads the database through loadDialogAsync,
        // which does not put the record in the cache, so repeated misses for the same id query the
        // database again.
        ConfigRecord cachedDialog = dialogsById.get(dialogId);
        if (cachedDialog != null) {
            callback.onSuccess(cachedDialog);
        } else {
            // The callback gets onError when no single row matches the id.
            loadDialogAsync(dialogId).then(dialog -> notifyDialogResult(callback, dialog)).execute();
        }
    }

    /**
     * Sets the given dialog as the active dialog. Null and cobrowse dialogs are ignored.
     *
     * @param dialog the dialog to set as active
     */
    public void setActiveDialog(ConfigRecord dialog) {
        if (dialog == null) {
            return;
        }

        if (dialog.getChannelType().equals(ChannelDefinitions.ChannelType.COBROWSE)) {
            return;
        }

        if (activeDialog != null) {
            // A different id only logs; the previous active record stays in the cache.
            if (!activeDialog.getDialogId().equals(dialog.getDialogId())) {
                Logger.instance.log(TAG, LogCategory.DIALOGS, "Setting a new active dialog: " + dialog.getDialogId());
            } else if (activeDialog.getDialogId().equals("TEMP_DIALOG")) {
                dialog.getPendingMessages().insertMessages(0, activeDialog.getPendingMessages().getMessages());
            }
        }

        // Caching the record here keeps loadConfig consistent with the active dialog.
        dialogsById.put(dialog.getDialogId(), dialog);

        activeDialog = dialog;
    }

    /**
     * Scans only the cache, not the database, comparing conversation ids. A null id yields an
     * empty list.
     */
    public ArrayList<ConfigRecord> getDialogsByConversation(String conversationId) {
        ArrayList<ConfigRecord> dialogs = new ArrayList<>();
        if (conversationId == null) {
            return dialogs;
        }
        for (Map.Entry<String, ConfigRecord> entry : dialogsById.entrySet()) {
            ConfigRecord dialog = entry.getValue();
            if (conversationId.equals(dialog.getConversationId())) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    public EntryRepository getEventBus() {
        return eventBus;
    }

    /**
     * Only stops the timers; clearAll disposes them instead.
     */
    public void stopAllDialogTimers() {
        for (ConfigRecord dialog : dialogsById.values()) {
            dialog.getTimers().stop();
        }
    }

    /**
     * Closes the given dialog - updates the dialog object's state and saves the dialog as a
     * closed dialog to the local store.
     *
     * @param conversation     The message's brand's conversation.
     * @param closeDialog           The current dialog to close.
     */
    public DeferredResult<ConfigRecord> closeDialog(ConversationPayload conversation, ConfigRecord closeDialog, boolean shouldShowCsat) {

        Logger.instance.log(TAG, LogCategory.DIALOGS, "updateClosedDialog: Closing dialog: " + closeDialog.getDialogId());
        // The caller's record is marked closed before anything else, and that record is what
        // handleClosedDialog later persists.
        closeDialog.setState(DialogState.CLOSE);
        String targetId = closeDialog.getTargetId();
        CloseReason closeReason = closeDialog.getCloseReason();
        long endTimestamp = closeDialog.getEndTimestamp();

        // The flag becomes false when the caller declines, when the close reason is a system
        // close, or when the CSAT window has expired. The status is then chosen from the
        // conversation.
        boolean showCsatIfNeeded = shouldSendCsat(closeReason, targetId, endTimestamp, shouldShowCsat);
        final Csat.CsatStatus csatStatus = ConversationRepository.resolveCsatStatus(conversation, showCsatIfNeeded);

        // The cached record may be a different object from closeDialog. Its close fields are
        // copied only if it is not already closed, but its CSAT status is always overwritten.
        ConfigRecord dialog = dialogsById.get(closeDialog.getDialogId());
        if (dialog != null) {
            if (dialog.getState() != DialogState.CLOSE) {
                Logger.instance.log(TAG, LogCategory.DIALOGS, "Closing dialog " + dialog.getDialogId() + ", close reason:" + closeDialog.getCloseReason() + ", close ts:" + closeDialog.getEndTimestamp());
                dialog.getTimers().cancel();
                dialog.setCloseReason(closeDialog.getCloseReason());
                dialog.setEndTimestamp(closeDialog.getEndTimestamp());
                dialog.setAssignedAgentId(closeDialog.getAssignedAgentId());
                dialog.setState(DialogState.CLOSE);
            }

            dialog.setCsatStatus(csatStatus);
        }

        // The active dialog is cleared only when its id matches the closed one.
        if (activeDialog != null && activeDialog.getDialogId().equals(closeDialog.getDialogId())) {
            Logger.instance.log(TAG, LogCategory.DIALOGS, "updateClosedDialog: Cleaning active dialog: " + activeDialog.getDialogId());
            activeDialog = null;
        }

        // Nothing is written to the database until the caller executes the returned result.
        return new DeferredResult<>(() -> handleClosedDialog(closeDialog, csatStatus, showCsatIfNeeded));
    }

    /**
     * createDialogs never returns an empty list, and index 0 has the newest start time, so this
     * closes the most recently started dialog.
     */
    public DeferredResult<ConfigRecord> closeFirstDialog(ConversationPayload conversation, boolean shouldShowCsat) {
        ArrayList<ConfigRecord> dialogs = createDialogs(conversation);
        ConfigRecord closeDialog = dialogs.get(0);
        return closeDialog(conversation, closeDialog, shouldShowCsat);
    }

    /**
     * The check runs only when the result is executed.
     */
    public DeferredResult<Boolean> checkWelcomeDialog() {
        return new DeferredResult<>(this::hasWelcomeDialog);
    }

    /**
     * Turns the locally created dialog into the server's dialog. On a first run it prefers the
     * cached OFFLINE_DIALOG and appends the TEMP_DIALOG's pending messages to it; otherwise it
     * uses TEMP_DIALOG. Returns null itself, not a DeferredResult, when no such record is cached,
     * so callers must check for null.
     */
    public DeferredResult<ConfigRecord> createOfflineDialog(ConversationPayload conversation) {
        ConfigRecord currentDialog;
        if (sdk.getChatStateManager().isFirstRun()) {
            ConfigRecord offlineDialog = loadConfig("OFFLINE_DIALOG");
            ConfigRecord tempDialog = loadConfig("TEMP_DIALOG");
            if (offlineDialog == null) {
                currentDialog = tempDialog;
            } else {
                currentDialog = offlineDialog;
                if (tempDialog != null) {
                    ArrayList<MessageItem> messages = tempDialog.getPendingMessages().getMessages();
                    currentDialog.getPendingMessages().addMessages(messages);
                    // Clearing the temporary record's queue leaves the moved messages in only one
                    // record.
                    tempDialog.getPendingMessages().clearMessages();
                }
            }

        } else {
            currentDialog = loadConfig("TEMP_DIALOG");
        }

        if (currentDialog == null) {
            return null;
        }

        // putString removes the OFFLINE_DIALOG cache entry, but only if that entry's target id
        // equals the payload's target id.
        putString(conversation.targetId, "OFFLINE_DIALOG");
        // Also clears the active dialog if it is the temporary one, so addToCache below can make
        // the renamed record active.
        removeTempDialog(conversation.targetId);

        currentDialog.setState(DialogState.fromValue(conversation.state));
        currentDialog.setStartTimestamp(conversation.startTimestamp);
        // From here the record carries the server's dialog id, so it is cached under that id
        // below.
        currentDialog.setDialogId(ConversationMapper.getDialogId(conversation));
        currentDialog.setConversationId(conversation.conversationId);
        currentDialog.setTtrType(conversation.ttrType);
        currentDialog.setRequestId(conversation.requestId);
        currentDialog.setAssignedAgentId(conversation.getAssignedAgentId());

        // The record becomes active, unless it is cobrowse, and is cached under its new id.
        addToCache(currentDialog);

        // Copied into an effectively final local so the lambda can capture it.
        ConfigRecord dialogToSave = currentDialog;
        // Inserts a new row under the server id and broadcasts once the result is executed.
        return new DeferredResult<>(() -> updateDialogWithServerId(dialogToSave));
    }

    /**
     * The in-memory change applies to whatever getConfig returns, not to a lookup of dialogId. The
     * database change targets dialogId and is posted to run later.
     */
    public void updateDialogState(String dialogId, DialogState newState) {
        ConfigRecord activeDialog = getConfig();
        if (activeDialog != null) {
            Logger.instance.debug(TAG, "update dialog state, new state = " + newState);
            activeDialog.setState(newState);
        }

        TaskRunner.post(() -> updateDialogStateInDb(dialogId, newState));
    }

    /**
     * Each record built from the payload is reconciled on its own; dialogs that are not cached are
     * skipped.
     */
    public void updateDialogsFromServer(ConversationPayload payload) {
        ArrayList<ConfigRecord> serverDialogs = createDialogs(payload);
        for (ConfigRecord dialog : serverDialogs) {
            updateDialogFromServer(dialog, payload);
        }
    }

    /**
     * Compares a cached dialog with the server's copy field by field. Only changed columns go into
     * values, and each change also updates the cached record immediately. Dialogs that are not in
     * the cache are ignored.
     */
    private void updateDialogFromServer(ConfigRecord serverDialog, ConversationPayload payload) {

        ConfigRecord localDialog = loadConfig(serverDialog.getDialogId());

        if (localDialog == null) {
            return;
        }

        ContentValues values = new ContentValues();

        DialogState newState = serverDialog.getState();
        if (localDialog.getState() != newState) {
            localDialog.setState(newState);
            values.put("state", newState != null ? newState.ordinal() : -1);
        }

        // A change to URGENT or NORMAL also notifies the agent profile sender. A null or any other
        // value is only stored.
        if (localDialog.getTtrType() != serverDialog.getTtrType()) {
            localDialog.setTtrType(serverDialog.getTtrType());
            if (serverDialog.getTtrType() != null) {
                switch (serverDialog.getTtrType()) {
                    case URGENT:
                        sdk.agentProfileSender.onTtrUrgent();
                        break;
                    case NORMAL:
                        sdk.agentProfileSender.onTtrNormal();
                        break;
                }
            }
            values.put("ttr_type", serverDialog.getTtrType() != null ? serverDialog.getTtrType().ordinal() : -1);
        }

        // The request id is taken from the payload, not from the server dialog record.
        if (localDialog.getRequestId() != payload.requestId) {
            localDialog.setRequestId(payload.requestId);
            values.put("request_id", payload.requestId);
        }

        // TextUtils.equals treats two nulls as equal, so a null-to-null comparison is not counted
        // as a change.
        if (!TextUtils.equals(localDialog.getConversationId(), serverDialog.getConversationId())) {
            localDialog.setConversationId(serverDialog.getConversationId());
            values.put("conversation_id", serverDialog.getConversationId());
        }

        String serverAssignedAgentId = serverDialog.getAssignedAgentId();
        if (!TextUtils.equals(localDialog.getAssignedAgentId(), serverAssignedAgentId)) {
            localDialog.setAssignedAgentId(serverAssignedAgentId);
            values.put("assigned_agent_id", serverAssignedAgentId);
            // The newly assigned agent's profile: stored, and shown on the screen.
            if (!TextUtils.isEmpty(serverAssignedAgentId)) {
                new AgentProfileRequest(sdk, localDialog.getTargetId(), serverAssignedAgentId, localDialog.getDialogId(), true).execute();
            }
        }

        // The unread broadcast goes out at once, before the posted database write runs.
        if (localDialog.getUnreadMessagesCount() != serverDialog.getUnreadMessagesCount()) {
            localDialog.setUnreadMessagesCount(serverDialog.getUnreadMessagesCount());
            values.put("unread_msg_count", serverDialog.getUnreadMessagesCount());
            sendUnreadMsgBroadcast(localDialog);
        }

        if (localDialog.getStartTimestamp() != serverDialog.getStartTimestamp()) {
            localDialog.setStartTimestamp(serverDialog.getStartTimestamp());
            values.put("start_timestamp", serverDialog.getStartTimestamp());
        }

        // Nothing changed means no database write and no update broadcast. The id and type are
        // added so the updated row keeps them.
        if (values.size() > 0) {
            String serverDialogId = localDialog.getDialogId();
            values.put("dialog_id", serverDialogId);
            values.put("dialog_type", localDialog.getDialogType().toString());

            // The posted task writes the row and then sends a dialog update broadcast.
            TaskRunner.post(() -> updateDialogInDb(values, serverDialogId, localDialog));
        }
    }

    /**
     * Accepts only the next consecutive sequence; anything else is parked in waitedSequences.
     * Example: last 5, waiting {7, 8}, 6 arrives: 5 + 1 = 6 is accepted, then applyWaitedSequences
     * advances to 7 and 8 and 8 is written. If 8 had arrived first with last 5, it is only parked.
     */
    public void updateLastServerSequence(String dialogId, int newSequence) {
        ConfigRecord dialog = loadConfig(dialogId);

        // Unknown dialogs and a repeat of the stored value change nothing. A value below the
        // current one is parked and stays in the set until it is pruned or cleared.
        if (dialog == null || dialog.getLastServerSequence() == newSequence) {
            return; // unknown dialog or repeated sequence
        }

        boolean update = false;
        long currentSequence = dialog.getLastServerSequence();
        int gap = 1;
        if (currentSequence + gap == newSequence) {
            dialog.setLastServerSequence(newSequence);
            Logger.instance.debug(TAG, "Got an expected sequence!! last sequence = " + currentSequence + " (" + gap + ") , " + "new current sequence : " + newSequence);
            update = true;
        } else {
            Logger.instance.debug(TAG, "Failed! Got an unexpected sequence!! last sequence = " + currentSequence + " (" + gap + "), " + " new unexpected sequence : " + newSequence);
            waitedSequences.add(newSequence);
        }

        // Writes only when the sequence moved, either directly or through parked values; the write
        // does not check for a gap.
        if (applyWaitedSequences(dialog, update)) {
            Logger.instance.debug(TAG, "Running update last server sequence in db command. new last sequence = " + dialog.getLastServerSequence());
            scheduleSequenceUpdate(dialog);
        }
    }

    /**
     * Ignores null and non-cobrowse dialogs; for cobrowse dialogs the value is written as given,
     * with no ordering check.
     */
    public void updateCobrowseSequence(ConfigRecord dialog, int newSequence) {
        if (dialog != null && dialog.getChannelType() == ChannelDefinitions.ChannelType.COBROWSE) {
            postSequenceUpdate(dialog, newSequence);
        }
    }

    /**
     * Reads the cache only; it never touches the database.
     */
    @Override
    public ConfigRecord loadConfig(String id) {
        return dialogsById.get(id);
    }

    /**
     * gets the current dialog
     *
     * @return the current dialog, or null if it is a cobrowse dialog
     */
    @Override
    public ConfigRecord getConfig() {
        ConfigRecord dialog = activeDialog;

        if (dialog != null) {
            boolean isCobrowse = activeDialog.isCobrowse();
            if (isCobrowse) {
                return null;
            }
        }
        return dialog;
    }

    /**
     * The lookup runs later on the task runner.
     */
    public void refreshCurrentDialog(String targetId) {
        TaskRunner.post(() -> setCurrentDialogForTarget(targetId));
    }

    /**
     * Removes a dialog from the cache
     *
     * @param conversationId target id that the dialog belongs to
     * @param dialogId       dialogId to be removed
     */
    @Override
    public void putString(String conversationId, String dialogId) {
        // The entry is removed only if its target id equals the first argument; a null target id
        // on the cached record would throw.
        ConfigRecord dialog = dialogsById.get(dialogId);
        if (dialog != null && dialog.getTargetId().equals(conversationId)) {
            dialogsById.remove(dialogId);
            Logger.instance.debug(TAG, "Removed dialog from cache: " + dialogId);
        } else {
            Logger.instance.debug(TAG, "Dialog not found in cache: " + dialogId);
        }
    }



    /**
     * In memory, the active dialog is closed with the current time if it is PENDING or QUEUED. In
     * the database, only PENDING rows whose brand_id equals the argument are closed.
     */
    public void closePendingDialog(String cobrowseTargetId) {
        ConfigRecord activeDialog = this.activeDialog;

        if (activeDialog != null && (activeDialog.getState() == DialogState.PENDING || activeDialog.getState() == DialogState.QUEUED)) {
            activeDialog.setState(DialogState.CLOSE);
            activeDialog.setEndTimestamp(Clock.now());
        }

        TaskRunner.post(() -> closePendingDialogsInDb(cobrowseTargetId));
    }

    /**
     * The in-memory counter moves only for cached dialogs, but the database counter is always
     * incremented through a posted read-modify-write.
     */
    public void addUpdateRequest(String dialogId) {

        ConfigRecord dialog = loadConfig(dialogId);
        if (dialog != null) {
            int requestsInProgress = dialog.getRequestsInProgress();
            requestsInProgress++;
            Logger.instance.debug(TAG, "adding update request in progress for dialog: " + dialogId + ", requests in progress: " + requestsInProgress);
            dialog.setRequestsInProgress(requestsInProgress);
        }
        scheduleRequestCounter(dialogId, 1);
    }

    public DeferredResult<ConfigRecord> getActiveDialogAsync(String targetId) {
        return new DeferredResult<>(() -> queryActiveDialog(targetId));
    }

    /**
     * Returns false when history is OPEN, when there is no single latest row, when that row is the
     * temporary dialog, or when limited history has aged it out. Otherwise the latest dialog may
     * be reused.
     */
    public boolean canReuseDialog(String conversationId) {
        ConfigSource settings = sdk.getConversationView();

        if (settings.getHistoryState() == HistoryState.OPEN) {
            return false;
        }

        // The argument is matched against target_id, and the query keeps only rows whose sequence
        // is still -1.
        Cursor c = queryLatestDialog(conversationId);

        if (c != null) {
            // readSingleDialog closes the cursor on this path; the else branch closes it itself.
            if (c.getCount() == 1 && c.moveToFirst()) {
                ConfigRecord dialog = readSingleDialog(c);
                if (dialog.getDialogId().equals("TEMP_DIALOG")) {
                    return false;
                }
                if (settings.isHistoryLimited()) {
                    long days = settings.getHistoryDays();
                    // Example: 7 days gives 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. days is a
                    // long, so the product cannot overflow an int.
                    long maxTime = days * 24 * 60 * 60 * 1000;

                    // Any date type other than the two cases leaves the switch, and the dialog is
                    // reused.
                    switch (settings.getHistoryDateType()) {
                        case endConversationDate:
                            if (dialog.getEndTimestamp() < (System.currentTimeMillis() - maxTime)) {
                                return false;
                            }
                            // falls through: the start date is checked as well
                        case startConversationDate:
                            // Example: with a 7-day window, a dialog that started 8 days ago fails
                            // here even if its end date passed.
                            if (dialog.getStartTimestamp() < (System.currentTimeMillis() - maxTime)) {
                                return false;
                            }
                            return true;
                    }
                }
                return true;
            } else {
                c.close();
            }
        }
        return false;
    }

    /**
     * Reads the database only, and the record it finds is not cached.
     */
    public DeferredResult<ConfigRecord> loadDialogAsync(String dialogId) {
        return new DeferredResult<>(() -> loadDialogByDialogId(dialogId));
    }

    public DeferredResult<ArrayList<ConfigRecord>> loadDialogsByConversationAsync(String conversationId) {
        return new DeferredResult<>(() -> loadDialogsByConversationId(conversationId));
    }

    /**
     * Disposes timers and empties the memory state. Database rows and targetId are left as they
     * are.
     */
    public void clearAll() {
        for (ConfigRecord dialog : dialogsById.values()) {
            dialog.getTimers().dispose();
        }
        waitedSequences.clear();
        dialogsById.clear();
        activeDialog = null;
    }

    public DeferredResult<ArrayList<ConfigRecord>> getOpenDialogsAsync(String conversationId) {
        return new DeferredResult<>(() -> queryOpenDialogsByConversation(conversationId));
    }

    /**
     * The cache purge runs immediately, and only when no active dialog is still active; it clears
     * every cached dialog, not just this target's. The row delete waits until the result is
     * executed.
     */
    public DeferredResult<Integer> deleteDialogsByTarget(String targetId) {
        removeAllDialogsFromMaps(targetId);

        return new DeferredResult<>(new DeferredResult.DeferredSupplier<Integer>() {
            String selection = "target_id=?";
            String[] selectionArgs = new String[]{targetId};

            @Override
            public Integer get() {
                return getDatabase().delete(selection, selectionArgs);
            }
        });
    }

    public DeferredResult<Integer> deleteClosedDialogsByTarget(String targetId) {
        removeAllDialogsFromMaps(targetId);

        return new DeferredResult<>(new DeferredResult.DeferredSupplier<Integer>() {
            String selection = "target_id=? and state=?";
            // State is stored as an ordinal, so CLOSE is matched by its ordinal written as a
            // string.
            String[] selectionArgs = new String[]{targetId, String.valueOf(DialogState.CLOSE.ordinal())};

            @Override
            public Integer get() {
                return getDatabase().delete(selection, selectionArgs);
            }
        });
    }

    public void clearSession() {
        FetchConversationManager.clearDialogRequestStatus();
    }

    /**
     * Memory only: no database write and no broadcast.
     */
    public void closeActiveDialog() {
        if (activeDialog != null) {
            ConfigRecord dialog = dialogsById.get(activeDialog.getDialogId());
            if (dialog != null) {
                dialog.setState(DialogState.CLOSE);
            }
        }
        activeDialog = null;
    }

    public void createDummyDialog(final String brandId, final String dialogId, final String conversationId, final long lastSequence, final long startTime) {
        // Posts the insert of a LOCKED placeholder row; nothing is cached.
        TaskRunner.post(() -> insertDummyDialog(brandId, conversationId, dialogId, lastSequence, startTime));
    }

    /**
     * Mirrors addUpdateRequest with -1. Nothing clamps the counter at zero.
     */
    public void removeUpdateRequest(String dialogId) {

        ConfigRecord dialog = loadConfig(dialogId);
        if (dialog != null) {
            int requestsInProgress = dialog.getRequestsInProgress();
            requestsInProgress--;
            Logger.instance.debug(TAG, "removing update request for dialog ID: " + dialogId + ", requests in progress: " + requestsInProgress);
            dialog.setRequestsInProgress(requestsInProgress);
        }
        scheduleRequestCounter(dialogId, -1);
    }

    public void saveCurrentDialog(final ConfigRecord currentDialog) {
        TaskRunner.post(() -> insertCurrentDialog(currentDialog));
    }

    /** An agent answered: the active dialog's timers stop. */
    public void onAgentMessageReceived(String targetId) {
        ConfigRecord dialog = getConfig();
        // Only stops timers when the active dialog belongs to the given target; a null targetId
        // throws here.
        if (dialog != null && targetId.equals(dialog.getTargetId())) {
            dialog.getTimers().stop();
        }
    }

    /**
     * Unknown ids are ignored.
     */
    public void pauseDialogTimer(String dialogId) {
        ConfigRecord dialog = loadConfig(dialogId);
        if (dialog != null) {
            dialog.getTimers().pause();
        }
    }

    /**
     * The pending and queued variants differ only in the state passed to createTempDialog.
     */
    public void createPendingDialog(String brandId, String conversationId, long createdTimestamp) {
        createTempDialog(brandId, conversationId, DialogState.PENDING, createdTimestamp);
    }

    public void createQueuedDialog(String brandId, String conversationId, long createdTimestamp) {
        createTempDialog(brandId, conversationId, DialogState.QUEUED, createdTimestamp);
    }

    /**
     * Uses the cached dialog if there is one. Otherwise it reads the row synchronously on the
     * calling thread, without caching it, and fails the callback if no single row matches.
     */
    public void onMessagesQueried(String dialogId, @NonNull ArrayList<MessageEvent> events, boolean isRequestedByUser, boolean adComponentsEmpty, @NonNull Callback2<ConfigRecord, Exception> callback) {
        ConfigRecord dialog = loadConfig(dialogId);
        if (dialog == null) {
            ConfigRecord loadedDialog = loadDialogAsync(dialogId).executeSynchronously();
            if (loadedDialog != null) {
                handleQueryMessages(loadedDialog, events, isRequestedByUser, adComponentsEmpty, callback);
            } else {
                callback.onError(new Exception("Dialog not found"));
            }
        } else {
            handleQueryMessages(dialog, events, isRequestedByUser, adComponentsEmpty, callback);
        }
    }

    public DeferredResult<Void> removeDialogAsync(String brandId, String customerClosedEventDialogId) {
        return new DeferredResult<>(() -> removeDialogFromDb(brandId, customerClosedEventDialogId));
    }

    /**
     * The argument is bound to target_id. The caller must close the returned cursor.
     */
    private Cursor queryLatestDialog(String conversationId) {
        return getDatabase().rawQuery("SELECT * FROM dialogs WHERE target_id = ? AND last_server_sequence = -1 AND dialog_id != ? ORDER BY start_timestamp DESC limit 1", conversationId, "OFFLINE_DIALOG");
    }

    /**
     * System closes never show CSAT. For other reasons the decision depends on the configured
     * expiry window.
     */
    private boolean shouldSendCsat(CloseReason closeReason, String conversationId, long endTime, boolean shouldShowCsatIfNeeded) {
        if (shouldShowCsatIfNeeded) {
            if (ConfigRecord.isSystemClose(closeReason)) {
                Logger.instance.debug(TAG, "Updating closed dialog. Close Reason = System. do not update UI.");
                shouldShowCsatIfNeeded = false;
            } else {
                shouldShowCsatIfNeeded = isCsatWindowOpen(conversationId, endTime, shouldShowCsatIfNeeded);
            }
        }
        return shouldShowCsatIfNeeded;
    }

    /**
     * Returns the first open messaging dialog. Lists from createDialogs are newest first, so the
     * newest open one wins. More than one open dialog is logged as an error, but the first is
     * still returned.
     */
    public static ConfigRecord getOpenDialog(ArrayList<ConfigRecord> dialogsFilter) {
        if (dialogsFilter.size() == 0) {
            Logger.instance.error(TAG, ErrorCode.ERR_0000008B, "getOpenDialog: Got an empty dialogs list");
            return null;
        }

        ArrayList<ConfigRecord> dialogs = CollectionUtil.filter(dialogsFilter, dialog -> isOpenMessagingDialog(dialog));
        if (dialogs.size() == 0) {
            Logger.instance.error(TAG, ErrorCode.ERR_0000008C, "getOpenDialog: Missing open dialog in conversation");
            return null;
        }
        if (dialogs.size() > 1) {
            Logger.instance.error(TAG, ErrorCode.ERR_0000008D, "getOpenDialog: Too many simultaneous open dialogs found in conversation: ");
        }
        return dialogs.get(0);
    }

    @NonNull
    private DeferredResult<Boolean> createSequenceTask(String dialogId, int currentSequence, int gap, boolean update, ConfigRecord sequenceDialog) {
        return new DeferredResult<>(() -> updateSequenceInDb(currentSequence, gap, dialogId, sequenceDialog, update));
    }

    /**
     * Advances only when last + gap equals sequence. Example: last 10, sequence 14, gap 4 gives 10
     * + 4 = 14, so it is accepted and parked values up to 14 are dropped. On a mismatch it returns
     * null, so callers must check. An uncached dialog still gets a task whose database condition
     * decides.
     */
    private DeferredResult<Boolean> advanceSequence(String dialogId, int sequence, int gap, boolean shouldSendDialogsUpdate) {
        final ConfigRecord sequenceDialog = loadConfig(dialogId);
        if (sequenceDialog != null) {
            long currentSequence = sequenceDialog.getLastServerSequence();
            if (currentSequence + gap != sequence) {
                Logger.instance.debug(TAG, "Failed! Got an unexpected sequence!! " + "last sequence = " + currentSequence
                        + " gap = " + gap + ", new unexpected sequence : " + sequence);
                return null;
            }
            sequenceDialog.setLastServerSequence(sequence);
            Logger.instance.debug(TAG, "Got an expected sequence!! last sequence = " + currentSequence + " gap = " + gap + ", new current sequence : " + sequence);
            removeWaitedSequencesUpTo(sequence);
        }
        return createSequenceTask(dialogId, sequence, gap, shouldSendDialogsUpdate, sequenceDialog);
    }

    /**
     * Deletes the row matching both brand id and dialog id, then drops the dialog id from the
     * cache whatever its brand.
     */
    private Void removeDialogFromDb(String brandId, String dialogId) {
        String[] selectionArgs = new String[]{brandId, dialogId};
        getDatabase().delete("brand_id = ? AND dialog_id = ?", selectionArgs);

        ConfigRecord removedConfig = dialogsById.remove(dialogId);

        Logger.instance.debug(TAG, "Finished removing dialog. Dialog: " + removedConfig);
        return null;
    }

    private static int compareByStartTime(ConfigRecord dialog1, ConfigRecord dialog2) {
        // The negation sorts in descending order, so later start times come first.
        return -Long.compare(dialog1.getStartTimestamp(), dialog2.getStartTimestamp());
    }

    /**
     * Walks upward from last + 1 while each next value is parked. Example: last 4, parked {5, 6,
     * 9} sets 5 and then 6, removes them, and leaves 9. Returns true if the caller already had a
     * change or at least one value was applied.
     */
    private boolean applyWaitedSequences(ConfigRecord dialog, boolean shouldSendDialogsUpdate) {
        int seq = dialog.getLastServerSequence() + 1;
        boolean isDirty = shouldSendDialogsUpdate;

        HashSet<Integer> toDelete = new HashSet<>();

        while (waitedSequences.contains(seq)) {
            Logger.instance.debug(TAG, "Waited sequence " + seq + " this is the new last server sequence!");
            toDelete.add(seq);
            dialog.setLastServerSequence(seq);
            seq++;
            isDirty = true;
        }

        if (!toDelete.isEmpty()) {
            waitedSequences.removeAll(toDelete);
        }
        return isDirty;
    }

    private ConfigRecord loadDialog(String dialogId) {
        ConfigRecord dialog = null;
        // try-with-resources closes the cursor even though readSingleDialog has already closed it.
        try (Cursor c = getDatabase().rawQuery("select * from dialogs where dialog_id = ?", dialogId)) {
            if (c != null && c.moveToFirst()) {
                dialog = readSingleDialog(c);
                // The record is cached before the conversation lookup, so it stays cached even if
                // the later steps throw.
                putDialog(dialog);
                FetchConversationManager fetchManager = new FetchConversationManager(sdk);
                Conversation conversation = sdk.conversationsManager.queryConversationByIdTask(dialog.getConversationId()).executeSynchronously();
                // Both lookups run synchronously on this thread, and the fetch is asked for only
                // when connected. A null conversation throws here, and the catch below handles it.
                fetchManager.fetchDialogsIfConnected(conversation, loadDialogsByConversationAsync(conversation.getConversationId()).executeSynchronously());
            }
            return dialog;
        } catch (Exception e) {
            // Any failure is logged, and whatever was read so far is returned.
            Logger.instance.warn(TAG, "loadDialog: failed while loading dialog " + dialogId + ": " + e);
            return dialog;
        }
    }

    private void scheduleRequestCounter(String dialogId, int delta) {
        TaskRunner.post(() -> updateRequestCounter(dialogId, delta));
    }

    /**
     * A null record, meaning no single matching row, is reported as an error.
     */
    private static void notifyDialogResult(@NonNull Callback2<ConfigRecord, Exception> callback, ConfigRecord dialog) {
        if (dialog != null) {
            callback.onSuccess(dialog);
        } else {
            callback.onError(new Exception("Dialog not found"));
        }
    }

    private static boolean isOpenMessagingDialog(ConfigRecord dialog) {
        return dialog.isOpen() && dialog.getChannelType() == ChannelDefinitions.ChannelType.MESSAGING;
    }

    /**
     * Writes the in-memory value unconditionally through postSequenceUpdate.
     */
    private void scheduleSequenceUpdate(ConfigRecord seqDialog) {
        postSequenceUpdate(seqDialog, seqDialog.getLastServerSequence());
    }

    private Boolean updateSequenceInDb(int currentSequence, int gap, String dialogId, ConfigRecord sequenceDialog, boolean shouldSendDialogsUpdate) {
        ContentValues values = new ContentValues();
        values.put("last_server_sequence", currentSequence);

        // Only updates the row if the stored sequence plus the gap matches the new sequence
        String selection = "dialog_id=? and last_server_sequence+" + gap + " = " + currentSequence;
        String[] selectionArgs = new String[]{
                dialogId
        };

        int rows = getDatabase().update(values, selection, selectionArgs);
        Logger.instance.debug(TAG, "update sequence " + currentSequence + " for " + dialogId + ". gap = " + gap + ". updated rows = " + rows);

        // The broadcast goes out whether or not a row matched.
        if (sequenceDialog != null && shouldSendDialogsUpdate) {
            sendDialogUpdateBroadcast(sequenceDialog);
        }

        if (rows > 0) {
            return true;
        } else {
            // Runs only for logging, showing what the database holds when the conditional update
            // missed.
            Cursor c = getDatabase().rawQuery("select last_server_sequence from dialogs where dialog_id =?", selectionArgs);
            if (c.moveToFirst()) {
                Logger.instance.debug(TAG, "No rows updated! last sequence stored in db : " + c.getInt(c.getColumnIndex("last_server_sequence")));
            }
            c.close();
        }
        return false;
    }

    private void postSequenceUpdate(ConfigRecord seqDialog, int lastSequence) {
        TaskRunner.post(() -> updateSequenceWithoutGap(lastSequence, seqDialog));
    }

    private Boolean hasWelcomeDialog() {
        // Looks for a row whose dialog_id is the literal "KEY_WELCOME_DIALOG_ID".
        Cursor cursor = getDatabase().rawQuery("select * from dialogs where dialog_id = ?", "KEY_WELCOME_DIALOG_ID");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    private void setCurrentDialogForTarget(String targetId) {

        // The ORDER BY and LIMIT are part of the selection string, so at most the newest OPEN or
        // PENDING row is read.
        Cursor c = getDatabase().query(null, "target_id=? and state in (?, ?) order by _id desc limit 1", new String[]{targetId, String.valueOf(DialogState.OPEN.ordinal()), String.valueOf(DialogState.PENDING.ordinal())}, null, null, null);

        ArrayList<ConfigRecord> dialogs = readDialogs(c);

        for (ConfigRecord dialog : dialogs) {
            Logger.instance.debug(TAG, "Setting current dialog for " + targetId + ". dialog id = " + dialog.getDialogId());
            // refreshDialog caches the record, makes it active unless it is cobrowse, and
            // broadcasts it.
            refreshDialog(targetId, dialog);
        }
    }

    /**
     * Updates all pending dialogs as closed in the Local DB
     *
     * @param brandId The brand which the dialog belongs to
     */
    private void closePendingDialogsInDb(String brandId) {
        ContentValues values = new ContentValues();
        values.put("state", DialogState.CLOSE.ordinal());

        // Only PENDING rows change. QUEUED rows are left as they are, although the in-memory path
        // closes a queued active dialog.
        int rows = getDatabase().update(values, "state =? AND brand_id = ?", new String[]{String.valueOf(DialogState.PENDING.ordinal()), brandId});
        Logger.instance.debug(TAG, String.format(Locale.ENGLISH, "Updated %d pending dialog as Closed on DB", rows));
    }

    private ConfigRecord queryActiveDialog(String targetId) {
        // The active dialog's brand id is compared with targetId. The && binds tighter than ||, so
        // the error branch means either not OPEN/PENDING or not a messaging channel; it then falls
        // back to the database.
        if (activeDialog != null && activeDialog.getBrandId().equals(targetId)) {
            if (activeDialog.getState() != DialogState.OPEN && activeDialog.getState() != DialogState.PENDING || activeDialog.getChannelType() != ChannelDefinitions.ChannelType.MESSAGING) {
                Logger.instance.error(TAG, ErrorCode.ERR_00000089, "queryActiveDialog: Impossible case! The active dialog is not open");
            } else {
                return activeDialog;
            }
        }

        String selection = "target_id=? and state in (?, ?) and channel_type =? order by _id desc";
        String[] selectionArgs = new String[]{
                targetId,
                String.valueOf(DialogState.OPEN.ordinal()),
                String.valueOf(DialogState.PENDING.ordinal()),
                ChannelDefinitions.ChannelType.MESSAGING.toString()
        };
        Cursor c = getDatabase().query(null, selection, selectionArgs, null, null, null);
        ArrayList<ConfigRecord> dialogs = readDialogs(c);
        if (dialogs.size() == 0) {
            Logger.instance.debug(TAG, "queryActiveDialog: Active dialog not found in DB");
            return null;
        }
        if (dialogs.size() > 1) {
            Logger.instance.warn(TAG, "queryActiveDialog: More than 1 open dialogs found in DB");
        }
        // The newest row becomes the active dialog directly, without being put in the cache.
        activeDialog = dialogs.get(0);
        return activeDialog;
    }

    private ConfigRecord loadDialogByDialogId(String dialogId) {
        // readDialogs moves the cursor itself, and the result is null unless exactly one row
        // matched.
        Cursor cursor = getDatabase().rawQuery("select * from dialogs where dialog_id = ?", dialogId);
        ConfigRecord configRecord = null;
        if (cursor != null) {
            configRecord = readSingleDialog(cursor);
        }
        return configRecord;
    }

    /**
     * Never returns null; a null cursor yields an empty list.
     */
    private ArrayList loadDialogsByConversationId(String conversationId) {
        Cursor cursor = getDatabase().rawQuery("select * from dialogs where conversation_id = ?", conversationId);
        ArrayList result = null;
        if (cursor != null) {
            result = readDialogs(cursor);
        }
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    private ArrayList queryOpenDialogsByConversation(String conversationId) {
        Cursor c = getDatabase().query(null, "conversation_id=? and state in (?, ?) order by _id desc",
                new String[]{conversationId, String.valueOf(DialogState.OPEN.ordinal()), String.valueOf(DialogState.PENDING.ordinal())}, null, null, null);

        return readDialogs(c);
    }

    /**
     * The Void argument is only there to fit the then() callback shape.
     */
    private static void onMessagesUpdated(ArrayList events, ConfigRecord dialog, @NonNull Callback2<ConfigRecord, Exception> callback, Void v) {
        Logger.instance.debug(TAG, "Finished updating " + events.size() + " messages for dialog id " + dialog.getDialogId());
        callback.onSuccess(dialog);
    }

    /**
     * Handles three cases for the stored row. If it is missing, the full row is inserted with no
     * broadcasts. If it is already closed, it is updated only when the CSAT status differs,
     * broadcasts are sent, and the method returns null. Otherwise it is closed and updated,
     * broadcasts are sent, and the closed record is returned.
     */
    private ConfigRecord handleClosedDialog(ConfigRecord closedDialog, Csat.CsatStatus csatStatus, boolean showCsatIfNeeded) {

        Cursor oldDialogCursor = getDatabase().query(null, "dialog_id=?", new String[]{closedDialog.getDialogId()}, null, null, null);
        ConfigRecord latestReadDialog = readSingleDialog(oldDialogCursor);

        // Dialog was not found in the Db
        if (latestReadDialog == null) {
            Logger.instance.info(TAG, "Old dialog " + closedDialog.getDialogId() + " does not exist in DB. creating new one" +
                    " closed conversation, close reason:" + closedDialog.getCloseReason() + ", close ts:" + closedDialog.getEndTimestamp());
            getDatabase().insert(toContentValues(closedDialog));

        } else if (latestReadDialog.getState() == DialogState.CLOSE) {
            // Compares the caller's record with the resolved status; closeDialog updated only the
            // cached copy, so they can differ.
            if (closedDialog.getCsatStatus() != csatStatus) {
                closedDialog.setCsatStatus(csatStatus);
                ContentValues values = toContentValues(closedDialog);
                getDatabase().update(values, "dialog_id=?", new String[]{String.valueOf(closedDialog.getDialogId())});
            }
            if (showCsatIfNeeded) {
                sendCsatUpdateBroadcast(closedDialog);
            }
            sendAutoClosedBroadcast(closedDialog, closedDialog.getAssignedAgentId());

            // closed dialog was already updated in the DB.
            return null;
        } else {
            Logger.instance.debug(TAG, "Closing current dialog.. ");
            latestReadDialog.setState(DialogState.CLOSE);
            latestReadDialog.setCloseReason(closedDialog.getCloseReason());
            latestReadDialog.setEndTimestamp(closedDialog.getEndTimestamp());
            latestReadDialog.setAssignedAgentId(closedDialog.getAssignedAgentId());
            latestReadDialog.setCsatStatus(csatStatus);
            closedDialog.setCsatStatus(csatStatus);

            // The update row comes from the caller's record, with its CSAT status set just above.
            getDatabase().update(toContentValues(closedDialog), "dialog_id=?", new String[]{String.valueOf(closedDialog.getDialogId())});
            if (showCsatIfNeeded) {
                sendCsatUpdateBroadcast(closedDialog);
            }
            Brand brand = sdk.connectionManager.getBrand(closedDialog.getBrandId());
            OfflineManager om = sdk.getChatStateManager();
            // Queued offline messages are processed only for a POST_SURVEY dialog whose brand is
            // connected, and only when offline-dialog behaviour is on.
            if (brand != null && brand.isConnected() && latestReadDialog.getDialogType() == DialogType.POST_SURVEY && om != null && om.isOfflineDialogBehavior()) {
                om.processOfflineMessagesAsync();
            }
            sendAutoClosedBroadcast(closedDialog, closedDialog.getAssignedAgentId());
        }
        return closedDialog;
    }

    /**
     * values already holds dialog_type from createTempDialog. The TTR type must be non-null. The
     * start timestamp is the time this task runs, not the request id the record was given.
     */
    private void insertPendingDialog(ContentValues values, ConfigRecord dialog) {
        values.put("dialog_id", dialog.getDialogId());
        values.put("conversation_id", dialog.getConversationId());
        values.put("brand_id", dialog.getBrandId());
        values.put("target_id", dialog.getTargetId());
        values.put("state", dialog.getState().ordinal());
        values.put("ttr_type", dialog.getTtrType().ordinal());
        values.put("assigned_agent_id", "");
        values.put("request_id", dialog.getRequestId());
        values.put("last_server_sequence", 0L);
        values.put("unread_msg_count", -1);
        values.put("start_timestamp", System.currentTimeMillis());
        getDatabase().insert(values);
        Logger.instance.debug(TAG, "create New Pending Dialog - temp ID = " + dialog.getDialogId());
        sendDialogUpdateBroadcast(dialog);
    }

    private void insertDummyDialog(String brandId, String dialogId, String conversationId, long lastSequence, long startTime) {
        ContentValues values = new ContentValues();
        values.put("brand_id", brandId);
        // The brand id doubles as the target id for this placeholder.
        values.put("target_id", brandId);
        values.put("dialog_id", dialogId);
        values.put("conversation_id", conversationId);
        values.put("state", DialogState.LOCKED.ordinal());
        values.put("ttr_type", TtrType.NORMAL.ordinal());
        values.put("assigned_agent_id", "");
        // Boxing -1 as an Integer selects ContentValues.put(String, Integer) for both sentinel
        // columns.
        Integer noValue = -1;
        values.put("request_id", noValue);
        values.put("last_server_sequence", lastSequence);
        values.put("unread_msg_count", noValue);
        values.put("start_timestamp", startTime);
        getDatabase().insert(values);
        Logger.instance.debug(TAG, "created dummy dialog for first message- startTime = " + startTime);
    }

    /**
     * Inserts the full row, then sends the update and new-message broadcasts in that order.
     */
    private void insertCurrentDialog(ConfigRecord currentDialog) {
        getDatabase().insert(toContentValues(currentDialog));
        Logger.instance.info(TAG, "Created new current dialog with ID: " + currentDialog.getDialogId());
        sendDialogUpdateBroadcast(currentDialog);
        sendNewDialogMsgBroadcast(currentDialog);
    }

    /**
     * This is an insert, not an update, so the row is added under the dialog's current id.
     */
    private ConfigRecord updateDialogWithServerId(ConfigRecord currentDialog) {
        getDatabase().insert(toContentValues(currentDialog));
        sendDialogUpdateBroadcast(currentDialog);
        Logger.instance.debug(TAG, "Finished updating dialog with server id");
        return currentDialog;
    }

    private void updateDialogInDb(ContentValues values, String serverDialogId, ConfigRecord configInfo) {
        getDatabase().update(values, "dialog_id=?", new String[]{String.valueOf(serverDialogId)});
        sendDialogUpdateBroadcast(configInfo);
        Logger.instance.log(TAG, LogCategory.DIALOGS, "Updated new dialog's data in DB. Dialog: " + serverDialogId);
    }

    /**
     * A null newState throws here, on the worker thread.
     */
    private void updateDialogStateInDb(String dialogId, DialogState newState) {
        Logger.instance.debug(TAG, "update new state for dialog in DB: " + dialogId + ", state: " + newState);
        ContentValues values = new ContentValues();
        values.put("state", newState.ordinal());
        getDatabase().update(values, "dialog_id=?", new String[]{String.valueOf(dialogId)});
    }

    /**
     * Reads the stored counter and writes it back with the change. Example: stored 2 with +1
     * writes 3. A missing row reads as 0, and the update then matches nothing.
     */
    private void updateRequestCounter(String dialogId, int valueToAdd) {
        try (Cursor cursor =  getDatabase().query(new String[]{"concurrent_requests_counter"}, "dialog_id = ? ", new String[]{dialogId}, null, null, null)) {
            int currentRequestCounter = 0;
            if (cursor != null && cursor.moveToFirst()) {
                currentRequestCounter = cursor.getInt(cursor.getColumnIndex("concurrent_requests_counter"));
            }
            Logger.instance.debug(TAG, "update request for dialog in DB: " + dialogId + ", requests in progress: " + currentRequestCounter + " added value = " + valueToAdd);
            ContentValues values = new ContentValues();
            values.put("concurrent_requests_counter", currentRequestCounter + valueToAdd);
            getDatabase().update(values, "dialog_id=?", new String[]{String.valueOf(dialogId)});
        }
    }

    /**
     * Unlike updateSequenceInDb, this write has no gap condition. The in-memory value and
     * broadcast follow whatever rows count results.
     */
    private void updateSequenceWithoutGap(int lastSequence, ConfigRecord seqDialog) {
        ContentValues values = new ContentValues();
        values.put("last_server_sequence", lastSequence);

        String selection = "dialog_id=?";
        String[] selectionArgs = new String[]{
                seqDialog.getDialogId()
        };

        int rows = getDatabase().update(values, selection, selectionArgs);
        Logger.instance.debug(TAG, "update sequence in db " + lastSequence + " for " + seqDialog.getDialogId() + " " + "without gap. updated rows = " + rows);
        seqDialog.setLastServerSequence(lastSequence);
        sendDialogUpdateBroadcast(seqDialog);
    }

    /**
     * Called with records read from the database; the record is cached, made active unless it is
     * cobrowse, and broadcast.
     */
    private void refreshDialog(String targetId, ConfigRecord dialog) {
        if (loadConfig(targetId) == null && dialog == null) {
            return;
        }
        addToCache(dialog);
        sendDialogUpdateBroadcast(dialog);
    }

    /**
     * setActiveDialog also caches the record, but putDialog runs for every record so cobrowse
     * dialogs are cached too.
     */
    private void addToCache(ConfigRecord dialog) {
        if (!dialog.isCobrowse()) {
            setActiveDialog(dialog);
        }
        putDialog(dialog);
        Logger.instance.debug(TAG, "Putting dialog in dialogs ,ap. Dialog ID: " + dialog.getDialogId() + " targetId: " + dialog.getTargetId());
    }

    /**
     * A configured expiry of 0 turns the check off. Otherwise the server time offset is added to
     * the end timestamp. Example: 60 minutes gives 3,600,000 ms, and an end more than that before
     * now turns the flag off. The flag is otherwise returned unchanged.
     */
    private boolean isCsatWindowOpen(String targetId, long lastUpdateTs, boolean updateUi) {
        int csatSurveyExpirationInMinutes = Config.getInt(R.integer.csatSurveyExpirationInMinutes);

        if (csatSurveyExpirationInMinutes != 0) {
            long offset = sdk.connectionManager.getTimeOffset(targetId);

            long endTime = System.currentTimeMillis();
            long dialogEnd = offset + lastUpdateTs;
            long delta = endTime - dialogEnd;

            if (delta > TimeUnit.MINUTES.toMillis(csatSurveyExpirationInMinutes)) {
                Logger.instance.debug(TAG, "Closing dialog - time expired for CSAT. endTime = " + dialogEnd + " expirationInMinutes = " + csatSurveyExpirationInMinutes);
                updateUi = false;
            }
        }
        return updateUi;
    }

    /**
     * Zero rows or more than one both give null. readDialogs has already closed the cursor.
     */
    private ConfigRecord readSingleDialog(Cursor cursor) {
        ArrayList<ConfigRecord> dialogs = readDialogs(cursor);

        return (dialogs.size() == 1) ? dialogs.get(0) : null;
    }

    /**
     * Always closes the cursor. If a row fails to parse, the rows read before it are returned and
     * the exception is logged.
     */
    @NonNull
    private static ArrayList<ConfigRecord> readDialogs(Cursor cursor) {
        ArrayList<ConfigRecord> dialogs = new ArrayList<>();
        if (cursor != null) {
            Exception ex = null;

            try {
                if (cursor.moveToFirst()) {
                    do {
                        ConfigRecord dialog = new ConfigRecord(cursor);
                        dialogs.add(dialog);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                ex = e;
            } finally {
                cursor.close();
            }

            if (ex != null) {
                Logger.instance.exception(TAG, ErrorCode.ERR_0000008A, "Exception while reading Dialogs.", ex);
            }
        }
        return dialogs;
    }

    /**
     * The brand id is only used in the log. When allowed, the whole cache and the active dialog
     * are cleared.
     */
    private void removeAllDialogsFromMaps(String brandId) {
        if (activeDialog == null || !activeDialog.isActive()) {
            dialogsById.clear();
            activeDialog = null;
            Logger.instance.debug(TAG, "removeAllDialogsFromMaps: Removing all dialogs");
        } else {
            Logger.instance.warn(TAG, "removeAllDialogsFromMaps: current dialog from brand " + brandId + " is active. Did not remove");
        }
    }

    /**
     * Matches are collected first and removed afterwards, because removing from a HashSet while
     * iterating it throws ConcurrentModificationException.
     */
    private void removeWaitedSequencesUpTo(int sequence) {
        HashSet<Integer> toDelete = new HashSet<>();

        for (Integer seq : waitedSequences) {
            if (seq <= sequence) {
                Logger.instance.debug(TAG, "Waited sequence " + seq + " deleted after query messages!");
                toDelete.add(seq);
            }
        }

        if (!toDelete.isEmpty()) {
            waitedSequences.removeAll(toDelete);
        }
    }

    /**
     * The second argument becomes the record's target id. The creation timestamp is stored as the
     * request id, the record is cached and made active at once, and the row is inserted later on
     * the task runner.
     */
    private void createTempDialog(String brandId, String targetId, DialogState dialogState, long startTimestamp) {
        ConfigRecord record = new ConfigRecord(brandId, targetId);
        record.setConversationId("TEMP_CONVERSATION");
        record.setDialogId("TEMP_DIALOG");
        record.setChannelType(ChannelDefinitions.ChannelType.MESSAGING);
        record.setDialogType(DialogType.MAIN);
        record.setState(dialogState);
        record.setTtrType(TtrType.NORMAL);
        record.setRequestId(startTimestamp);

        addToCache(record);

        ContentValues values = new ContentValues();
        // Only dialog_type is set here; insertPendingDialog fills in the other columns when it
        // runs.
        values.put("dialog_type", record.getDialogType().toString());

        TaskRunner.post(() -> insertPendingDialog(values, record));
    }

    /**
     * Clears the active dialog if it is the temporary one, then drops the cached TEMP_DIALOG only
     * if its target id equals the argument.
     */
    private void removeTempDialog(String brandId) {
        Logger.instance.debug(TAG, "Removing temp dialog Id: TEMP_DIALOG target Id: " + brandId);
        if (activeDialog != null) {
            if (activeDialog.getDialogId().equals("TEMP_DIALOG")) {
                Logger.instance.log(TAG, LogCategory.DIALOGS, "removeDialog: Cleaning active dialog: " + this.activeDialog.getDialogId());
                activeDialog = null;
            }
        }
        putString(brandId, "TEMP_DIALOG");
    }

    private void handleQueryMessages(ConfigRecord dialog, ArrayList<MessageEvent> events, boolean isRequestedByUser, boolean adComponentsEmpty, @NonNull Callback2<ConfigRecord, Exception> callback) {
        if (events.size() == 0) {
            Logger.instance.debug(TAG, "No messages in query response.");

            // An unset sequence of -1 is treated as 0. Example: last -1 gives 0, and -1 + 1 = 0,
            // so the sequence moves to 0. For last 5, the check 5 + 1 = 5 fails and no task runs.
            // The callback still reports an error either way.
            final int currentSequence = (dialog.getLastServerSequence() == -1) ? 0 : dialog.getLastServerSequence();
            final int gap = 1;
            DeferredResult<Boolean> sequenceTask = advanceSequence(dialog.getDialogId(), currentSequence, gap, adComponentsEmpty);
            if (sequenceTask != null) {
                sequenceTask.execute();
            }

            callback.onError(new Exception("Empty results - no messages"));
            return;
        }

        int lastSequence = -1;
        // Scans from the end for the newest event that carries a sequence; events with -1 are
        // skipped.
        for (int i = events.size() - 1; i >= 0; i--) {
            MessageEvent e = events.get(i);
            if (e.sequence > -1) {
                lastSequence = e.sequence;
                break;
            }
        }
        Logger.instance.debug(TAG, dialog.getDialogId() + " - Last sequence event received in query messages response: " + lastSequence);

        if (lastSequence != -1 && lastSequence >= dialog.getLastServerSequence()) {
            // Example: stored 10 and newest event 14 give gap 4. An equal value gives gap 0, which
            // still passes advanceSequence.
            int gap = lastSequence - dialog.getLastServerSequence();
            DeferredResult<Boolean> sequenceTask = advanceSequence(dialog.getDialogId(), lastSequence, gap, adComponentsEmpty);
            if (sequenceTask != null) {
                // Run synchronously so the new sequence is stored before the messages are added.
                sequenceTask.executeSynchronously();
            }

            String currentFormId = sdk.getConsumerId(dialog.getTargetId());

            long openTime = sdk.connectionManager.getTimeOffset(dialog.getBrandId());
            sdk.formManager.addMultipleMessages(events, dialog, currentFormId, dialog.getBrandId(), dialog.getTargetId(), dialog.getDialogId(), dialog.getConversationId(), openTime, isRequestedByUser, adComponentsEmpty).execute();
            callback.onSuccess(dialog);

        } else {
            Logger.instance.debug(TAG, dialog.getDialogId() + " - didn't receive any new sequence " + lastSequence);

            // Cobrowse dialogs with no new sequence still update their messages; other dialogs
            // report success straight away.
            if (dialog.isCobrowse()) {
                sdk.formManager.updateMultipleMessagesAsync(events, dialog.getDialogId()).then(v -> onMessagesUpdated(events, dialog, callback, v)).execute();
            } else {
                callback.onSuccess(dialog);
            }
        }
    }

    /**
     * The agent id is passed in separately rather than read from the record.
     */
    private static void sendAutoClosedBroadcast(ConfigRecord dialog, String agentId) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_DIALOG_TARGET_ID", dialog.getTargetId());
        bundle.putString("DIALOG_ID", dialog.getDialogId());
        bundle.putString("KEY_DIALOG_ASSIGNED_AGENT", agentId);
        Logger.instance.debug(TAG, "Sending dialog autoClosed update with : " + bundle);
        LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_DIALOG_CLOSED", bundle);
    }

    /**
     * Process-wide flag, loaded lazily from SharedPreferences with a default of false and written
     * back whenever it changes.
     */
    private static class MultiDialogSupport {

        private static Boolean supported;

        private static boolean isSupported() {
            if (supported == null) {
                final SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("LP_COMPATIBILITY", Context.MODE_PRIVATE);
                supported = preferences.getBoolean("IS_SUPPORTING_DIALOGS", false);
                if (supported) {
                    Logger.instance.log(TAG, LogCategory.DIALOGS, "Communicating with a new UMS, multi-dialog is supported!");
                } else {
                    Logger.instance.log(TAG, LogCategory.DIALOGS, "Communicating with a legacy UMS, multi-dialog is not supported!");
                }
            }
            return supported;
        }

        private static void setSupported(Boolean newValue) {
            // Loads the stored value first if needed, and does nothing when the value is
            // unchanged.
            if (isSupported() == newValue) {
                return;
            }

            if (newValue) {
                Logger.instance.log(TAG, LogCategory.DIALOGS, "Communicating with UMS that has multi-dialog support!");
            } else {
                Logger.instance.log(TAG, LogCategory.DIALOGS, "Communicating with UMS that HAS NO multi-dialog support!");
            }
            supported = newValue;
            final SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("LP_COMPATIBILITY", Context.MODE_PRIVATE);
            // apply() writes the preference in the background; the in-memory field already holds
            // the new value.
            preferences.edit().putBoolean("IS_SUPPORTING_DIALOGS", newValue).apply();
        }
    }
}
