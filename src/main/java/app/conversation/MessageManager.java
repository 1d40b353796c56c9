/*
 * Stores chat messages in the local "messages" table and keeps a listener, normally the screen,
 * told of inserts, changes, clears and time ranges. Most public methods hand private database work
 * to TaskRunner or wrap it in a DeferredResult for the caller to run, so the SQL does not run
 * inline in the public call. addMultipleMessages is the main intake path. It turns a batch of
 * server events into insert and update commands, decides whether to report them as fetched
 * history, encrypts and applies the batch, then sends read acknowledgements. Welcome messages are
 * rows with made-up "-wm" event ids and sequence -4 or -5, moved from the temporary welcome dialog
 * id to a real dialog once one is known. Cached agents, quick replies, the last timestamp and the
 * closed-dialog flags are shared across these paths.
 */
package app.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;

import app.call.ReadAckRequest;
import core.AppContext;
import core.Callback2;
import app.sdk.ConfigSource;
import app.config.HistoryDateType;
import app.config.HistoryState;
import app.consumer.PreferenceStore;
import app.content.ProtocolVersion;
import app.content.FileStorage;
import app.content.IdGenerator;
import app.content.MarkdownUtils;
import app.conversation.ChatMessage.MessageStatus;
import app.conversation.ChatMessage.MessageType;
import app.base.BaseRepository;
import app.database.DeferredResult;
import threading.TaskRunner;
import app.database.Command;
import app.database.CreateCommand;
import app.database.InsertOperation;
import app.database.UpdateCommand;
import app.dialog.AcceptStatus;
import app.model.ConversationState;
import app.model.DialogState;
import app.model.DialogType;
import logging.LogCategory;
import logging.Logger;
import messaging.MessagingController;
import messaging.ServiceHolder;
import app.messaging3.MessageEvent;
import app.offline.OfflineSyncManager;
import app.offline.api.OfflineMessaging;
import app.messaging.MessageRepositoryImpl;
import app.messaging.UploadIdsProviderImpl;
import app.request.DialogUpdateListener;
import com.dalribex.R;
import config.Config;
import app.timeout.TimeoutMonitor;
import app.welcome.MessageAction;
import chat.content.ChatMessageContent;
import chat.content.FileContent;
import chat.content.FormInvitationContent;
import chat.content.FormSubmissionContent;
import chat.content.RichContent;
import chat.content.TextContent;
import chat.core.EncryptionConfig;
import chat.core.VersionedText;
import chat.core.ValuesEncryptor;
import chat.profile.ChatEvent;
import chat.profile.EventAuthor;
import chat.profile.EventContentType;
import chat.profile.ParticipantTypes;
import chat.pusher.ClearUnreadMessagesCountCommand;
import chat.pusher.SendReadAcknowledgementCommand;
import chat.pusher.UnreadCountCommand;
import errors.codes.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages message storage, retrieval, and lifecycle operations.
 */
public class MessageManager extends BaseRepository implements MessageApi {

    /**
     * Set when the welcome message has to be added again once a listener is attached.
     */
    private boolean needsWelcomeMessage = false;

    /**
     * Cached participant details, keyed by originator id.
     */
    private Map<String, AgentInfo> dialogsById = new HashMap<>();

    /**
     * The current listener, or null when none is set.
     */
    private MessageListener listener = null;

    /**
     * A default message listener, used while no listener is set.
     */
    private MessageListener defaultListener = new DefaultMessageListener();

    /**
     * The most recent quick replies, cleared by {@link #resetQuickRepliesMessageHolder()}.
     */
    private PushRegistry quickReplies = null;

    /**
     * Whether a main dialog that is not open and has stored messages was found.
     */
    private volatile boolean hasMainDialogs = false;

    /**
     * Whether a post-survey dialog that is not open and has stored messages was found.
     */
    private volatile boolean hasPostSurveyDialogs = false;

    /**
     * Newest stored message time, cached by getLastMessageTimeStamp. Long.MAX_VALUE means not
     * loaded yet, and clearAllMessages puts it back to that value so the next read queries again.
     */
    private AtomicLong lastMessageTimeStamp = new AtomicLong(Long.MAX_VALUE);

    /**
     * Held by getTimestampForWelcomeMessage and updateMessagesDialogId, so a welcome time is never
     * worked out while a dialog's rows are being moved to a new id.
     */
    private final Object dbLock = new Object();

    /**
     * Source of the dialog manager, user storage, form manager, file state, account resolver and
     * brand id that the queries and notifications below depend on.
     */
    private final MessagingController controller;

    /**
     * Tracks, per brand, the event ids of consumer messages still pending from offline sending;
     * resendPendingMessages, addOrUpdateMessage and processOfflineMessages all consult it.
     */
    private final OfflineMessaging offlineSync;

    /**
     * Built at the end of the constructor with the timeout listener. Its callbacks mark a
     * timed-out send as failed or disconnect the brand, and resetTimeoutMonitor clears it.
     */
    public final TimeoutMonitor timeoutMonitor;

    public final FormStore formStore;

    /**
     * Creates a manager bound to the given controller.
     *
     * @param controller the messaging controller used for dialogs, users and files.
     */
    public MessageManager(final MessagingController controller) {
        // Binds the base repository to the "messages" table; the query, insert, update and delete
        // calls below pass no table of their own and act on it.
        super("messages");

        this.controller = controller;

        // The offline sync listener calls getListener() when an event fires, not when it is built,
        // so range and dialog-clear events reach whichever listener is set at that moment, or the
        // default one.
        this.offlineSync = new OfflineSyncManager(PreferenceStore.getInstance(),
                                                  new MessageRepositoryImpl(controller), new UploadIdsProviderImpl(controller), new OfflineSyncManager.Listener() {
            @Override
            public void onRangeChanged(final long from, final long to) {
                MessageManager.this.getListener().onUpdateMessages(from, to);
            }

            @Override
            public void onDialogCleared(@NonNull String dialogId) {
                MessageManager.this.getListener().onDialogMessagesCleared(dialogId);
            }
        });

        // Timeout callbacks for sent messages. onSuccess looks the message up by event id on a
        // deferred task and passes the result, possibly null, to handleTimeout; onFailure drops
        // the whole brand's connection.
        final DialogUpdateListener dialog_update_listener = new DialogUpdateListener() {
            // A message already RECEIVED or READ is left as it is. Any other state shows the
            // type's failure text and is set to ERROR. When no message was found, the event id is
            // still set to ERROR, which changes no row if none has that id.
            private void handleTimeout(final String eventId, final ChatMessage message) {
                if (message != null) {
                    Logger logger = Logger.instance;
                    logger.info("AmsMessages", "onPublishMessageTimeout: " +
                                "\ngetMessageByEventId = " + eventId + "\nmessage: = " + message.getText() + "\nstate = " + message.getStatus());

                    if ((message.getStatus() != MessageStatus.RECEIVED) && (message
                            .getStatus() != MessageStatus.READ)) {
                        MessageManager.this.notifyFailedToSend(message);

                        MessageManager.this.updateMessageStateByEventIdAsync(eventId, MessageStatus.ERROR);

                        logger.error("AmsMessages", ErrorCode.ERR_00000077, "on update message timeout");
                    }
                } else {
                    MessageManager.this.updateMessageStateByEventIdAsync(eventId, MessageStatus.ERROR);

                    Logger.instance.error("AmsMessages", ErrorCode.ERR_00000077, "on update message timeout");
                }
            }

            @Override
            public void onSuccess(final String requestId, final String eventId, final String brand_id) {
                MessageManager.this.getMessageByEventIdAsync(eventId).onResult(message -> handleTimeout(eventId, message)).start();
            }

            @Override
            public void onFailure(final String brand_id) {
                MessageManager.this.controller.disconnectBrand(brand_id);

                Logger.instance.error("AmsMessages", ErrorCode.ERR_00000076, "on message timeout received");
            }
        };

        timeoutMonitor = new TimeoutMonitor(dialog_update_listener);

        formStore = new FormStore();
    }

    /**
     * Reads one row by _id and decodes it with cursorToMessage. Returns null when no row has that
     * id or the query gives no cursor; the cursor is closed in every case.
     */
    private ChatMessage getMessageByRowId(final long row_id) {
        final Cursor cursor = getDatabase().query(null, "_id = ?", new String[] {String.valueOf(row_id)},
                                                  null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursorToMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Moves a welcome message stored under the temporary welcome dialog id to the given dialog, or
     * drops it when that dialog has a welcome of its own.
     *
     * @param new_dialog_id the dialog id we received in the conversation
     */
    private void updateTempDialogId(@NonNull String new_dialog_id, long timeStamp, int serverSequence, ChatMessage message) {
        // Blocks on the dialog lookup. Nothing moves unless a welcome message was found by
        // updateWelcomeDialogId and the target dialog is known and currently OPEN.
        final ConfigRecord entry = controller.dialogManager.getDialogAsync(new_dialog_id).get();

        if ((message != null) && (entry != null) && DialogState.OPEN == entry.getState()) {
            try {
                final ContentValues new_values = new ContentValues();

                // The moved row takes the event id "<dialogId>-wm", the same form
                // addWelcomeMessageToDb and buildWelcomeTimestampUpdate use, so later lookups by
                // that id find this row.
                new_values.put("eventId", new_dialog_id + "-wm");
                new_values.put("dialogId", new_dialog_id);

                // A time of zero or less keeps the row's stored time; addOrUpdateMessage passes 0
                // for exactly that case.
                if (timeStamp > 0L) {
                    new_values.put("timeStamp", timeStamp);
                }

                // A dialog that has its welcome already (its history's, after a log-in again) drops
                // the temporary one instead of taking a second row of the same "-wm" id.
                if (hasWelcomeMessage(new_dialog_id)) {
                    if (getDatabase().delete("_id=? AND dialogId=?", new String[]{String.valueOf(message.getRowId()), "KEY_WELCOME_DIALOG_ID"}) > 0) {
                        getListener().onDialogMessagesCleared("KEY_WELCOME_DIALOG_ID");
                    }
                    return;
                }

                // The update also requires the sequence the welcome was found by and the temporary
                // dialog id, so a -4 lookup moves only the -4 row and a -5 lookup only the -5 row.
                final String[] whereArgs = new String[] {String.valueOf(message.getRowId()), String.valueOf(serverSequence),
                                                         "KEY_WELCOME_DIALOG_ID"};

                final int updatedRows = getDatabase().update(new_values, "_id=? AND serverSequence=? AND dialogId=?", whereArgs);

                Logger.instance.debug("AmsMessages", "updateTempDialogIds , updatedRows = " + updatedRows);

                // Only when a row really moved is the in-memory message changed to match and the
                // screen told; zero updated rows means another path already moved or removed it.
                if (updatedRows > 0) {
                    message.setDialogId(new_dialog_id);
                    message.setEventId(new_dialog_id + "-wm");

                    if (timeStamp > 0L) {
                        message.setTimeStamp(timeStamp);
                    }
                    // A -4 welcome goes to onMessageAdded, any other sequence (the -5 welcome) to
                    // onMessageChanged. addWelcomeMessageToDb gives -5 to welcomes typed
                    // "Proactive" and -4 to the rest.
                    if (message.getServerSequence() == -4) {
                        getListener().onMessageAdded(toMessageItem(message.getRowId(), message, -1L));
                    } else {
                        getListener().onMessageChanged(toMessageItem(message.getRowId(), message, -1L));
                    }
                }
            } catch (final Exception e) {
                // A failure is only logged; the welcome row then stays under the temporary welcome
                // dialog id.
                Logger.instance.error("AmsMessages", ErrorCode.ERR_00000152,
                                      "updateTempDialogId: Failed to update TEP WELCOME_DIALOG_ID with conversation dialogId: " + e);
            }
        }
    }

    /**
     * Finds the message a file row belongs to by joining files.relatedMessageRowID to
     * messages._id, reading it through CacheEntry from the base select columns. No match, or any
     * query error, gives null.
     */
    private ChatMessage getMessageByFileId(long file_row_id) {
        final String query = buildBaseSelect().append(" inner join files on ").append("files.relatedMessageRowID")
                .append(" = ").append("messages._id").append(" where files._id = ?").append(" LIMIT 1").toString();
        try (final Cursor cursor = getDatabase().rawQuery(query, file_row_id)) {
            if (cursor.moveToFirst()) {
                return new CacheEntry(cursor).getMessage();
            }
            return null;
        } catch (final Exception exception) {
            return null;
        }
    }

    /**
     * Select for brand-wide history loads. Like buildBaseSelect it left-joins dialogs and users,
     * and it also left-joins files so each message carries its file row id, type, local url,
     * preview, load status and swift path. Left joins keep messages with no dialog, user or file
     * row, with nulls in those columns.
     */
    private StringBuilder buildHistoryQuery() {
        return new StringBuilder().append("select ").append("messages._id,").append("messages.eventId,")
                .append("messages.originatorId,").append("messages.encryptVer AS message_encryptVer,")
                .append("users.encryptVer AS user_encryptVer,").append("serverSequence,")
                .append("dialogId,").append("text,").append("contentType,")
                .append("type,").append("status,").append("timeStamp,")
                .append("profileImage,").append("nickname,").append("files._id AS file_row_id,")
                .append("fileType,").append("localUrl,").append("preview,")
                .append("loadStatus,").append("relatedMessageRowID,").append("swiftPath")
                .append(" from ").append("messages")
                .append(" left join ").append("dialogs").append(" on ").append("messages.dialogId").append("=").append("dialogs.dialog_id")
                .append(" left join ").append("users").append(" on ").append("messages.originatorId").append("=").append("users.originatorId")
                .append(" left join ").append("files").append(" on ").append("messages._id").append("=").append("files.relatedMessageRowID");
    }

    /**
     * Runs markPendingMessagesAsError on TaskRunner; resendAllPendingMessages calls this just
     * before queueing its own resend task.
     */
    public void markPendingMessagesAsErrorAsync(final String brandId) {
        TaskRunner.execute(() -> markPendingMessagesAsError(brandId));
    }

    /**
     * Gets the current listener.
     * If no specific listener has been set, returns the default listener.
     *
     * @return The current {@link MessageListener}.
     */
    private MessageListener getListener() {
        // Read once into a local so a concurrent removeListener cannot make the value null between
        // the check and the return.
        final MessageListener current = listener;
        if (current != null) {
            return current;
        }
        return defaultListener;
    }

    /**
     * Applies client-side masking to the text of a maskable message, working on a copy of the entry.
     * If the message type is not maskable, the original entry is returned unmodified.
     *
     * @param brandId         the brand ID associated with the message.
     * @param answerableEntry the cache entry representing the message.
     * @return A new {@link CacheEntry} with masked text if eligible, otherwise the original entry.
     */
    private CacheEntry maskMessage(final String brandId, CacheEntry answerableEntry) {
        // Only maskable types are changed: the entry is copied and the copy's text replaced with
        // what getConsumerEntry(...).getDbMessage() returns for the brand. Other types return the
        // given entry object itself.
        if (MessageType.isMaskable(answerableEntry.getMessage().getType())) {
            CacheEntry newCopyAnswerableEntry = new CacheEntry(answerableEntry);
            final ChatMessage message = newCopyAnswerableEntry.getMessage();
            message.setText(controller.getConsumerEntry(brandId, message.getText()).getDbMessage());

            answerableEntry = newCopyAnswerableEntry;
        }

        return answerableEntry;
    }

    /**
     * Masks the texts of a list of cache entries when client-only masking is enabled for the brand.
     *
     * @param brandId      the ID of the brand to which the entries belong.
     * @param cacheEntries the list of cache entries to process.
     * @return A list of {@link CacheEntry} with texts masked where applicable.
     */
    private List<CacheEntry> maskMessages(final String brandId, List<CacheEntry> cacheEntries) {
        // Masking needs both the account's masking flag for the brand and the
        // enable_client_only_masking config; when either is off, the same list object comes back
        // unchanged. loadMessages applies the same two checks row by row.
        if (ServiceHolder.getInstance().getService().accountResolver.isMaskingEnabled(brandId)
                && Config.getBoolean(R.bool.enable_client_only_masking)) {
            List<CacheEntry> newCacheEntries = new ArrayList<>();
            for (CacheEntry answerableEntry : cacheEntries) {
                newCacheEntries.add(maskMessage(brandId, answerableEntry));
            }
            return newCacheEntries;
        }

        return cacheEntries;
    }

    /**
     * Calculates the minimum timestamp among a list of entries.
     *
     * @param answerables The list of entries whose timestamps are to be evaluated.
     * @return The minimum timestamp, or Long.MAX_VALUE if the list is empty.
     */
    private Long getMinTimeStamp(List<CacheEntry> answerables) {
        // Used by addMultipleMessages to compare a batch's oldest message with
        // getLastMessageTimeStamp. Example: times 500, 300 and 900 give 300; an empty list gives
        // Long.MAX_VALUE.
        long minTimeStamp = Long.MAX_VALUE;
        for (CacheEntry answerable : answerables) {
            minTimeStamp = Math.min(minTimeStamp, answerable.getMessage().getTimeStamp());
        }

        return minTimeStamp;
    }

    /**
     * The id is matched against the joined dialogs.dialog_id, so a message whose dialog row is
     * missing is not returned. Rows come oldest first. maxResults of -1 adds no LIMIT; any other
     * value is bound as the LIMIT argument, so 50 returns the 50 oldest rows.
     */
    private Cursor queryByConversationId(final String dialogId, final int maxResults) {
        final ArrayList<Object> args = new ArrayList<>();
        args.add(dialogId);
        final StringBuilder query = buildBaseSelect();
        query.append(" WHERE ").append("dialogs").append(".")
             .append("dialog_id").append(" = ? ");
        query.append(" ORDER BY ").append("timeStamp");
        if (maxResults != -1) {
            query.append(" LIMIT ? ");
            args.add(maxResults);
        }
        return getDatabase().rawQueryList(query.toString(), args);
    }

    /**
     * Constructs the WHERE clause for querying messages in the given states.
     *
     * @param rowIdsInProgress comma-separated row ids to exclude.
     * @param statuses         the message statuses to match.
     * @return constructed WHERE clause.
     */
    private String buildPendingWhereClause(final String rowIdsInProgress, final MessageStatus... statuses) {

        // Each status becomes "m.status=<ordinal>" joined by " or ". For PENDING and QUEUED this
        // gives two terms, which the clause below wraps in parentheses so the OR does not swallow
        // the following AND terms.
        final StringBuilder options_statuses = new StringBuilder();
        for (final MessageStatus status : statuses) {
            if (options_statuses.length() != 0) {
                options_statuses.append(" or ");
            }
            options_statuses.append("m.");
            options_statuses.append("status");
            options_statuses.append("=");
            options_statuses.append(status.ordinal());
        }

        // The clause selects by _id from a subquery joining messages to dialogs, so one string
        // serves both the query and the later update on the messages table. Its first two
        // placeholders take brand id then dialog state, in the order buildPendingArgs produces.
        final StringBuilder whereClause = new StringBuilder().append("_id").append(" in (select m.").append("_id")
                .append(" from ").append("messages").append(" m").append(" , ").append("dialogs").append(" c ")
                .append("where (").append(options_statuses).append(") and c.").append("brand_id").append("=?")
                .append(" and c.").append("state").append("=?")
                .append(" and m.").append("dialogId").append("= c.").append("dialog_id");

        // For in-progress ids "12,15" this appends "m._id not in (?,?)", one placeholder per
        // comma-separated id, so rows whose upload is still running are left out; buildPendingArgs
        // appends the ids themselves after brand and state.
        if (!TextUtils.isEmpty(rowIdsInProgress)) {
            Logger.instance.debug("AmsMessages",
                                  "resendAllPendingMessages: There is upload images in progress, ignore these messages rowId: " + rowIdsInProgress);
            whereClause.append(" and m.").append("_id").append(" not in (").append(TextUtils.join(",", Collections.nCopies(rowIdsInProgress.split(",").length, "?"))).append(")");
        }

        final String where_clause = whereClause.append(")").toString();
        Logger.instance.debug("AmsMessages", "getPendingMessagesQuery: where clause: " + where_clause);

        return where_clause;
    }

    /**
     * Retrieves messages from the database for a given dialog.
     *
     * @param dialogId   the dialog whose messages are returned.
     * @param maxResults the maximum number of results to return, or -1 for no limit.
     * @return A {@link Cursor} for iterating over the results.
     */
    private Cursor queryByDialogId(final String dialogId, final int maxResults) {
        // Same select as queryByConversationId but filtered on messages.dialogId itself, so
        // messages whose dialog row is missing still come back, with null dialog and user columns.
        final ArrayList<Object> args = new ArrayList<>();
        args.add(dialogId);
        final StringBuilder query = buildBaseSelect();
        query.append(" WHERE ").append("messages").append(".").append("dialogId").append(" = ?");
        query.append(" ORDER BY ").append("timeStamp");
        if (maxResults != -1) {
            query.append(" LIMIT ? ");
            args.add(maxResults);
        }

        return getDatabase().rawQueryList(query.toString(), args);
    }

    /**
     * Builds the arguments for buildPendingWhereClause in its placeholder order: brand id, state,
     * then each in-progress row id. Example: brand b, state s and ids "7,9" give [b, s, "7", "9"];
     * with no ids only [b, s].
     */
    private String[] buildPendingArgs(final String brandId, final String rowIdsInProgress, final String state) {
        if (!TextUtils.isEmpty(rowIdsInProgress)) {
            List<String> args = new ArrayList<>(Arrays.asList(brandId, state));
            args.addAll(Arrays.asList(rowIdsInProgress.split(",")));
            return args.toArray(new String[0]);
        }
        return new String[] {brandId, state};
    }

    /**
     * The id is compared with dialogs.brand_id. Each time bound is added only when above -1, so
     * passing -1 for both loads all stored times; arguments are collected in the order their
     * placeholders appear.
     */
    private Cursor queryByTargetId(final String targetId, final int limit, final long maxTimeStamp, final long minTimeStamp) {
        final ArrayList<Object> args = new ArrayList<>();
        StringBuilder query = buildHistoryQuery();
        query.append(" WHERE ").append("dialogs").append(".").append("brand_id").append(" = ? ");
        args.add(targetId);

        if (maxTimeStamp > -1L) {
            query.append(" AND ").append("timeStamp").append(" <= ? ");
            args.add(maxTimeStamp);
        }
        if (minTimeStamp > -1L) {
            query.append(" AND ").append("timeStamp").append(" >= ? ");
            args.add(minTimeStamp);
        }

        // History settings from the conversation view decide which dialog states are included.
        // maxDays is the configured day count in milliseconds, so a count of -1 gives a negative
        // value that turns the day limit off, and a count of 0 gives 0.
        final ConfigSource conversationView = controller.getConversationView();
        final long maxDays = conversationView.getHistoryDays() * TimeUnit.DAYS.toMillis(1L);
        final HistoryState conversationsHistoryStateToDisplay = conversationView.getHistoryState();
        final HistoryDateType conversationHistoryMaxDaysDateType = conversationView.getHistoryDateType();
        Logger.instance.info("AmsMessages", "History control API params: " + "\n ConversationsHistoryStateToDisplay: " +
                             conversationsHistoryStateToDisplay.toString() + "\n ConversationHistoryMaxDaysDateType: " + conversationHistoryMaxDaysDateType
                                     .toString() + "\n HistoryConversationsMaxDays: " + conversationView
                                     .getHistoryDays());
        // Cut-off time for closed dialogs. Example: 7 days at time t gives t - 604,800,000 ms, and
        // a closed dialog passes when its chosen start or end time is at or after that.
        final long dateLimit = System.currentTimeMillis() - maxDays;

        // ALL with a negative day count adds no state filter. With 0 only OPEN or LOCKED dialogs
        // are kept. A positive count also keeps CLOSE dialogs inside the date limit, giving
        // "((open or locked) OR (close AND date >= cut-off))".
        switch (conversationsHistoryStateToDisplay) {
            case ALL: {
                if (maxDays > -1L) {
                    query.append(" AND ").append("(").append("(").append("dialogs").append(".")
                         .append("state").append(" = ").append(DialogState.OPEN.ordinal())
                         .append(" OR ").append("dialogs").append(".").append("state")
                         .append(" = ").append(DialogState.LOCKED.ordinal()).append(")");

                    if (maxDays > 0L) {
                        query.append(" OR ").append("(").append("dialogs").append(".")
                             .append("state").append(" = ").append(DialogState.CLOSE.ordinal());
                        appendConversationDateFilter(conversationHistoryMaxDaysDateType, query, dateLimit);
                        query.append(")");
                    }
                    query.append(")");
                }
                break;
            }
            case CLOSE: {
                // A day count of 0 allows no closed history, so null is returned; loadMessages
                // then gives null items and loadInitialMessages turns that into an empty list. A
                // negative count adds no date filter and shows all closed dialogs.
                if (maxDays == 0L) {
                    return null;
                }

                if (maxDays > 0L) {
                    appendConversationDateFilter(conversationHistoryMaxDaysDateType, query, dateLimit);
                }
                query.append(" AND ").append("dialogs").append(".").append("state")
                     .append(" = ").append(DialogState.CLOSE.ordinal());
                break;
            }
            // OPEN shows OPEN and LOCKED dialogs whatever the day count is.
            case OPEN: {
                query.append(" AND ").append("(").append("dialogs").append(".")
                     .append("state").append(" = ").append(DialogState.OPEN.ordinal())
                     .append(" OR ").append("dialogs").append(".").append("state")
                     .append(" = ").append(DialogState.LOCKED.ordinal()).append(")");
                break;
            }
            default:
                break;
        }

        // With a positive limit the newest rows are picked by a DESC subquery and the outer select
        // puts them back in ascending order, so limit 20 returns the latest 20 messages oldest
        // first. The limit argument is added last because its placeholder comes after the time
        // placeholders. Zero or less loads everything.
        if (limit > 0) {
            args.add(limit);
            final StringBuilder selectQuery = query.append(" ORDER BY ").append("timeStamp").append(" DESC ")
                                                   .append(" LIMIT ? ");
            query = new StringBuilder("Select * FROM ( ");
            query.append(selectQuery).append(" ) ORDER BY ").append("timeStamp").append(" ASC ");
        } else {
            query.append(" ORDER BY ").append("timeStamp").append(" ASC ");
        }

        return getDatabase().rawQueryList(query.toString(), args);
    }

    /**
     * Keeps the newest quick replies seen in agent messages in quickReplies; addMultipleMessages
     * saves them to preferences after its loop. Synchronized because getQuickReplies also reads
     * and sets the same field.
     */
    private synchronized void handleQuickReplies(final String brandId, final MessageEvent event,
                                                 final MessageType messageType,
                                                 final String dialogId) {
        ServiceHolder.getInstance().getService().isDialogClosed(dialogId);

        // Messages of a closed dialog leave the held quick replies unchanged.
        if (ServiceHolder.getInstance().getService().isDialogClosed(dialogId)) {
            Logger.instance.debug("AmsMessages",
                                  "getQuickRepliesFromEvent: conversation is closed, not adding QuickReplies message");

            return;
        }

        // Only these four agent types can carry quick replies here; consumer, controller and brand
        // messages skip the lookup.
        if ((messageType == MessageType.AGENT) ||
            (messageType == MessageType.AGENT_STRUCTURED_CONTENT) ||
            (messageType == MessageType.AGENT_MARKDOWN_HYPERLINK) ||
            (messageType == MessageType.AGENT_URL)) {
            final PushRegistry new_push_registry = PushRegistry.fromEvent(brandId, event);

            Logger.instance.debug("AmsMessages", "getQuickRepliesFromEvent: Message is from agent, try to get QuickReplies string from event");

            final PushRegistry current = quickReplies;
            // Replaces the held value when none is held, or when the new one is non-null and
            // isNewerThan the held one. With nothing held, a null from fromEvent is stored, which
            // leaves the field null.
            if (current == null || (new_push_registry != null && new_push_registry.isNewerThan(current))) {
                Logger.instance.debugWithCategory("AmsMessages", LogCategory.QUICK_REPLIES, "QuickReplies message is newer than the current one. New one: " +
                                                  ((new_push_registry != null) ? new_push_registry.toString() : "null"));

                quickReplies = new_push_registry;
            }
        }
    }

    /**
     * Maps a server accept status to the stored message status: READ and ACTION both become READ,
     * ERROR and ABORTED both become ERROR. Any other value gives null, which the AcceptStatusEvent
     * branch logs and skips.
     */
    @NonNull
    private MessageStatus toMessageStatus(AcceptStatus acceptStatus) {
        MessageStatus status;
        switch (acceptStatus) {
            case ACCEPT:
                status = MessageStatus.RECEIVED;
                break;
            case READ:
            case ACTION:
                status = MessageStatus.READ;
                break;
            case VIEWED:
                status = MessageStatus.VIEWED;
                break;
            case SUBMITTED:
                status = MessageStatus.SUBMITTED;
                break;
            case ERROR:
            case ABORTED:
                status = MessageStatus.ERROR;
                break;
            default:
                status = null;
                break;
        }
        return status;
    }

    /**
     * Builds a message from a messages-table row by column name, so the cursor needs _id,
     * encryptVer, originatorId, text, timeStamp, dialogId, eventId, type, status, serverSequence,
     * contentType and metadata. Text and metadata go through encodeForVersion with the row's
     * stored version. type and status are enum ordinals, so reordering those enums changes how
     * stored rows read.
     */
    public static ChatMessage cursorToMessage(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        ProtocolVersion encryptionVersion = ProtocolVersion.fromIndex(cursor.getInt(cursor.getColumnIndex("encryptVer")));
        ChatMessage message = new ChatMessage(cursor.getString(cursor.getColumnIndex("originatorId")),
                VersionedText.encodeForVersion(encryptionVersion, cursor.getString(cursor.getColumnIndex("text"))), cursor.getLong(cursor.getColumnIndex("timeStamp")),
                cursor.getString(cursor.getColumnIndex("dialogId")), cursor.getString(cursor.getColumnIndex("eventId")),
                MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))],
                MessageStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))],
                cursor.getInt(cursor.getColumnIndex("serverSequence")),
                cursor.getString(cursor.getColumnIndex("contentType")), encryptionVersion);
        message.setRowId(rowId);
        message.setMetadata(VersionedText.encodeForVersion(encryptionVersion, cursor.getString(cursor.getColumnIndex("metadata"))));
        return message;
    }

    /**
     * Keeps a welcome ahead of the dialog's first real message. The earliest row that is not a -4
     * or -5 welcome is found, and a welcome time later than it moves to one millisecond before it:
     * welcome 1000 with first message 900 gives 899, while 800 stays 800. For the active dialog,
     * rows under "TEMP_DIALOG" count too. Errors are logged and the input time returned.
     */
    private long getTimestampForWelcomeMessage(String dialogId, long timeStamp) {
        synchronized (dbLock) {
            ConfigRecord activeDialog = controller.dialogManager.getConfig();
            String query = "SELECT timeStamp FROM messages WHERE (" + (activeDialog != null && dialogId.equals(activeDialog.getDialogId())
                    ? "dialogId = ? OR dialogId = \"TEMP_DIALOG\""
                    : "dialogId = ?")
                    + ") AND serverSequence != -4 AND serverSequence != -5 ORDER BY timeStamp ASC LIMIT 1";
            try (Cursor cursor = getDatabase().rawQuery(query, dialogId)) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    long firstTimeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
                    if (timeStamp > firstTimeStamp) {
                        timeStamp = firstTimeStamp - 1L;
                    }
                }
            } catch (Exception e) {
                Logger.instance.debugWithException("AmsMessages", "getTimestampForWelcomeMessage", e);
            }
            return timeStamp;
        }
    }

    /**
     * Stored time of the message at that sequence in the dialog, or 0 when there is none.
     */
    private long getTimeStampBySequence(String dialogId, int sequence) {
        Cursor cursor = getDatabase().rawQuery("SELECT timeStamp FROM messages WHERE dialogId =? AND serverSequence =? ", dialogId, sequence);
        long timeStamp = 0L;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
                }
            } finally {
                cursor.close();
            }
        }
        return timeStamp;
    }

    /**
     * After an offline-sync batch is written, each consumer message whose event id is still
     * pending is taken out of the pending set, its "-mm" row is moved to one millisecond after it,
     * and the listener gets the message's time. The smaller set is saved back before the sequence
     * range is reported.
     */
    private void processOfflineMessages(boolean isFirstNotification, String dialogId, int fromSequence, int toSequence,
                                        List<CacheEntry> items) {
        Set<String> pendingEventIds = offlineSync.getPendingEventIds(controller.getBrandId());
        for (CacheEntry item : items) {
            ChatMessage message = item.getMessage();
            Logger.instance.debug("AmsMessages", "OfflineMessaging. Process offline message: " + message.getEventId());
            if (MessageType.isConsumer(message.getType())) {
                String eventId = message.getEventId();
                long timeStamp = message.getTimeStamp();
                if (pendingEventIds.contains(eventId)) {
                    pendingEventIds.remove(eventId);
                    reorderMaskedMessage(eventId, 1L + timeStamp);
                    getListener().onMessageTimestampUpdated(eventId, timeStamp);
                }
            }
        }
        offlineSync.savePendingEventIds(controller.getBrandId(), pendingEventIds);
        notifyMessagesUpdated(isFirstNotification, dialogId, fromSequence, toSequence);
    }

    /**
     * Loads a user from storage on first use and caches it by originator id, blocking on get(). A
     * null result is also put in the map, but since get() then returns null again, the next call
     * loads again.
     */
    private synchronized AgentInfo getCachedAgentInfo(String originatorId) {
        AgentInfo agentInfo = dialogsById.get(originatorId);
        if (agentInfo == null) {
            AgentInfo loaded = controller.storage.getUserAsync(originatorId).get();
            dialogsById.put(originatorId, loaded);
            return loaded;
        }
        return agentInfo;
    }

    /**
     * Newest stored time over all rows, welcome rows included; the caller closes the cursor.
     */
    private Cursor queryLastMessageTimeStamp() {
        return getDatabase().rawQuery("SELECT timeStamp FROM messages ORDER BY timeStamp DESC LIMIT 1");
    }

    /**
     * Example: [3, 5, 8] gives "3, 5, 8", written straight into the IN list of
     * getControllerSequences.
     */
    private String joinSequences(int[] sequences) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < sequences.length; index++) {
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(sequences[index]);
        }
        return builder.toString();
    }

    /**
     * True only when the conversations table has the conversation and its row says the survey was
     * not yet shown. A missing row or any error gives false, so no survey is shown.
     */
    private boolean isSurveyPending(String conversationId) {
        try (Cursor cursor = queryConversation(conversationId)) {
            if (cursor.moveToFirst()) {
                return !new Conversation(cursor).isSurveyShown();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the author role is CONTROLLER and either there is no metadata or the first
     * metadata entry is an object whose messageType is not YOU_ARE_CONNECTED_TO. An empty array or
     * a non-object first entry gives false.
     */
    private static boolean isControllerMessage(MessageEvent event) {
        boolean result = false;
        if (event != null && ParticipantTypes.Role.CONTROLLER.equals(event.originatorMetadata.role)) {
            JSONArray metadata = event.metadata;
            if (metadata == null || metadata.optJSONObject(0) != null
                    && !"YOU_ARE_CONNECTED_TO".equals(event.metadata.optJSONObject(0).optString("messageType"))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * With lp_pusher_clear_badge_count set the whole badge is cleared and nothing else happens.
     * Otherwise the unread count is fetched, and a read acknowledgement goes out for this dialog
     * only when the total and this dialog's mapped count are both above zero. Errors on either
     * step are only logged.
     */
    private void sendReadAckToPusherIfRequired(String conversationId, String dialogId, String brandId) {
        if (Config.getBoolean(R.bool.lp_pusher_clear_badge_count)) {
            clearPusherBadge(brandId);
            return;
        }
        try {
            new UnreadCountCommand(controller, brandId, null, null, new Callback2<Integer, Exception>() {
                @Override
                public void onError(Exception exception) {
                    Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_00000081,
                            "sendReadAckToPusherIfRequired: Failed to fetch Unread Count Mapping. ", exception);
                }

                @Override
                public void onSuccess(Integer unreadCount) {
                    // The per-dialog counts come from UnreadCountCommand's static mapping once the
                    // fetch succeeds; a null mapping, an empty dialog id or no entry for the
                    // dialog sends nothing.
                    if (unreadCount.intValue() > 0) {
                        Map<String, Integer> unreadCountMapping = UnreadCountCommand.getUnreadCountMapping();
                        if (unreadCountMapping != null && !TextUtils.isEmpty(dialogId)) {
                            Integer dialogUnreadCount = unreadCountMapping.get(dialogId);
                            if (dialogUnreadCount != null && dialogUnreadCount.intValue() > 0) {
                                new SendReadAcknowledgementCommand(MessageManager.this.controller, brandId, dialogId, conversationId,
                                        new Callback2<String, Exception>() {
                                    @Override
                                    public void onError(Exception exception) {
                                        Logger.instance.error("AmsMessages", ErrorCode.ERR_00000080,
                                                "sendReadAckToPusherIfRequired: Failed to Clear Pusher unread count for dialogId: "
                                                + dialogId);
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        Logger.instance.debug("AmsMessages",
                                                "sendReadAckToPusherIfRequired: Cleared Pusher unread count for dialogId: "
                                                + dialogId);
                                    }
                                }).execute();
                            }
                        }
                    }
                }
            }).fetch();
        } catch (Exception e) {
            Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_00000082,
                    "sendReadAckToPusherIfRequired: Failed to send read acknowledgement to pusher. ", e);
        }
    }

    /**
     * True when the dialog has a row at sequence -4 or -5, the two sequences welcome rows are
     * stored under. Any query error reads as false.
     */
    private boolean hasWelcomeMessage(String dialogId) {
        boolean result = false;
        try (Cursor cursor = getDatabase().rawQuery("SELECT EXISTS(SELECT * FROM messages WHERE dialogId = ?  AND (serverSequence = -4 OR serverSequence = -5))",
                dialogId)) {
            result = cursor.moveToFirst() && cursor.getInt(0) == 1;
        } catch (Exception e) {
            // treated as not found
        }
        return result;
    }

    /**
     * Adds the day cut-off on the dialog's end or start time according to the date type; other
     * types add nothing. dateLimit is appended as a literal number, not bound as an argument.
     */
    private void appendConversationDateFilter(HistoryDateType dateType, StringBuilder query, long dateLimit) {
        switch (dateType) {
            case endConversationDate: {
                query.append(" AND ").append("dialogs").append(".").append("end_timestamp").append(" >= ").append(dateLimit);
                break;
            }
            case startConversationDate: {
                query.append(" AND ").append("dialogs").append(".").append("start_timestamp").append(" >= ").append(dateLimit);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes one message and returns its row id, or -1 when nothing was inserted or changed. A
     * message without an event id gets a generated one and is upserted by (dialogId,
     * serverSequence), so repeated deliveries of that sequence hit one row. With an event id, an
     * existing row gets only the fields buildUpdateValues finds changed, and a missing one is
     * inserted.
     */
    private Long addMessage(ChatMessage message, boolean notify) {
        boolean empty = TextUtils.isEmpty(message.getEventId());
        long rowId;
        if (empty) {
            Logger logger = Logger.instance;
            logger.info("AmsMessages", "Received new message without event id, generating new one.. ");
            message.setEventId(IdGenerator.generate());
            ContentValues values = ValuesEncryptor.encryptValues(toContentValues(message));
            ContentValues valuesWithEventId = withEventId(values, message);
            rowId = getDatabase().insertOrUpdate(valuesWithEventId, values, "dialogId = ? AND serverSequence = ?",
                    new String[]{message.getDialogId(), String.valueOf(message.getServerSequence())});
            logger.debug("AmsMessages", "Insert or Update message: " + logger.mask(message) + " rowId = " + rowId);
        } else {
            // The screen's welcome (-5) still under the temporary welcome dialog also refreshes the
            // saved welcome metadata, with the quick replies the row carries as its metadata.
            if ("KEY_WELCOME_DIALOG_ID".equals(message.getDialogId()) && message.getServerSequence() == -5) {
                prepareWelcomeMessageMetadata(message, message.getMetadata());
            }
            // Looking up by event id makes a second delivery of the same event update the stored
            // row instead of adding another.
            try (Cursor cursor = getDatabase().query(null, "eventId = ?", new String[]{message.getEventId()}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // updateTimeStamp is false, so this path never moves a stored time; only
                    // status, sequence and, for -4 welcome rows, text can change.
                    ContentValues values = buildUpdateValues(message, cursor, false);
                    if (values.size() > 0) {
                        getDatabase().update(values, "eventId=?", new String[]{String.valueOf(message.getEventId())});
                        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                        Logger logger = Logger.instance;
                        logger.debug("AmsMessages",
                                "Adding message: This message was update with message: " + logger.mask(message) + " rowId = " + rowId);
                    } else {
                        Logger logger = Logger.instance;
                        logger.debug("AmsMessages",
                                "Adding message: Skip add\\update this message since its already exist" + logger.mask(message)
                                + " rowId = -1");
                        rowId = -1L;
                    }
                } else {
                    // Before a new message is inserted, a -4 welcome row still at the fixed
                    // timestamp in its where clause is moved to 2 ms before it: for a consumer
                    // message any such row, for an agent message only that dialog's "-wm" row.
                    // Other types move nothing.
                    if (MessageType.isConsumer(message.getType())) {
                        updateOfflineWelcomeTimestamp(message.getTimeStamp() - 2L, null);
                    } else if (MessageType.isAgent(message.getType())) {
                        updateOfflineWelcomeTimestamp(message.getTimeStamp() - 2L, message.getDialogId());
                    }
                    ContentValues values = ValuesEncryptor.encryptValues(toContentValuesWithEventId(message));
                    rowId = getDatabase().insert(values);
                    Logger logger = Logger.instance;
                    logger.debug("AmsMessages", "Adding message: " + logger.mask(message) + " rowId = " + rowId);
                }
            } catch (Exception e) {
                Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_00000088, "addMessage", e);
                rowId = -1L;
            }
        }
        // A row id other than -1 (new or updated row) goes to onMessageInserted. For -1 the stored
        // row is re-read and reported as changed; for a message that came without an event id, the
        // id is first found by dialog and sequence.
        if (notify) {
            if (rowId != -1L) {
                getListener().onMessageInserted(toMessageItem(rowId, message, -1L));
            } else {
                String eventId = message.getEventId();
                if (empty) {
                    Logger.instance.debug("AmsMessages", "Updating message that originally didn't have event id. ");
                    eventId = getEventIdBySequence(message.getDialogId(), message.getServerSequence());
                }
                if (!TextUtils.isEmpty(eventId)) {
                    notifyMessageChangedByEventId(eventId);
                }
            }
        }
        return rowId;
    }

    /**
     * Picks the failure text by type: plain and masked consumer text share one, plain and masked
     * links another, form answers a third; any other type shows nothing.
     */
    private void notifyFailedToSend(ChatMessage message) {
        int failedMessageResId;
        switch (message.getType()) {
            case CONSUMER:
            case CONSUMER_MASKED:
                failedMessageResId = R.string.lp_failed_to_send_message;
                break;
            case CONSUMER_URL:
            case CONSUMER_URL_MASKED:
                failedMessageResId = R.string.lp_failed_to_send_link;
                break;
            case CONSUMER_FORM:
                failedMessageResId = R.string.lp_failed_to_send_secure_form_answer;
                break;
            default:
                failedMessageResId = -1;
                break;
        }
        MessageListener currentListener = getListener();
        if (failedMessageResId != -1 && currentListener != null) {
            currentListener.onMessageSendFailed(failedMessageResId);
        }
    }

    /**
     * Runs on TaskRunner from setListener. Loads the first page for the query, masks it for the
     * controller's brand and hands a new list to the listener; a null load becomes an empty list,
     * so the listener always gets one.
     */
    private void loadInitialMessages(QueryType queryType, String id, int limit) {
        ArrayList<CacheEntry> items = loadMessages(queryType, id, limit, -1L, -1L);
        if (items == null) {
            items = new ArrayList<>();
        }
        List<CacheEntry> maskedItems = maskMessages(controller.getBrandId(), items);
        getListener().onInitialMessagesLoaded(new ArrayList<>(maskedItems));
    }

    /**
     * Sorts the batch by time, applies the accept-event status changes to consumer messages in
     * memory, then hands a masked list to the listener. addMultipleMessages calls this before
     * applyBatch, so the listener sees statuses the table does not yet hold.
     */
    private void notifyHistoryFetched(String brandId, List<CacheEntry> items, List<StatusUpdate> statusUpdates) {
        Collections.sort(items, CacheEntry::compareByTimeStamp);
        applyStatusUpdates(items, statusUpdates);
        getListener().onHistoryFetched(maskMessages(brandId, items));
    }

    /**
     * Deletes every row of the table (no where clause) and returns how many went.
     */
    private Integer clearAllMessages(String brandId) {
        int removed = getDatabase().delete(null, null);
        // What was cached of the cleared rows no longer holds.
        hasMainDialogs = false;
        lastMessageTimeStamp.set(Long.MAX_VALUE);
        Logger.instance.debug("AmsMessages", "clearAllMessages from messages table");
        getListener().onAllMessagesCleared(brandId);
        return removed;
    }

    /**
     * The where clause reads as (closed dialog of this target joined to the message) OR (message
     * under the temporary welcome dialog id), since AND binds tighter than OR; so temporary
     * welcome rows go whatever the target. Returns the number deleted.
     */
    private Integer clearMessagesOfClosedConversations(String targetId) {
        String[] whereArgs = {targetId, String.valueOf(ConversationState.CLOSE.ordinal()), "KEY_WELCOME_DIALOG_ID"};
        String whereClause = "_id in (select m._id from messages m, dialogs d where d.target_id=? and d.state=? and d.dialog_id=m.dialogId or m.dialogId=?)";
        int removed = getDatabase().delete(whereClause, whereArgs);
        Logger.instance.debug("AmsMessages",
                "clearMessagesOfClosedConversations: removed: " + removed
                + " where: " + whereClause + ", whereArgs: "
                + Arrays.toString(whereArgs));
        getListener().onClosedConversationsCleared(targetId);
        return removed;
    }

    /**
     * Runs from onInsertComplete once a file message row exists. The preview is saved for the
     * target, and only when that gives a path is a file row added for the message, blocking on
     * addFileAsync. The listener field is read directly, so with no listener set the file is
     * stored but nobody is told.
     */
    private void addFileMessage(long rowId, String eventId, String caller, FileContent content, String targetId) {
        Logger logger = Logger.instance;
        logger.debug("AmsMessages", caller + ": MessagingChatMessage was added. row id: " + rowId + ". Adding fileMessage to db.");
        String previewPath = FileStorage.savePreviewImage(AppContext.instance.getContext(), content.getPreview(), targetId);
        logger.debug("AmsMessages", caller + ": preview image saved to location: " + previewPath);
        if (previewPath != null) {
            FileMessage file = new FileMessage(previewPath, content.getFileType(), null, content.getSwiftPath(), rowId);
            long fileRowId = ServiceHolder.getInstance().getService().serviceState.addFileAsync(rowId, file).get();
            logger.debug("AmsMessages", caller + ": fileMessage was added to db. fileRowId = " + fileRowId);
            MessageListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onFileAdded(eventId, rowId, new FileMessage(file, fileRowId));
            }
        }
    }

    /**
     * Text of the -5 welcome under the temporary welcome dialog, decoded with VERSION_1 whatever
     * the row's encryptVer holds; null when no such row exists.
     */
    private String getWelcomeMessageText() {
        Cursor cursor = getDatabase()
                .rawQuery("SELECT text FROM messages WHERE serverSequence =? AND dialogId =?", -5, "KEY_WELCOME_DIALOG_ID");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return VersionedText.encodeForVersion(ProtocolVersion.VERSION_1, cursor.getString(cursor.getColumnIndex("text")));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Welcome row at the given sequence still under the temporary welcome dialog id; callers pass
     * -4 or -5. Null once it has been moved or removed.
     */
    private ChatMessage getWelcomeMessageBySequence(int sequence) {
        Cursor cursor = getDatabase()
                .query(null, "serverSequence =? AND dialogId =?", new String[]{String.valueOf(sequence), "KEY_WELCOME_DIALOG_ID"},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursorToMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Null when no row has the event id.
     */
    private ChatMessage getMessageByEventId(String eventId) {
        Cursor cursor = getDatabase().query(null, "eventId = ?", new String[]{eventId}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursorToMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reports the span from the dialog's earliest to latest message time as an update range, so
     * the screen reloads that window.
     */
    private void notifyDialogRange(String dialogId) {
        Cursor cursor = getDatabase()
                .query(new String[]{"MIN(timeStamp)", "MAX(timeStamp)"}, "dialogId = ?", new String[]{dialogId}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long from = cursor.getLong(0);
                    long to = cursor.getLong(1);
                    getListener().onUpdateMessages(from, to);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The survey handler is asked to show the survey only for a CLOSE dialog whose conversation
     * row says it has not been shown yet.
     */
    private void showSurveyIfNeeded(ConfigRecord dialog) {
        MessagingController service = ServiceHolder.getInstance().getService();
        SurveyHandler surveyHandler = new SurveyHandler(service);
        if (dialog != null && dialog.getState() == DialogState.CLOSE && isSurveyPending(dialog.getConversationId())) {
            surveyHandler.showIfNeeded(dialog.getBrandId(), dialog, dialog.getTargetId(), dialog.getAssignedAgentId(), true, null);
        }
    }

    /**
     * -1 when no row matches or the query fails.
     */
    private Long getRowIdByEventId(String eventId) {
        try (Cursor cursor = getDatabase().query(new String[]{"_id"}, "eventId = ?", new String[]{eventId}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_00000087, "Exception while getting a rowId by eventId", e);
        }
        return -1L;
    }

    /**
     * Only consumer messages in the update's dialog are touched. An update is skipped when the
     * message's status ordinal is already at or above it, or when its sequence is neither listed
     * nor at or below getMaxSequence. Example: a READ range update with max 10 raises a
     * lower-status message at sequence 8 and leaves sequence 12.
     */
    private static void applyStatusUpdates(List<CacheEntry> items, List<StatusUpdate> statusUpdates) {
        for (CacheEntry item : items) {
            ChatMessage message = item.getMessage();
            if (MessageType.isConsumer(message.getType())) {
                for (StatusUpdate update : statusUpdates) {
                    if (Objects.equals(message.getDialogId(), update.getDialogId())) {
                        int sequence = message.getServerSequence();
                        boolean skip = !update.getSequences().contains(message.getServerSequence()) && sequence > update.getMaxSequence()
                                || message.getStatus().ordinal() >= update.getStatus().ordinal();
                        if (!skip) {
                            message.setStatus(update.getStatus());
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the dialog has the row with event id "<dialogId>-rm"; errors are logged and read
     * as false.
     */
    private Boolean hasResolveMessage(String dialogId) {
        try (Cursor cursor = getDatabase()
                .rawQuery("SELECT dialogId FROM messages WHERE dialogId= ? AND eventId = ? LIMIT 1", dialogId, dialogId + "-rm")) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("dialogId")).equals(dialogId);
            }
        } catch (Exception e) {
            Logger.instance.warnWithException("AmsMessages", e.getMessage(), e);
        }
        return Boolean.FALSE;
    }

    private ArrayList<CacheEntry> loadMessagesTask(QueryType queryType, String id, int limit, long maxTimeStamp, long minTimeStamp) {
        return loadMessages(queryType, id, limit, maxTimeStamp, minTimeStamp);
    }

    /**
     * Marks pending and queued messages of closed dialogs as failed.
     */
    private void markPendingMessagesAsError(final String brandId) {
        // Finds PENDING or QUEUED messages of CLOSE dialogs for the brand, leaving out rows still
        // uploading. Each is reported to the listener as ERROR, then one update writes ERROR to
        // all of them with the same clause and arguments. An empty result returns early with
        // nothing written.
        String rowIdsInProgress = ServiceHolder.getInstance().getService().getInProgressUploadMessageRowIds();
        String[] whereArgs = buildPendingArgs(brandId, rowIdsInProgress, String.valueOf(DialogState.CLOSE.ordinal()));
        String whereClause = buildPendingWhereClause(rowIdsInProgress, MessageStatus.PENDING, MessageStatus.QUEUED);
        Cursor cursor = getDatabase().query(null, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 0) {
                    return;
                }
                if (cursor.moveToFirst()) {
                    do {
                        ChatMessage message = cursorToMessage(cursor);
                        message.setStatus(MessageStatus.ERROR);
                        notifyMessageChanged(cursor.getLong(cursor.getColumnIndex("_id")), message);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            MessageStatus status = MessageStatus.ERROR;
            values.put("status", status.ordinal());
            int updated = getDatabase().update(values, whereClause, whereArgs);
            Logger.instance.debug("AmsMessages",
                    String.format(Locale.ENGLISH, "Updated %d messages on DB with state %s", updated, status));
        }
    }

    /**
     * Deletes every COBROWSE-type row in all dialogs; the listener is not told.
     */
    private void removeCoBrowseMessagesFromDb() {
        Logger.instance.debug("AmsMessages", "removeCoBrowseMessage: Remove cobrowse messages from database");
        getDatabase().delete("type=?", new String[]{String.valueOf(MessageType.COBROWSE.ordinal())});
    }

    /**
     * Runs when the dialog manager's welcome check completes: a true result sets the flag so the
     * next setListener asks the listener to add the welcome message.
     */
    private void onWelcomeDialogChecked(Boolean found) {
        if (found) {
            Logger.instance.info("AmsMessages",
                    "removeLastOutboundMessage: Found welcome message dialog without welcome message. Add welcomeMessage listener.");
            needsWelcomeMessage = true;
        }
    }

    /**
     * Re-reads the row by event id and reports it as changed; nothing happens when no row matches.
     * The status, sequence and add paths all end here.
     */
    private void notifyMessageChangedByEventId(String eventId) {
        Cursor cursor = getDatabase().query(null, "eventId = ?", new String[]{eventId}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ChatMessage message = cursorToMessage(cursor);
                    int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    getListener().onMessageChanged(toMessageItem(rowId, message, -1L));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * True when any message belongs to a dialog of this type whose state is not the OPEN ordinal;
     * errors read as false.
     */
    private Boolean hasClosedDialogWithMessages(DialogType dialogType) {
        String query = "SELECT EXISTS(SELECT messages.timeStamp FROM messages INNER JOIN dialogs ON dialogs.dialog_id = messages.dialogId WHERE dialogs.state != "
                + ConversationState.OPEN.ordinal() + " AND dialogs.dialog_type = ?  ORDER BY timeStamp DESC LIMIT 1)";
        boolean result = false;
        try (Cursor cursor = getDatabase().rawQuery(query, dialogType.name())) {
            result = cursor.moveToFirst() && cursor.getInt(0) == 1;
        } catch (Exception e) {
            // treated as not found
        }
        return result;
    }

    /**
     * Deletes the -5 welcome under the temporary welcome dialog and clears the stored welcome
     * metadata when one was deleted. If the unordered query's first and last rows share one _id,
     * the table held a single row, so the welcome is flagged to be added again. With an empty
     * table the welcome dialog is checked instead.
     */
    private Void removeLastOutboundMessage() {
        try (Cursor cursor = getDatabase().query(null, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                int firstRowId = cursor.getInt(cursor.getColumnIndex("_id"));
                cursor.moveToLast();
                int lastRowId = cursor.getInt(cursor.getColumnIndex("_id"));
                Logger logger = Logger.instance;
                logger.debug("AmsMessages", "removeLastOutboundMessage: removing outbound message");
                int affectedRows = getDatabase()
                        .delete("serverSequence=? AND dialogId=?",
                        new String[]{String.valueOf(-5), "KEY_WELCOME_DIALOG_ID"});
                if (firstRowId == lastRowId && affectedRows > 0) {
                    logger.debug("AmsMessages", "removeLastOutboundMessage: Set welcomeMessage to be added");
                    needsWelcomeMessage = true;
                }
                if (affectedRows > 0) {
                    logger.debug("AmsMessages", "removeLastOutboundMessage: affectedRows > 0");
                    MessagingController messagingController = controller;
                    messagingController.setWelcomeMessageMetadata(null, messagingController.getBrandId());
                }
            } else {
                controller.dialogManager.checkWelcomeDialog().onResult(found -> onWelcomeDialogChecked(found)).start();
            }
        } catch (Exception e) {
            Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_00000154, "Exception while removing last outbound message", e);
        }
        return null;
    }

    private void notifyMessageChanged(long rowId, ChatMessage message) {
        getListener().onMessageChanged(toMessageItem(rowId, message, -1L));
    }

    /**
     * True when a row other than a -4 or -5 welcome exists at or after the time.
     * addWelcomeMessageToDb uses it to choose between replacing and adding the welcome, and the
     * batch loop to decide whether to move the temporary one. Errors read as false.
     */
    private boolean hasMessagesSince(long timeStamp) {
        boolean result = false;
        try (Cursor cursor = getDatabase().rawQuery("SELECT * FROM messages WHERE serverSequence != -5 AND serverSequence != -4 AND timeStamp >= ? LIMIT 1",
                timeStamp)) {
            result = cursor.moveToFirst() && cursor.getCount() > 0;
        } catch (Exception e) {
            // treated as not found
        }
        return result;
    }

    /**
     * Deletes the -4 welcome still under the event id "KEY_WELCOME_DIALOG_ID-wm"; true when a row
     * went, false when none did or the delete failed.
     */
    private Boolean removeTempWelcomeMessage() {
        String[] whereArgs = new String[2];
        whereArgs[0] = "KEY_WELCOME_DIALOG_ID-wm";
        whereArgs[1] = String.valueOf(-4);
        try {
            return getDatabase().delete("eventId = ? AND serverSequence = ?", whereArgs) > 0;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Re-reads a row and reports it changed; a missing row is only logged.
     */
    private void updateMessageByRowIdOnDbThread(long rowId) {
        ChatMessage message = getMessageByRowId(rowId);
        if (message != null) {
            getListener().onMessageChanged(toMessageItem(rowId, message, -1L));
        } else {
            Logger.instance.error("AmsMessages", ErrorCode.ERR_00000088, "updateMessageByRowIdOnDbThread - message does not exist");
        }
    }

    private boolean hasClosedMainDialogs() {
        // Only a positive result is cached, until all messages are cleared. A false result queries
        // again on each call until a matching closed dialog appears.
        if (!hasMainDialogs) {
            hasMainDialogs = hasClosedDialogWithMessages(DialogType.MAIN);
        }
        return hasMainDialogs;
    }

    /**
     * Goes over PENDING or QUEUED messages of OPEN dialogs for the brand, leaving out rows still
     * uploading. A message younger than the timeout is resent unless offline sync still holds its
     * event id; an older one, or every one when the timeout is zero or less, is collected and set
     * to ERROR in one call after the loop. Example: with 5 minutes, a message 3 minutes old is
     * resent and one 6 minutes old fails.
     */
    private void resendPendingMessages(String brandId, long timeoutMinutes) {
        String rowIdsInProgress = ServiceHolder.getInstance().getService().getInProgressUploadMessageRowIds();
        String[] whereArgs = buildPendingArgs(brandId, rowIdsInProgress, String.valueOf(DialogState.OPEN.ordinal()));
        String whereClause = buildPendingWhereClause(rowIdsInProgress, MessageStatus.PENDING, MessageStatus.QUEUED);
        Cursor cursor = getDatabase().query(null, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 0) {
                    return;
                }
                if (cursor.moveToFirst()) {
                    ArrayList<String> failedEventIds = new ArrayList<>();
                    Set<String> pendingEventIds = offlineSync.getPendingEventIds(brandId);
                    do {
                        ChatMessage message = cursorToMessage(cursor);
                        String dialogId = message.getDialogId();
                        if (timeoutMinutes > 0L && System.currentTimeMillis() < message.getTimeStamp() + TimeUnit.MINUTES.toMillis(timeoutMinutes)) {
                            // A message offline sync still holds is neither resent nor failed
                            // here; offline sync owns it.
                            if (!pendingEventIds.contains(message.getEventId())) {
                                Logger logger = Logger.instance;
                                logger.debug("AmsMessages", "Resend message: " + logger.mask(message));
                                long fileRowId = -1L;
                                // File messages are resent with their file row id; it stays -1
                                // when the type has no file or no file row is found.
                                if (MessageType.hasFile(message.getType())) {
                                    FileMessage file = controller.serviceState.getFileByMessageRowId(message.getRowId());
                                    if (file != null) {
                                        fileRowId = file.getFileRowId();
                                    }
                                }
                                controller.resendMessage(message.getEventId(), dialogId, fileRowId, message.getType(), false);
                            }
                        } else {
                            Logger logger = Logger.instance;
                            logger.debug("AmsMessages",
                                    "Resend timeout - Set message to FAILED state,  resendMessageTimeout:" + timeoutMinutes
                                    + ", message: " + logger.mask(message));
                            failedEventIds.add(message.getEventId());
                        }
                    } while (cursor.moveToNext());
                    if (!failedEventIds.isEmpty()) {
                        updateMessagesState(failedEventIds, MessageStatus.ERROR);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same caching rule as hasClosedMainDialogs, kept in a separate flag for POST_SURVEY dialogs.
     */
    private boolean hasClosedPostSurveyDialogs() {
        if (!hasPostSurveyDialogs) {
            hasPostSurveyDialogs = hasClosedDialogWithMessages(DialogType.POST_SURVEY);
        }
        return hasPostSurveyDialogs;
    }

    /**
     * Sends read acknowledgements for received messages: rows with status RECEIVED, a sequence of
     * at least 0 (welcome rows are negative) and an originator other than the given one. Dialogs
     * in a state above LOCKED by ordinal are queried first, by target id when given, else by
     * brand.
     */
    private void sendReadAck(String targetId, String originatorId, String brandId) {
        Cursor cursor;
        if (!TextUtils.isEmpty(targetId)) {
            Logger.instance.debug("AmsMessages", "Get all unread messages for target " + targetId);
            String query = String.format("select m.%s, c.%s, c.%s from %s m, %s c where c.%s>? and c.%s=? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                    "serverSequence", "dialog_id", "conversation_id", "messages", "dialogs", "state", "target_id",
                    "status", "dialogId", "dialog_id", "serverSequence", "originatorId");
            cursor = getDatabase().rawQuery(query, DialogState.LOCKED.ordinal(), targetId, MessageStatus.RECEIVED.ordinal(), originatorId);
        } else if (!TextUtils.isEmpty(brandId)) {
            Logger.instance.debug("AmsMessages", "Get all unread messages for brand " + brandId);
            String query = String.format("select m.%s, c.%s, c.%s  from %s m, %s c where c.%s=? and c.%s>? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                    "serverSequence", "dialog_id", "conversation_id", "messages", "dialogs", "brand_id", "state",
                    "status", "dialogId", "dialog_id", "serverSequence", "originatorId");
            cursor = getDatabase().rawQuery(query, brandId, DialogState.LOCKED.ordinal(), MessageStatus.RECEIVED.ordinal(), originatorId);
        } else {
            cursor = null;
        }
        // Only when the first query gave a cursor with no rows are CLOSE dialogs queried instead;
        // with neither id given the cursor stays null and nothing is sent.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            String queryArg = null;
            String query = null;
            if (!TextUtils.isEmpty(targetId)) {
                query = String.format("select m.%s, c.%s, c.%s  from %s m, %s c where c.%s=? and c.%s=? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                        "serverSequence", "dialog_id", "conversation_id", "messages", "dialogs", "target_id", "state",
                        "status", "dialogId", "dialog_id", "serverSequence", "originatorId");
                queryArg = targetId;
            } else if (!TextUtils.isEmpty(brandId)) {
                query = String.format("select m.%s, c.%s, c.%s  from %s m, %s c where c.%s=? and c.%s=? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                        "serverSequence", "dialog_id", "conversation_id", "messages", "dialogs", "brand_id", "state",
                        "status", "dialogId", "dialog_id", "serverSequence", "originatorId");
                queryArg = brandId;
            }
            cursor = getDatabase().rawQuery(query, queryArg, DialogState.CLOSE.ordinal(), MessageStatus.RECEIVED.ordinal(), originatorId);
        }
        // Rows are grouped per dialog. Example: (d1, 5), (d1, 6) and (d2, 3) give {d1: [5, 6], d2:
        // [3]} and two requests, each to the brand's connection url and addressed to the target id
        // when given, else to the brand.
        Map<String, List<Integer>> sequencesByDialogId = new HashMap<>();
        Map<String, String> conversationIdByDialogId = new HashMap<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String dialogId = cursor.getString(cursor.getColumnIndex("dialog_id"));
                        conversationIdByDialogId.put(dialogId, cursor.getString(cursor.getColumnIndex("conversation_id")));
                        List<Integer> sequences = sequencesByDialogId.get(dialogId);
                        if (sequences == null) {
                            sequences = new ArrayList<>();
                            sequencesByDialogId.put(dialogId, sequences);
                        }
                        sequences.add(cursor.getInt(cursor.getColumnIndex("serverSequence")));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            for (String dialogId : sequencesByDialogId.keySet()) {
                Logger.instance.debug("AmsMessages",
                        "Send a read ack to the server for dialog id " + dialogId + " on the following sequences: "
                        + sequencesByDialogId.get(dialogId));
                String conversationId = conversationIdByDialogId.get(dialogId);
                new ReadAckRequest(controller.accountResolver.getConnectionUrl(brandId), !TextUtils.isEmpty(targetId) ? targetId : brandId,
                        dialogId, conversationId, sequencesByDialogId.get(dialogId)).execute();
            }
        }
    }

    /**
     * Wraps a message for the listener with the sender's cached nickname and avatar, empty strings
     * when unknown, and its file. The file is looked up by file row id when one is given,
     * otherwise by the message row id. A positive rowId is also written into the message.
     */
    @NonNull
    private CacheEntry toMessageItem(long rowId, @NonNull ChatMessage message, long fileRowId) {
        if (rowId > 0L) {
            message.setRowId(rowId);
        }
        AgentInfo agentInfo = getCachedAgentInfo(message.getOriginatorId());
        String nickname = agentInfo == null ? "" : agentInfo.getNickname();
        String avatarUrl = agentInfo != null ? agentInfo.getAvatarUrl() : "";
        FileMessage file = fileRowId != -1L ? controller.serviceState.getFileById(fileRowId) : controller.serviceState.getFileByMessageRowId(rowId);
        CacheEntry entry = new CacheEntry(message, nickname, file);
        entry.setAvatarUrl(avatarUrl);
        return entry;
    }

    /**
     * True when a sequence -7 row exists in the dialog at exactly that time.
     */
    private Boolean hasSystemMessage(long timeStamp, String dialogId) {
        Cursor cursor = getDatabase().rawQuery("SELECT * FROM messages WHERE serverSequence=? AND timeStamp=? AND dialogId=?", -7, timeStamp, dialogId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return Boolean.TRUE;
                }
            } finally {
                cursor.close();
            }
        }
        return Boolean.FALSE;
    }

    /**
     * One update that sets the status on every row of the dialog with sequence in (-1,
     * maxSequence] whose status ordinal is lower or which is OFFLINE. Example: READ with max 12
     * covers sequences 0 to 12; negative-sequence welcome rows are left out.
     */
    private UpdateCommand buildReadStatusUpdate(String dialogId, MessageStatus status, int maxSequence) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        String[] whereArgs = {String.valueOf(dialogId), String.valueOf(status.ordinal()), String.valueOf(maxSequence), String.valueOf(-1)};
        int offlineOrdinal = MessageStatus.OFFLINE.ordinal();
        return new UpdateCommand(values,
                "dialogId =? AND (status < ?  OR status == " + offlineOrdinal
                + ") AND serverSequence <=? AND serverSequence >? ", whereArgs);
    }

    /**
     * Writes the status to every row of the dialog with no transition check, then reports the
     * dialog's time range so the screen reloads it.
     */
    private void updateAllMessagesState(MessageStatus status, String dialogId) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        int updated = getDatabase().update(values, "dialogId = ? ", new String[]{dialogId});
        Logger.instance.debug("AmsMessages",
                String.format(Locale.ENGLISH, "Updated %d messages on DB with state %s", updated, status));
        notifyDialogRange(dialogId);
    }

    /**
     * Fills the caller's values, where clause and argument array for one chunk; whereArgs needs
     * count + 2 slots. Example: d, READ, [4, 5] give "dialogId =? AND status <?  AND
     * serverSequence in (?,?)" with [d, READ ordinal, "4", "5"]. Only the first count entries are
     * read, so a larger chunk array is fine. The returned update lists just the chunk's sequences
     * found in newSequences.
     */
    private StatusUpdate buildSequenceStatusUpdate(String dialogId, int[] sequences, MessageStatus status, int count,
                                                   ContentValues values, StringBuilder whereClause, String[] whereArgs,
                                                   List<Integer> newSequences) {
        values.put("status", status.ordinal());
        whereArgs[0] = String.valueOf(dialogId);
        whereArgs[1] = String.valueOf(status.ordinal());
        whereClause.append("dialogId");
        whereClause.append(" =? AND ");
        whereClause.append("status");
        whereClause.append(" <?  AND ");
        whereClause.append("serverSequence");
        whereClause.append(" in (");
        TreeSet<Integer> matchedSequences = new TreeSet<>();
        for (int index = 0; index < count; index++) {
            whereArgs[index + 2] = String.valueOf(sequences[index]);
            whereClause.append("?");
            if (newSequences.contains(sequences[index])) {
                matchedSequences.add(sequences[index]);
            }
            if (index != count - 1) {
                whereClause.append(",");
            }
        }
        whereClause.append(")");
        return new StatusUpdate(dialogId, matchedSequences, status, -1);
    }

    private void dispatchHistoryAvailability(boolean available) {
        if (available) {
            getListener().onHistoryAvailable();
        } else {
            getListener().onHistoryUnavailable();
        }
    }

    /**
     * Turns a sequence range into a time range: each end's time is read, 0 when no row has it, and
     * the two are swapped when out of order. The first notification of a query goes to
     * onQueryMessagesResult, later ones to onUpdateMessages.
     */
    private void notifyMessagesUpdated(boolean isFirstNotification, String dialogId, int fromSequence, int toSequence) {
        long from = getTimeStampBySequence(dialogId, fromSequence);
        long to = getTimeStampBySequence(dialogId, toSequence);
        if (from > to) {
            long swap = to;
            to = from;
            from = swap;
        }
        if (isFirstNotification) {
            Logger.instance.debug("AmsMessages", "updateMessages first notification event. onQueryMessagesResult ");
            getListener().onQueryMessagesResult(from, to);
        } else {
            Logger.instance.debug("AmsMessages", "updateMessages NOT first notification event. onUpdateMessages ");
            getListener().onUpdateMessages(from, to);
        }
    }

    /**
     * The flag is cleared before the call, so one flagged welcome is asked for once.
     */
    private void addWelcomeMessageIfNeeded() {
        if (needsWelcomeMessage) {
            needsWelcomeMessage = false;
            getListener().onAddWelcomeMessage();
        }
    }

    /**
     * Reports a file message as changed; when its row id finds nothing, the message is found
     * through the file row instead.
     */
    private Void updateFileMessageByRowId(long rowId, long fileRowId) {
        ChatMessage message = getMessageByRowId(rowId);
        CacheEntry item = toMessageItem(rowId, message == null ? getMessageByFileId(fileRowId) : message, fileRowId);
        getListener().onMessageChanged(item);
        return null;
    }

    /**
     * Select shared by dialog and conversation loads, joining dialogs and users; each row carries
     * the message's own and its user's encryptVer under separate aliases, plus the plain
     * messages.encryptVer.
     */
    @NonNull
    private StringBuilder buildBaseSelect() {
        return new StringBuilder().append("select ").append("messages")
                .append("._id, serverSequence,text,contentType,dialogId,type,status,").append("messages")
                .append(".eventId,").append("messages.encryptVer AS message_encryptVer,")
                .append("users.encryptVer AS user_encryptVer,").append("nickname,").append("messages")
                .append(".originatorId,timeStamp,messages.encryptVer,")
                .append("description,firstName,lastName,phoneNumber,userType,email,profileImage,coverImage from ")
                .append("messages").append(" left join ").append("dialogs").append(" on ").append("messages.dialogId")
                .append("=").append("dialogs.dialog_id")
                .append(" left join ").append("users").append(" on ").append("messages.originatorId")
                .append("=").append("users.originatorId");
    }

    /**
     * Overwrites the -5 welcome under the temporary welcome dialog with this message's values;
     * when a row changed, the stored welcome metadata is rebuilt from the message.
     */
    private Void updateLastOutboundMessage(ChatMessage message) {
        try {
            String[] whereArgs = {String.valueOf(-5), "KEY_WELCOME_DIALOG_ID"};
            ContentValues values = ValuesEncryptor.encryptValues(toContentValues(message));
            if (getDatabase().update(values, "serverSequence =? AND dialogId =?", whereArgs) > 0) {
                prepareWelcomeMessageMetadata(message, null);
            }
        } catch (Exception e) {
            Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_00000153, "Exception updating last outbound message", e);
        }
        return null;
    }

    /**
     * toContentValues plus the event id, for writes that must set it.
     */
    private ContentValues toContentValuesWithEventId(ChatMessage message) {
        ContentValues values = toContentValues(message);
        values.put("eventId", message.getEventId());
        return values;
    }

    /**
     * Moves one row to another dialog, then re-reads and reports it.
     */
    private Void updateMessageDialogId(String dialogId, long rowId) {
        ContentValues values = new ContentValues();
        values.put("dialogId", dialogId);
        int updated = getDatabase().update(values, "_id=? ", new String[]{String.valueOf(rowId)});
        Logger.instance.debug("AmsMessages", "updateMessageDialogServerIdAndTime , rowId to update = " + rowId + ", updated = " + updated);
        updateMessageByRowIdOnDbThread(rowId);
        return null;
    }

    /**
     * Maps a message to table columns except _id and eventId. encryptVer is the current
     * EncryptionConfig version, not the message's own. Text goes in as the message holds it;
     * callers pass the values through ValuesEncryptor or encryptCommands before writing.
     */
    private ContentValues toContentValues(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("serverSequence", message.getServerSequence());
        values.put("dialogId", message.getDialogId());
        values.put("encryptVer", EncryptionConfig.INSTANCE.getVersion().ordinal());
        values.put("text", message.getText());
        values.put("contentType", message.getContentType());
        values.put("type", message.getType().ordinal());
        values.put("status", message.getStatus().ordinal());
        values.put("timeStamp", message.getTimeStamp());
        values.put("originatorId", message.getOriginatorId());
        values.put("metadata", message.getMetadata());
        return values;
    }

    private void onMessageFileChanged(long rowId) {
        updateMessageByRowIdOnDbThread(rowId);
    }

    /**
     * Sets the time of the row whose event id is the given id plus "-mm"; processOfflineMessages
     * passes one millisecond after the consumer message so that row sorts right after it.
     */
    private void reorderMaskedMessage(String eventId, long timeStamp) {
        Logger logger = Logger.instance;
        logger.debug("AmsMessages", "Reorder masked message for offline message: " + eventId);
        ContentValues values = new ContentValues();
        values.put("timeStamp", timeStamp);
        String[] whereArgs = {eventId + "-mm"};
        logger.debug("AmsMessages",
                "Reordering of masked message finished. Rows count: " + getDatabase().update(values, "eventId = ?", whereArgs) + ", args: "
                + Arrays.toString(whereArgs));
    }

    /**
     * Compares an incoming message with the stored row and returns only the columns to change; an
     * empty result means nothing to write. Time moves forward only and only when updateTimeStamp
     * is set; status changes only when isValidTransition allows; sequence whenever it differs;
     * text only for -4 welcome rows.
     */
    @NonNull
    private ContentValues buildUpdateValues(ChatMessage message, Cursor cursor, boolean updateTimeStamp) {
        cursor.moveToFirst();
        ChatMessage storedMessage = cursorToMessage(cursor);
        ContentValues values = new ContentValues();
        if (storedMessage.getTimeStamp() < message.getTimeStamp() && updateTimeStamp) {
            values.put("timeStamp", message.getTimeStamp());
            String log = "Start updating message timestamp. Event id: " + message.getEventId()
                    + "\nUpdate message timestamp, old val: " + storedMessage.getTimeStamp() + " , new val: " + message.getTimeStamp();
            Logger.instance.debug("AmsMessages", log);
        } else {
            Logger.instance.debug("AmsMessages", "Skip update message timestamp, old val: " + storedMessage.getTimeStamp() + " , new val: " + message.getTimeStamp());
        }
        if (message.getStatus().ordinal() != storedMessage.getStatus().ordinal() && MessageStatus.isValidTransition(storedMessage.getStatus(), message.getStatus())) {
            values.put("status", message.getStatus().ordinal());
        } else {
            Logger.instance.debug("AmsMessages", "Skip update message state, old val: " + message.getStatus() + " , new val: " + storedMessage.getStatus());
        }
        if (message.getServerSequence() != storedMessage.getServerSequence()) {
            values.put("serverSequence", message.getServerSequence());
        } else {
            Logger.instance.debug("AmsMessages",
                    "Skip update message server sequence, old val: " + message.getServerSequence() + " , new val: " + storedMessage.getServerSequence());
        }
        if (message.getServerSequence() == -4 && !message.getText().equals(storedMessage.getText())) {
            values.put("text", message.getText());
        }
        return values;
    }

    /**
     * Writes the status by row id with no transition check, then re-reads and reports the row.
     */
    private void updateMessageStateByRowId(MessageStatus status, long rowId) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        int updated = getDatabase().update(values, "_id=? ", new String[]{String.valueOf(rowId)});
        Logger.instance.debug("AmsMessages", "updateMessageState , rowId to update = " + rowId + ", updated = " + updated);
        updateMessageByRowIdOnDbThread(rowId);
    }

    /**
     * Finds -4 welcome rows still at the fixed timestamp in the where clause, only the
     * "<dialogId>-wm" one when a dialog is given, and moves them to the new time. All matches are
     * updated, but only the first row's event id is reported. Any error is only logged.
     */
    private void updateOfflineWelcomeTimestamp(long timeStamp, String dialogId) {
        List<String> whereArgsList = new ArrayList<>();
        whereArgsList.add(String.valueOf(9223372036854775805L));
        whereArgsList.add(String.valueOf(-4));
        String whereClause = "timeStamp = ? AND serverSequence = ?";
        if (dialogId != null) {
            whereClause = new StringBuilder().append("timeStamp = ? AND serverSequence = ?").append(" AND eventId = ?")
                    .toString();
            whereArgsList.add(dialogId + "-wm");
        }
        String[] columns = {"eventId"};
        String[] whereArgs = whereArgsList.toArray(new String[0]);
        try (Cursor cursor = getDatabase().query(columns, whereClause, whereArgs, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() >= 1) {
                ContentValues values = new ContentValues();
                values.put("timeStamp", timeStamp);
                String eventId = cursor.getString(cursor.getColumnIndex("eventId"));
                if (getDatabase().update(values, whereClause, whereArgs) > 0) {
                    getListener().onMessageTimestampUpdated(eventId, timeStamp);
                }
            }
        } catch (Throwable e) {
            Logger.instance.debugWithException("AmsMessages", "Failed to update offline message", e);
        }
    }

    private Cursor queryConversation(String conversationId) {
        return getDatabase().rawQuery("SELECT * FROM conversations WHERE conversation_id =? LIMIT 1", conversationId);
    }

    /**
     * Writes the status by event id with no transition check, then re-reads and reports the row.
     */
    private void updateMessageStateByEventId(MessageStatus status, String eventId) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        int updated = getDatabase().update(values, "eventId=?", new String[]{eventId});
        Logger.instance.debug("AmsMessages",
                String.format(Locale.ENGLISH, "Updated %d messages on DB with state %s, eventId: %s",
                updated, status, eventId));
        notifyMessageChangedByEventId(eventId);
    }

    /**
     * Returns which of the given sequences are stored in the dialog as CONTROLLER_SYSTEM messages.
     * Example: [3, 4, 5] with only 4 stored as a controller message gives [4]. No match or an
     * error gives an empty list.
     */
    private synchronized List<Integer> getControllerSequences(String dialogId, int[] sequences) {
        String query = "SELECT serverSequence FROM messages WHERE dialogId = ? AND type = "
                + MessageType.CONTROLLER_SYSTEM.ordinal() + " AND serverSequence IN (" + joinSequences(sequences) + ")";
        try (Cursor cursor = getDatabase().rawQuery(query, dialogId)) {
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                List<Integer> result = new ArrayList<>();
                do {
                    result.add(cursor.getInt(0));
                } while (cursor.moveToNext());
                return result;
            }
            return Collections.emptyList();
        } catch (Exception e) {
            Logger.instance.warnWithException("AmsMessages", "getDBMessagesFromController produces error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Moves every row from the old dialog id to the new one under dbLock, then reports the new
     * dialog's time range.
     */
    private Void updateMessagesDialogId(String newDialogId, String oldDialogId) {
        ContentValues values = new ContentValues();
        values.put("dialogId", newDialogId);
        synchronized (dbLock) {
            int updatedRows = getDatabase().update(values, "dialogId =? ", new String[]{oldDialogId});
            notifyDialogRange(newDialogId);
            Logger.instance.debug("AmsMessages", "updateMessagesConversationServerID , updatedRows = " + updatedRows);
            return null;
        }
    }

    /**
     * Event id of the row at that sequence in the dialog, or null.
     */
    private String getEventIdBySequence(String dialogId, int sequence) {
        Cursor cursor = getDatabase().rawQuery("SELECT eventId FROM messages WHERE dialogId =? AND serverSequence =? ", dialogId, sequence);
        String eventId = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    eventId = cursor.getString(cursor.getColumnIndex("eventId"));
                }
            } finally {
                cursor.close();
            }
        }
        return eventId;
    }

    /**
     * Sets the status on all listed event ids in one update, e.g. three ids give "eventId IN
     * (?,?,?)", with no transition check, then re-reads and reports each. A null or empty list
     * writes nothing.
     */
    private void updateMessagesStateOnDb(ArrayList<String> eventIds, MessageStatus status) {
        if (eventIds != null && !eventIds.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("status", status.ordinal());
            StringBuilder inClause = new StringBuilder(" IN (?");
            for (int index = 1; index < eventIds.size(); index++) {
                inClause.append(",?");
            }
            inClause.append(")");
            String[] whereArgs = eventIds.toArray(new String[eventIds.size()]);
            int updated = getDatabase().update(values, "eventId" + inClause.toString(), whereArgs);
            Logger.instance.debug("AmsMessages", String.format(Locale.ENGLISH, "Updated %d messages on DB with state %s, eventId: %s",
                    updated, status, eventIds));
            for (String eventId : whereArgs) {
                notifyMessageChangedByEventId(eventId);
            }
        } else {
            Logger.instance.debug("AmsMessages",
                    "updateMessagesState - Skip updated messages , eventID is empty. messageState = " + status);
        }
    }

    /**
     * Looks up the welcome at that sequence under the temporary welcome dialog and, when the
     * lookup finishes, moves it to the dialog with updateTempDialogId.
     */
    private void updateWelcomeDialogId(String dialogId, int sequence, long timeStamp) {
        getWelcomeMessageBySequenceAsync(sequence).onResult(message -> updateTempDialogId(dialogId, timeStamp, sequence, message)).start();
    }

    /**
     * Rewrites the text of already stored messages, matched by dialog and sequence, storing it
     * through decodeForVersion with the current version and recording that version in encryptVer.
     * Accept-status events, events with no event and empty text messages are skipped; no missing
     * row is created.
     */
    private void updateMultipleMessages(ArrayList<MessageEvent> events, String dialogId) {
        for (MessageEvent event : events) {
            ChatEvent chatEvent = event.event;
            if (chatEvent != null && chatEvent.type != ChatEvent.Type.AcceptStatusEvent) {
                ChatMessageContent content = chatEvent.content;
                if (content != null && (content.getKind() != ChatMessageContent.Kind.TEXT || !TextUtils.isEmpty(content.getText()))) {
                    String sequence = String.valueOf(event.sequence);
                    ContentValues values = new ContentValues();
                    ProtocolVersion encryptionVersion = EncryptionConfig.INSTANCE.getVersion();
                    values.put("encryptVer", encryptionVersion.ordinal());
                    values.put("text", VersionedText.decodeForVersion(encryptionVersion, content.getText()));
                    Logger.instance.debug("AmsMessages", "updateMultipleMessages: Updating message with sequence: " + sequence);
                    getDatabase().update(values, "dialogId = ? AND serverSequence = ?", new String[]{dialogId, sequence});
                    continue;
                }
                Logger.instance.error("AmsMessages", ErrorCode.ERR_0000007C,
                        "updateMultipleMessages: Text message received in query messages is empty :| shouldn't happen! dialogId = "
                        + dialogId + " , sequence = " + event.sequence);
                continue;
            }
            Logger.instance.info("AmsMessages",
                    "updateMultipleMessages: Ignore messages with empty or are of type AcceptStatusEvent");
        }
    }

    /**
     * Builds an update that moves the dialog's "<dialogId>-wm" row to the given time, pulled back
     * before the first real message. That lookup runs when the command is built, not when the
     * batch is applied.
     */
    private UpdateCommand buildWelcomeTimestampUpdate(String dialogId, long timeStamp) {
        String[] whereArgs = {dialogId + "-wm", dialogId};
        ContentValues values = new ContentValues();
        values.put("timeStamp", getTimestampForWelcomeMessage(dialogId, timeStamp));
        return new UpdateCommand(values, "eventId =? AND dialogId =? ", whereArgs);
    }

    /**
     * Hands the rewrite to TaskRunner and returns at once, so the returned result completes before
     * the rows are written. A null list does nothing.
     */
    private Void updateMultipleMessagesTask(ArrayList<MessageEvent> events, String dialogId) {
        if (events != null) {
            Logger.instance.debug("AmsMessages", "updateMultipleMessages: Start updating messages for dialogId = " + dialogId);
            TaskRunner.execute(() -> updateMultipleMessages(events, dialogId));
        }
        return null;
    }

    /**
     * Copies the values and adds the event id, leaving the given values without it.
     */
    private ContentValues withEventId(ContentValues values, ChatMessage message) {
        ContentValues valuesWithEventId = new ContentValues(values);
        valuesWithEventId.put("eventId", message.getEventId());
        return valuesWithEventId;
    }

    /**
     * Stores the server sequence for the event, then sets SENT only when the status is PENDING,
     * ERROR or OFFLINE, so a message already RECEIVED or READ is not moved back. The row is then
     * re-read and reported.
     */
    private void updateServerSequence(long sequence, String eventId) {
        ContentValues values = new ContentValues();
        values.put("serverSequence", sequence);
        String[] whereArgs = {String.valueOf(eventId)};
        int updated = getDatabase().update(values, "eventId=?", whereArgs);
        Logger logger = Logger.instance;
        logger.debug("AmsMessages", "Update msg server seq query. Rows affected=" + updated + " Seq=" + sequence);
        ContentValues statusValues = new ContentValues();
        statusValues.put("status", MessageStatus.SENT.ordinal());
        String[] statusWhereArgs = {String.valueOf(eventId), String.valueOf(MessageStatus.PENDING.ordinal()),
                String.valueOf(MessageStatus.ERROR.ordinal()), String.valueOf(MessageStatus.OFFLINE.ordinal())};
        logger.debug("AmsMessages",
                "Update msg status to SENT. Rows affected="
                + getDatabase().update(statusValues, "eventId=? AND (status=? OR status=? OR status=?)", statusWhereArgs));
        notifyMessageChangedByEventId(eventId);
    }

    /**
     * Picks the query by type and builds one CacheEntry per row, masking maskable texts when the
     * brand's masking and the client-only masking config are both on. Null comes back when the
     * query gives no cursor, such as CLOSE history with a day count of 0. The time bounds apply
     * only to TargetId loads.
     */
    public ArrayList<CacheEntry> loadMessages(QueryType queryType, String id, int limit, long maxTimeStamp, long minTimeStamp) {
        Logger.instance.debug("AmsMessages", "Loading " + limit + " messages by " + queryType);
        ArrayList<CacheEntry> items = null;
        Cursor cursor;
        switch (queryType) {
            case TargetId:
                cursor = queryByTargetId(id, limit, maxTimeStamp, minTimeStamp);
                break;
            case ConversationId:
                cursor = queryByConversationId(id, limit);
                break;
            case DialogId:
                cursor = queryByDialogId(id, limit);
                break;
            default:
                cursor = null;
                break;
        }
        String brandId = controller.getBrandId();
        boolean maskingEnabled = ServiceHolder.getInstance().getService().accountResolver.isMaskingEnabled(brandId);
        if (cursor != null) {
            try {
                items = new ArrayList<>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        CacheEntry item = new CacheEntry(cursor);
                        if (maskingEnabled && Config.getBoolean(R.bool.enable_client_only_masking)) {
                            items.add(maskMessage(brandId, item));
                        } else {
                            items.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Blocks on the storage lookup and neither reads nor fills the agent cache.
     */
    @Override
    public AgentInfo getAgentInfo(String originatorId) {
        return controller.storage.getUserAsync(originatorId).get();
    }

    public OfflineMessaging getOfflineSync() {
        return offlineSync;
    }

    /**
     * Deferred form of loadMessages with the same arguments and results.
     */
    @Override
    public DeferredResult<ArrayList<CacheEntry>> loadMessagesAsync(QueryType queryType, String id, int limit, long maxTimeStamp, long minTimeStamp) {
        return new DeferredResult<>(() -> loadMessagesTask(queryType, id, limit, maxTimeStamp, minTimeStamp));
    }

    /** Keeps a fetched agent for the rows that show it. */
    public synchronized void addAgent(AgentInfo agent) {
        // Cached under the agent id; toMessageItem and addOrUpdateMessage read the cache by a
        // message's originator id.
        dialogsById.put(agent.getAgentId(), agent);
    }

    /** Tells the screen of the agent now assigned to the dialog. */
    public void updateAgentUi(String dialogId) {
        // Blocks on loadConfig. Nothing is sent when the dialog is unknown or has no assigned
        // agent; the agent comes from the cache, loaded from storage when missing.
        ConfigRecord dialog = controller.dialogManager.loadConfig(dialogId);
        if (dialog != null && dialog.getAssignedAgentId() != null) {
            notifyAgentDetailsChanged(getCachedAgentInfo(dialog.getAssignedAgentId()));
        }
    }

    public void notifyAgentDetailsChanged(AgentInfo agentInfo) {
        getListener().onAgentDetailsChanged(agentInfo);
    }

    @Override
    public boolean hasListener() {
        // False while calls are going to the default listener.
        return listener != null;
    }

    /**
     * Builds and saves the welcome metadata {type, event} for the controller's brand. A
     * structured-content message becomes a RichContentEvent holding its parsed text, others a
     * plain-text ContentEvent. Quick replies come from the given JSON when not blank; otherwise,
     * for a message not at sequence -5, from the brand's stored quick replies when visible. JSON
     * errors are logged and nothing is saved.
     */
    public void prepareWelcomeMessageMetadata(ChatMessage message, String quickRepliesJson) {
        Logger logger = Logger.instance;
        logger.debug("AmsMessages", "prepareWelcomeMessageMetadata");
        try {
            JSONObject metadata = new JSONObject();
            // The row is the welcome message the screen stored (-5 under the temporary welcome
            // dialog), so it is named "WelcomeMessage". Structured content must hold valid JSON,
            // or nothing is saved.
            metadata.put("type", "WelcomeMessage");
            JSONObject event = new JSONObject();
            if (message.getType() == MessageType.AGENT_STRUCTURED_CONTENT) {
                event.put("type", "RichContentEvent");
                event.put("content", new JSONObject(message.getText()));
            } else {
                event.put("type", "ContentEvent");
                event.put("contentType", "text/plain");
                event.put("message", message.getText());
            }
            String brandId = controller.getBrandId();
            JSONObject quickRepliesObject = null;
            if (quickRepliesJson != null && !StringsKt.isBlank(quickRepliesJson)) {
                quickRepliesObject = new JSONObject(quickRepliesJson);
            } else if (message.getServerSequence() != -5 && !TextUtils.isEmpty(brandId)) {
                PushRegistry storedQuickReplies = controller.formManager.getQuickReplies(brandId);
                if (storedQuickReplies != null && storedQuickReplies.isVisible()) {
                    quickRepliesObject = new JSONObject(storedQuickReplies.toJsonString());
                    logger.debug("AmsMessages", "welcomeMessage QuickReply is visible");
                }
            }
            if (quickRepliesObject != null) {
                event.put("quickReplies", quickRepliesObject);
            }
            metadata.put("event", event);
            controller.setWelcomeMessageMetadata(metadata.toString(), brandId);
        } catch (JSONException e) {
            Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_0000016B, "Failed to prepare metadata of welcomeMessage", e);
        }
    }

    /**
     * Returns null, not a result, for an empty event id, so callers must check before running it;
     * the task gives -1 when no row matches.
     */
    public DeferredResult<Long> getRowIdByEventIdAsync(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            Logger.instance.warn("AmsMessages", "getRowIdByEventId - eventId is empty");
            return null;
        }
        return new DeferredResult<>(() -> getRowIdByEventId(eventId));
    }

    public void notifyAllMessagesCleared(String brandId) {
        getListener().onAllMessagesCleared(brandId);
    }

    public DeferredResult<Void> removeLastOutboundMessageAsync() {
        return new DeferredResult<>(() -> removeLastOutboundMessage());
    }

    public DeferredResult<Boolean> removeTempWelcomeMessageAsync() {
        return new DeferredResult<>(() -> removeTempWelcomeMessage());
    }

    /**
     * Two separate TaskRunner tasks: closed-dialog messages are marked ERROR, and open-dialog ones
     * are resent or failed against the sendingMessageTimeoutInMinutes config. They select
     * different dialog states, so neither touches the other's rows.
     */
    public void resendAllPendingMessages(String brandId) {
        long timeoutMinutes = Config.getLong(R.integer.sendingMessageTimeoutInMinutes);
        markPendingMessagesAsErrorAsync(brandId);
        TaskRunner.execute(() -> resendPendingMessages(brandId, timeoutMinutes));
    }

    /**
     * Queues sendReadAck, whose parameters come in the order target, originator, brand.
     */
    public void sendReadAckOnMessages(String brandId, String targetId, String originatorId) {
        TaskRunner.execute(() -> sendReadAck(targetId, originatorId, brandId));
    }

    /**
     * Returns null for an empty dialog id instead of a result.
     */
    public DeferredResult<Boolean> hasResolveMessageAsync(String dialogId) {
        if (TextUtils.isEmpty(dialogId)) {
            Logger.instance.warn("AmsMessages", "getResolveMessageForDialog - dialogId is empty");
            return null;
        }
        return new DeferredResult<>(() -> hasResolveMessage(dialogId));
    }

    /**
     * Sends the given status for all the form's sequences to the brand's connection url; a null
     * form is only logged.
     */
    public void sendFormStatus(FormMessage form, AcceptStatus status) {
        if (form == null) {
            Logger.instance.warn("AmsMessages", "form not found!");
            return;
        }
        new ReadAckRequest(controller.accountResolver.getConnectionUrl(form.getBrandId()), form.getBrandId(), form.getDialogId(),
                form.getConversationId(), form.getSequences(), status).execute();
    }

    /**
     * Row id -1 is not written into the message, and the file lookup uses that row id.
     */
    public void notifyMessageAction(ChatMessage message, MessageAction action, MessageListener.ResultCallback callback) {
        CacheEntry item = toMessageItem(-1L, message, -1L);
        getListener().onMessageAction(item, action, callback);
    }

    public void resetTimeoutMonitor() {
        timeoutMonitor.clear();
    }

    public DeferredResult<Boolean> hasSystemMessageAsync(String dialogId, long timeStamp) {
        return new DeferredResult<>(() -> hasSystemMessage(timeStamp, dialogId));
    }

    /**
     * Deferred form of addMessage; its result is the row id, or -1 when nothing was written.
     */
    public DeferredResult<Long> addMessageAsync(ChatMessage message, boolean notify) {
        return new DeferredResult<>(() -> addMessage(message, notify));
    }

    public void notifyDialogRangeChanged(String dialogId) {
        notifyDialogRange(dialogId);
    }

    public DeferredResult<Void> addMultipleMessages(ArrayList<MessageEvent> events, ConfigRecord dialog, String originatorId,
                                                    String brandId, String targetId, String dialogId, String conversationId,
                                                    long clockDiff, boolean isFirstNotification, boolean isOfflineSync) {
        // The whole batch runs inside the returned result. Events are read in order, each becoming
        // insert or update commands plus a CacheEntry, and accept events becoming status updates.
        // History is then reported or not by dialog state and settings, the commands are encrypted
        // and applied as one batch, and read acknowledgements sent. clockDiff is added to every
        // server time.
        return new DeferredResult<>(new DeferredResult.DeferredSupplier<Void>() {
            // An invitation is recorded under its id with the message's dialog, sequence and event
            // id. A submission whose invitation is known records the submission and queues an
            // update setting the invitation's message to SUBMITTED; unknown invitations are
            // ignored.
            private void handleForms(ChatMessageContent content, ChatMessage message, String brand, ArrayList<Command> commands) {
                if (content.getKind() == ChatMessageContent.Kind.FORM_INVITATION) {
                    FormInvitationContent invitation = (FormInvitationContent) content;
                    Logger logger = Logger.instance;
                    logger.debug("AmsMessages", "onResult: new form obj to DB getMessage " + logger.mask(invitation.getDisplayText()));
                    MessageManager.this.controller.formManager.formStore.add(invitation.getInvitationId(),
                            new FormMessage(message.getDialogId(), conversationId, invitation.getInvitationId(), invitation.getTitle(),
                                    invitation.getSchemaId(), MessageManager.this.controller.accountResolver.getServiceUrl(brand), brand,
                                    message.getServerSequence(), message.getEventId()));
                }
                if (content.getKind() == ChatMessageContent.Kind.FORM_SUBMISSION) {
                    FormSubmissionContent submission = (FormSubmissionContent) content;
                    FormMessage form = MessageManager.this.controller.formManager.formStore.getForm(submission.getInvitationId());
                    if (form != null) {
                        MessageManager.this.controller.formManager.formStore.recordSubmission(submission.getInvitationId(),
                                submission.getSubmissionId());
                        Logger.instance.debug("AmsMessages", "Updating message: This message need to be update with message: ");
                        ContentValues values = new ContentValues();
                        values.put("status", MessageManager.this.toMessageStatus(AcceptStatus.SUBMITTED).ordinal());
                        commands.add(new UpdateCommand(values, "eventId=?", new String[]{String.valueOf(form.getEventId())}));
                    }
                }
            }

            // File messages get an insert listener, so the file row is added once the batch knows
            // the message's row id.
            private void attachFileListener(ChatMessageContent content, Command command, String eventId) {
                if (content.getKind() == ChatMessageContent.Kind.FILE) {
                    command.setOnInsertListener(insertedRowId -> onInsertComplete(command, eventId, content, targetId, insertedRowId));
                }
            }

            // Queues a welcome row from event metadata: sequence -5 for a "Proactive" welcome, -4
            // otherwise, event id "<dialogId>-wm", and a time 2 ms before the event, pulled back
            // before the first real message. The write matches a row with the same dialog and
            // sequence; for the active dialog it also matches "KEY_WELCOME_DIALOG_ID-wm" and gives
            // it the new event id.
            private ChatMessage addWelcomeMessageToDb(ArrayList<Command> commands, ArrayList<CacheEntry> items, MessageStatus status,
                                                      MessageType type, MessageEvent event, ChatMessageContent content,
                                                      EventContentType contentType, String welcomeType) {
                int sequence = "Proactive".equalsIgnoreCase(welcomeType) ? -5 : -4;
                ConfigRecord activeDialog = MessageManager.this.controller.dialogManager.getConfig();
                // Example: server time 1000 and clock difference 50 give 1048, before
                // getTimestampForWelcomeMessage may pull it earlier.
                long timeStamp = event.serverTimestamp + clockDiff - 2L;
                String welcomeEventId = event.dialogId + "-wm";
                Logger logger = Logger.instance;
                logger.debug("AmsMessages", "addWelcomeMessageToDB: " + logger.mask(content.getText()) + " made-up eventId: " + welcomeEventId);
                StringBuilder whereClause = new StringBuilder();
                whereClause.append("(");
                whereClause.append("dialogId");
                whereClause.append(" = ? AND ");
                whereClause.append("serverSequence");
                whereClause.append(" = ? )");
                ChatMessage message = createMessage(content.getText(), status, type, event, welcomeEventId, contentType.getMimeType());
                message.setServerSequence(sequence);
                message.setTimeStamp(MessageManager.this.getTimestampForWelcomeMessage(event.dialogId, timeStamp));
                ContentValues values = MessageManager.this.toContentValues(message);
                ContentValues valuesWithEventId = MessageManager.this.withEventId(values, message);
                boolean isActiveDialog;
                if (activeDialog != null && TextUtils.equals(activeDialog.getDialogId(), message.getDialogId())) {
                    whereClause.append(" OR ");
                    whereClause.append("eventId");
                    whereClause.append(" = ");
                    whereClause.append("\"");
                    whereClause.append("KEY_WELCOME_DIALOG_ID-wm");
                    whereClause.append("\"");
                    values.put("eventId", welcomeEventId);
                    isActiveDialog = true;
                } else {
                    isActiveDialog = false;
                }
                commands.add(new InsertOperation(valuesWithEventId, values, whereClause.toString(), new String[]{dialogId, String.valueOf(sequence)}));
                CacheEntry item = new CacheEntry(message, null, null);
                // Only the active dialog's screen is told now: onWelcomeMessageReplaced when
                // messages already exist at or after the welcome's time, else onMessageAdded. The
                // item joins the batch items either way.
                if (isActiveDialog) {
                    if (MessageManager.this.hasMessagesSince(message.getTimeStamp())) {
                        MessageManager.this.getListener().onWelcomeMessageReplaced(activeDialog.getDialogId(), item);
                    } else {
                        MessageManager.this.getListener().onMessageAdded(item);
                    }
                }
                items.add(item);
                return message;
            }

            // An AGENT text with a markdown link becomes AGENT_MARKDOWN_HYPERLINK first. Otherwise
            // any word matching the web url or email pattern turns CONSUMER into CONSUMER_URL,
            // CONSUMER_MASKED into CONSUMER_URL_MASKED and AGENT into AGENT_URL; other types stay.
            private MessageType resolveUrlType(MessageType type, String text) {
                if (MarkdownUtils.hasMarkdownLink(text) && type == MessageType.AGENT) {
                    return MessageType.AGENT_MARKDOWN_HYPERLINK;
                }
                if (extractLinks(text).length > 0) {
                    if (type == MessageType.CONSUMER) {
                        return MessageType.CONSUMER_URL;
                    }
                    if (type == MessageType.CONSUMER_MASKED) {
                        return MessageType.CONSUMER_URL_MASKED;
                    }
                    if (type == MessageType.AGENT) {
                        type = MessageType.AGENT_URL;
                    }
                }
                return type;
            }

            // Local time is server time plus clockDiff, the dialog id is the batch's, and the type
            // is refined by resolveType. The version is NONE here; encryptCommands encrypts the
            // stored values later.
            @NonNull
            private ChatMessage createMessage(String text, MessageStatus status, MessageType type, MessageEvent event,
                                              String eventId, String contentType) {
                ChatMessage message = new ChatMessage(event.originatorId, text, event.serverTimestamp + clockDiff, dialogId, eventId,
                        resolveType(type, text), status, event.sequence, contentType, ProtocolVersion.NONE);
                Logger logger = Logger.instance;
                logger.debug("AmsMessages",
                        "creating message '" + logger.mask(text) + "', seq: " + event.sequence + ", at time: " + event.serverTimestamp
                        + ", dialogId: " + dialogId + ", clock diff: " + clockDiff + " = " + (event.serverTimestamp + clockDiff));
                return message;
            }

            // Queues the write for one content event and returns its message. With no event id a
            // generated one is used and the write is an upsert on (dialogId, sequence). With an
            // event id, an existing row gets only changed fields, time moving forward only for
            // messages offline sync knows, and a missing row is created. Form handling runs with
            // each queued write.
            @NonNull
            private ChatMessage addOrUpdateMessage(ArrayList<Command> commands, ArrayList<CacheEntry> items, MessageStatus status,
                                                   MessageType type, MessageEvent event, ChatMessageContent content,
                                                   EventContentType contentType) {
                String eventId = event.eventId;
                ChatMessage message;
                if (TextUtils.isEmpty(eventId)) {
                    String generatedEventId = IdGenerator.generate();
                    Logger logger = Logger.instance;
                    logger.debug("AmsMessages", "no event id for message: " + logger.mask(content.getText()) + " creating event id: " + generatedEventId);
                    StringBuilder whereClause = new StringBuilder().append("dialogId").append(" = ? AND ")
                            .append("serverSequence").append(" = ?");
                    message = createMessage(content.getText(), status, type, event, generatedEventId, contentType.getMimeType());
                    ContentValues values = MessageManager.this.toContentValues(message);
                    ContentValues valuesWithEventId = MessageManager.this.withEventId(values, message);
                    InsertOperation operation = new InsertOperation(valuesWithEventId, values, whereClause.toString(),
                            new String[]{dialogId, String.valueOf(event.sequence)});
                    attachFileListener(content, operation, message.getEventId());
                    handleForms(content, message, brandId, commands);
                    commands.add(operation);
                } else {
                    message = createMessage(content.getText(), status, type, event, eventId, contentType.getMimeType());
                    // The cursor stays open until after the branch because buildUpdateValues reads
                    // the stored row from it.
                    Cursor cursor = MessageManager.this.getDatabase().query(null, "eventId = ?", new String[]{message.getEventId()}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        ContentValues values = MessageManager.this.buildUpdateValues(message, cursor,
                                MessageManager.this.offlineSync.isOfflineMessage(brandId, message.getEventId()));
                        if (values.size() > 0) {
                            Logger logger = Logger.instance;
                            logger.debug("AmsMessages",
                                    "Updating message: This message need to be update with message: " + logger.mask(message));
                            UpdateCommand command = new UpdateCommand(values, "eventId=?", new String[]{String.valueOf(message.getEventId())});
                            attachFileListener(content, command, message.getEventId());
                            handleForms(content, message, brandId, commands);
                            commands.add(command);
                        } else {
                            Logger logger = Logger.instance;
                            logger.debug("AmsMessages",
                                    "Updating message: Skip updating this message since its already exist" + logger.mask(message));
                            // A stored, unchanged sequence 0 event moves the -5 welcome under the
                            // temporary dialog to this dialog, keeping its time since 0 is passed.
                            if (message.getServerSequence() == 0) {
                                MessageManager.this.updateWelcomeDialogId(dialogId, -5, 0L);
                            }
                        }
                    } else {
                        CreateCommand command = new CreateCommand(MessageManager.this.toContentValuesWithEventId(message));
                        attachFileListener(content, command, message.getEventId());
                        handleForms(content, message, targetId, commands);
                        commands.add(command);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // The nickname comes from the agent cache; no avatar or file is attached here,
                // unlike toMessageItem.
                AgentInfo agentInfo = MessageManager.this.getCachedAgentInfo(message.getOriginatorId());
                String nickname = agentInfo != null ? agentInfo.getNickname() : null;
                items.add(new CacheEntry(message, nickname, null));
                return message;
            }

            // Each command is encrypted through ValuesEncryptor before applyBatch; the items
            // handed to the listener were built from the message objects, not these values.
            private void encryptCommands(List<Command> commands) {
                for (Command command : commands) {
                    ValuesEncryptor.encryptCommand(command);
                }
            }

            // Metadata marks a welcome when its type is WelcomeMessage or Proactive, in any letter
            // case.
            private boolean isWelcomeMetadata(JSONObject metadata) {
                if (metadata == null) {
                    return false;
                }
                String type = metadata.optString("type");
                return "WelcomeMessage".equalsIgnoreCase(type) || "Proactive".equalsIgnoreCase(type);
            }

            // Runs as a file message's insert listener: -1 means the batch updated an existing
            // row, so no file row is added; otherwise the file is added against the new row id.
            private void onInsertComplete(Command command, String eventId, ChatMessageContent content, String fileTargetId, long insertedRowId) {
                command.getValues().getAsString("eventId");
                String text = command.getValues().getAsString("text");
                VersionedText.encodeForVersion(ProtocolVersion.fromIndex(command.getValues().getAsInteger("encryptVer")), text);
                if (insertedRowId == -1L) {
                    Logger.instance.debug("AmsMessages",
                            new StringBuilder().append("onInsertComplete")
                            .append(": message was updated on DB (and not inserted). No need to add the file to DB")
                            .toString());
                } else {
                    MessageManager.this.addFileMessage(insertedRowId, eventId, "onInsertComplete", (FileContent) content, fileTargetId);
                }
            }

            // With no welcome row yet, the first welcome-type metadata object decides: a usable
            // event becomes a structured or text welcome, and either way the scan stops there.
            // Objects that fail to parse are logged and skipped. With a welcome row already
            // stored, only its time moves to 2 ms before this event.
            private void handleWelcomeMetadata(@NonNull MessageEvent event, @NonNull ArrayList<Command> commands,
                                               @NonNull ArrayList<CacheEntry> items) {
                if (!MessageManager.this.hasWelcomeMessage(event.dialogId)) {
                    for (int index = 0; index < event.metadata.length(); index++) {
                        try {
                            JSONObject metadataObject = event.metadata.getJSONObject(index);
                            if (isWelcomeMetadata(metadataObject)) {
                                String welcomeType = metadataObject.optString("type");
                                JSONObject eventObject = metadataObject.optJSONObject("event");
                                if (eventObject != null) {
                                    TextContent content = null;
                                    String eventType = eventObject.optString("type");
                                    Logger.instance.debug("AmsMessages", "eventType: " + eventType);
                                    EventContentType contentType = EventContentType.text_plain;
                                    MessageStatus status = MessageStatus.RECEIVED;
                                    MessageType type = MessageType.BRAND;
                                    if ("RichContentEvent".equalsIgnoreCase(eventType)) {
                                        contentType = EventContentType.text_structured_content;
                                        type = MessageType.AGENT_STRUCTURED_CONTENT;
                                        content = new RichContent(eventObject.optString("content"));
                                    } else if ("ContentEvent".equalsIgnoreCase(eventType)) {
                                        content = new TextContent(eventObject.optString("message"));
                                    }
                                    if (content != null) {
                                        addWelcomeMessageToDb(commands, items, status, type, event, content, contentType, welcomeType);
                                        return;
                                    }
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            Logger.instance.errorWithException("AmsMessages", ErrorCode.ERR_0000016B,
                                    "Failed to parse metadata of welcome message", e);
                        }
                    }
                } else {
                    commands.add(MessageManager.this.buildWelcomeTimestampUpdate(event.dialogId, event.serverTimestamp + clockDiff - 2L));
                }
            }

            // A day count of -1 accepts every dialog. Otherwise the dialog's end or start time, by
            // date type, must be after now minus that many days: with 30 days, a dialog ended 29
            // days ago passes and one ended 31 days ago does not.
            private boolean isWithinHistoryLimit(ConfigRecord historyDialog) {
                ConfigSource conversationView = MessageManager.this.controller.getConversationView();
                int maxDays = conversationView.getHistoryDays();
                if (maxDays == -1) {
                    return true;
                }
                HistoryDateType dateType = conversationView.getHistoryDateType();
                long dateLimit = System.currentTimeMillis() - maxDays * TimeUnit.DAYS.toMillis(1L);
                return (dateType == HistoryDateType.endConversationDate ? historyDialog.getEndTimestamp() : historyDialog.getStartTimestamp()) > dateLimit;
            }

            // Only CONSUMER, CONSUMER_MASKED and AGENT are refined by their text; other types pass
            // through.
            private MessageType resolveType(MessageType type, String text) {
                return type == MessageType.CONSUMER || type == MessageType.CONSUMER_MASKED || type == MessageType.AGENT ? resolveUrlType(type, text) : type;
            }

            // Splits on whitespace and keeps each word that matches the platform's web url or
            // email pattern as a whole word.
            public String[] extractLinks(String text) {
                List<String> links = new ArrayList<>();
                String[] words = text.split("\\s+");
                for (int index = 0; index < words.length; index++) {
                    String word = words[index];
                    if (Patterns.WEB_URL.matcher(word).matches() | Patterns.EMAIL_ADDRESS.matcher(word).matches()) {
                        links.add(word);
                    }
                }
                return links.toArray(new String[links.size()]);
            }

            // Returns null in every case; a null events list does nothing at all.
            @Override
            public Void get() {
                if (events != null) {
                    Logger.instance.debug("AmsMessages", "Start addMultipleMessages. num of commands = " + events.size());
                    ArrayList<CacheEntry> items = new ArrayList<>();
                    List<StatusUpdate> statusUpdates = new ArrayList<>();
                    ArrayList<Command> commands = new ArrayList<>(events.size());
                    Set<Integer> controllerSequences = new HashSet<>();
                    // lastAgentSequence is the latest agent message, used to drop accept events
                    // for it. firstSequence and lastSequence bound the range reported for offline
                    // sync. maxReadSequence and maxAcceptSequence collect the highest READ and
                    // RECEIVED sequences for one range update each.
                    int lastAgentSequence = -1;
                    int firstSequence = -1;
                    int maxReadSequence = -1;
                    int maxAcceptSequence = -1;
                    int lastSequence = -1;
                    for (int index = 0; index < events.size(); index++) {
                        MessageEvent event = events.get(index);
                        ChatEvent chatEvent = event.event;
                        if (chatEvent == null) {
                            Logger.instance.error("AmsMessages", ErrorCode.ERR_00000078,
                                    "received message with empty event! continuing to next message.. ");
                        } else {
                            switch (chatEvent.type) {
                                case ContentEvent: {
                                    // A sequence 0 event may carry the welcome: metadata adds or
                                    // re-times a welcome row. Without metadata, when no message
                                    // exists from this event's time on, the -4 welcome under the
                                    // temporary dialog is moved to this dialog at 2 ms before it.
                                    if (event.sequence == 0) {
                                        long timeStamp = event.serverTimestamp + clockDiff;
                                        JSONArray metadata = event.metadata;
                                        if (metadata != null && metadata.length() > 0) {
                                            handleWelcomeMetadata(event, commands, items);
                                        } else if (!MessageManager.this.hasMessagesSince(timeStamp)) {
                                            MessageManager.this.updateWelcomeDialogId(event.dialogId, -4, timeStamp - 2L);
                                        }
                                    }
                                    ChatMessageContent content = event.event.content;
                                    if (content != null && (content.getKind() != ChatMessageContent.Kind.TEXT || !TextUtils.isEmpty(content.getText()))) {
                                        EventContentType contentType = EventContentType.fromString(event.event.contentType);
                                        MessageType type;
                                        MessageStatus status;
                                        // The sender decides type and status: the given originator
                                        // or a CONSUMER role gives a consumer type as SENT; a
                                        // CONTROLLER role gives CONTROLLER_SYSTEM as RECEIVED; any
                                        // other or missing author is an agent message as RECEIVED
                                        // and also tells the conversation and dialog managers.
                                        if (!TextUtils.equals(originatorId, event.originatorId)) {
                                            EventAuthor author = event.originatorMetadata;
                                            if (author == null || author.role != ParticipantTypes.Role.CONSUMER) {
                                                if (author != null && author.role == ParticipantTypes.Role.CONTROLLER) {
                                                    type = MessageType.CONTROLLER_SYSTEM;
                                                } else {
                                                    type = MessageType.getAgentType(event, contentType);
                                                    MessageManager.this.controller.conversationsManager.onAgentMessageReceived(targetId);
                                                    MessageManager.this.controller.dialogManager.onAgentMessageReceived(targetId);
                                                    lastAgentSequence = event.sequence;
                                                }
                                                status = MessageStatus.RECEIVED;
                                            } else {
                                                type = MessageType.getConsumerType(event, contentType);
                                                status = MessageStatus.SENT;
                                            }
                                        } else {
                                            type = MessageType.getConsumerType(event, contentType);
                                            status = MessageStatus.SENT;
                                        }
                                        ChatMessage message = addOrUpdateMessage(commands, items, status, type, event, content, contentType);
                                        MessageManager.this.handleQuickReplies(brandId, event, message.getType(), dialogId);
                                        if (firstSequence == -1) {
                                            firstSequence = event.sequence;
                                        }
                                        lastSequence = event.sequence;
                                        // Controller sequences from this batch are remembered so
                                        // later accept events for them stay out of newSequences.
                                        if (MessageManager.isControllerMessage(event)) {
                                            controllerSequences.add(event.sequence);
                                        }
                                        break;
                                    }
                                    Logger.instance.error("AmsMessages", ErrorCode.ERR_00000079,
                                            "Text message received in query messages is empty :| shouldn't happen! dialogId = "
                                            + dialogId + " , sequence = " + event.sequence);
                                    break;
                                }
                                // Rich content is stored as AGENT_STRUCTURED_CONTENT whoever sent
                                // it; only the status differs, SENT for the given originator and
                                // RECEIVED otherwise.
                                case RichContentEvent: {
                                    ChatMessageContent content = event.event.content;
                                    if (content != null && (content.getKind() != ChatMessageContent.Kind.TEXT || !TextUtils.isEmpty(content.getText()))) {
                                        EventContentType contentType = EventContentType.text_structured_content;
                                        MessageType type = MessageType.AGENT_STRUCTURED_CONTENT;
                                        MessageStatus status;
                                        if (TextUtils.equals(originatorId, event.originatorId)) {
                                            status = MessageStatus.SENT;
                                        } else {
                                            status = MessageStatus.RECEIVED;
                                            MessageManager.this.controller.conversationsManager.onAgentMessageReceived(targetId);
                                            MessageManager.this.controller.dialogManager.onAgentMessageReceived(targetId);
                                            lastAgentSequence = event.sequence;
                                        }
                                        ChatMessage message = addOrUpdateMessage(commands, items, status, type, event, content, contentType);
                                        MessageManager.this.handleQuickReplies(brandId, event, message.getType(), dialogId);
                                        if (firstSequence == -1) {
                                            firstSequence = event.sequence;
                                        }
                                        lastSequence = event.sequence;
                                        break;
                                    }
                                    Logger.instance.error("AmsMessages", ErrorCode.ERR_0000007A,
                                            "Text message received in query messages is empty :| shouldn't happen! dialogId = "
                                            + dialogId + " , sequence = " + event.sequence);
                                    break;
                                }
                                case AcceptStatusEvent: {
                                    // Each accept event names sequences and a status; unmapped
                                    // statuses are logged and skipped.
                                    MessageStatus status = MessageManager.this.toMessageStatus(event.event.status);
                                    int[] sequences = event.event.sequences;
                                    if (status == null) {
                                        Logger.instance.error("AmsMessages", ErrorCode.ERR_0000007B,
                                                "messageState is null :| shouldn't happen! original status: "
                                                + event.event.status + ", dialogId = " + dialogId + " , sequence = "
                                                + Arrays.toString(sequences));
                                    } else {
                                        int previousIndex = index - 1;
                                        MessageEvent previousEvent;
                                        if (previousIndex >= 0) {
                                            previousEvent = events.get(previousIndex);
                                        } else {
                                            previousEvent = null;
                                        }
                                        // An accept event naming exactly the controller message
                                        // just before it is dropped silently; one from someone
                                        // other than the given originator on the latest agent
                                        // message is dropped with a log.
                                        if (previousEvent == null || !MessageManager.isControllerMessage(previousEvent)
                                                || sequences.length != 1 || sequences[0] != previousEvent.sequence) {
                                            if (TextUtils.equals(originatorId, event.originatorId) || sequences[0] != lastAgentSequence) {
                                                // newSequences keeps the event's sequences that are
                                                // neither controller messages in this batch nor
                                                // stored as controller messages; the database is
                                                // asked at most once per event, and only when
                                                // needed.
                                                List<Integer> newSequences = new ArrayList<>();
                                                if (sequences != null) {
                                                    List<Integer> dbSequences = null;
                                                    for (int sequence : sequences) {
                                                        if (!controllerSequences.contains(sequence)) {
                                                            if (dbSequences == null) {
                                                                dbSequences = MessageManager.this.getControllerSequences(dialogId, sequences);
                                                            }
                                                            Logger.instance.warn("AmsMessages", "DB SEQUENCE " + dbSequences);
                                                            if (!dbSequences.contains(sequence)) {
                                                                newSequences.add(sequence);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Only the first and last entries are compared and
                                                // put in order. Example: [9, 7, 8] gives max 9 and
                                                // min 8.
                                                if (sequences != null && sequences.length > 0) {
                                                    int length = sequences.length;
                                                    int maxSequence = sequences[0];
                                                    int minSequence = sequences[length - 1];
                                                    if (maxSequence <= minSequence) {
                                                        int swap = maxSequence;
                                                        maxSequence = minSequence;
                                                        minSequence = swap;
                                                    }
                                                    // A READ or RECEIVED event whose top sequence is new
                                                    // and above any seen is folded into one range update
                                                    // after the loop. Any other event writes its
                                                    // sequences here, one command per chunk.
                                                    if (status == MessageStatus.READ && maxReadSequence < maxSequence && newSequences.contains(maxSequence)) {
                                                        maxReadSequence = maxSequence;
                                                    } else if (status == MessageStatus.RECEIVED && maxAcceptSequence < maxSequence
                                                            && newSequences.contains(maxSequence)) {
                                                        maxAcceptSequence = maxSequence;
                                                    } else {
                                                        // Updates are split into chunks to stay within the SQL argument limit.
                                                        for (int offset = 0; offset < length; offset += 996) {
                                                            // Example: 2,000 sequences give chunks of 996, 996
                                                            // and 8, each with its own update command and status
                                                            // update.
                                                            int count = length - offset;
                                                            if (count > 996) {
                                                                count = 996;
                                                            }
                                                            int[] chunk;
                                                            if (count == length) {
                                                                chunk = sequences;
                                                            } else {
                                                                chunk = new int[997];
                                                                System.arraycopy(sequences, offset, chunk, 0, count);
                                                            }
                                                            ContentValues values = new ContentValues();
                                                            StringBuilder whereClause = new StringBuilder();
                                                            // Two extra slots hold the dialog id and status
                                                            // ahead of the sequence placeholders.
                                                            String[] whereArgs = new String[count + 2];
                                                            statusUpdates.add(MessageManager.this.buildSequenceStatusUpdate(dialogId, chunk, status, count,
                                                                    values, whereClause, whereArgs, newSequences));
                                                            commands.add(new UpdateCommand(values, whereClause.toString(), whereArgs));
                                                        }
                                                    }
                                                    // The accept range also widens the sequence range
                                                    // reported for offline sync.
                                                    if (firstSequence == -1) {
                                                        firstSequence = minSequence;
                                                    }
                                                    if (lastSequence < maxSequence) {
                                                        lastSequence = maxSequence;
                                                    }
                                                }
                                                break;
                                            }
                                            Logger.instance.debug("AmsMessages",
                                                    "AcceptStatusEvent received from agent for agent message. we ignore this event. lastAgentMsgSequence = "
                                                    + lastAgentSequence);
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    Logger logger = Logger.instance;
                    logger.debug("AmsMessages", "dialogId = " + dialogId + ", responseMessages.size()  = " + events.size());
                    // Quick replies held from this or an earlier batch are saved unless the dialog
                    // is closed.
                    if (MessageManager.this.quickReplies != null && !ServiceHolder.getInstance().getService().isDialogClosed(dialogId)) {
                        logger.debug("AmsMessages", "QuickReplies exist in the received message, write to SharedPrefs");
                        MessageManager.this.quickReplies.saveToPreferences();
                    }
                    // One range update per status: READ up to the highest read sequence, then
                    // RECEIVED up to the highest accepted one only when that goes beyond the read
                    // range.
                    if (maxReadSequence > -1) {
                        logger.debug("AmsMessages", "dialogId = " + dialogId + ", maxReadStatusSequence = " + maxReadSequence);
                        MessageStatus readStatus = MessageStatus.READ;
                        statusUpdates.add(new StatusUpdate(dialogId, new TreeSet<>(), readStatus, maxReadSequence));
                        commands.add(MessageManager.this.buildReadStatusUpdate(dialogId, readStatus, maxReadSequence));
                    }
                    if (maxAcceptSequence > -1 && maxAcceptSequence > maxReadSequence) {
                        logger.debug("AmsMessages", "dialogId = " + dialogId + ", maxAcceptStatusSequence = " + maxAcceptSequence);
                        MessageStatus receivedStatus = MessageStatus.RECEIVED;
                        statusUpdates.add(new StatusUpdate(dialogId, new TreeSet<>(), receivedStatus, maxAcceptSequence));
                        commands.add(MessageManager.this.buildReadStatusUpdate(dialogId, receivedStatus, maxAcceptSequence));
                    }
                    // Highest status ordinal first, so applyStatusUpdates tries the strongest
                    // status on each message first and its ordinal check then skips the weaker
                    // ones.
                    Collections.sort(statusUpdates, (first, second) -> -Integer.compare(first.getStatus().ordinal(), second.getStatus().ordinal()));
                    synchronized (MessageManager.this) {
                        // Offline sync never notifies history here. Its results go through
                        // processOfflineMessages after the batch is written. With no conversation
                        // view (no screen) the rows are only stored; the screen loads them.
                        if (!isOfflineSync && MessageManager.this.controller.getConversationView() != null) {
                            HistoryState historyState = MessageManager.this.controller.getConversationView().getHistoryState();
                            // An open dialog's batch is reported unless history is set to closed
                            // only.
                            if (dialog.isOpen()) {
                                if (historyState != HistoryState.CLOSE) {
                                    MessageManager.this.notifyHistoryFetched(brandId, items, statusUpdates);
                                }
                            } else if (dialog.getDialogType() == DialogType.POST_SURVEY && !MessageManager.this.hasClosedPostSurveyDialogs()
                                    && MessageManager.this.getMinTimeStamp(items) > MessageManager.this.getLastMessageTimeStamp()) {
                                // A post-survey dialog, when no closed post-survey dialog has
                                // messages yet and the batch is newer than the last stored
                                // message, is reported when history is not open-only and within
                                // the day limit, and the survey may then be shown.
                                if (historyState != HistoryState.OPEN && isWithinHistoryLimit(dialog)) {
                                    MessageManager.this.notifyHistoryFetched(brandId, items, statusUpdates);
                                    MessageManager.this.showSurveyIfNeeded(dialog);
                                }
                            } else if (MessageManager.this.hasClosedMainDialogs()
                                    && MessageManager.this.getMinTimeStamp(items) <= MessageManager.this.getLastMessageTimeStamp()) {
                                // Once closed main dialogs exist and the batch is not newer than
                                // the last stored message, it is reported only for a known
                                // conversation with history not set to CLOSE and within the day
                                // limit.
                                if (MessageManager.this.controller.conversationsManager.hasConversation(dialog.getConversationId())
                                        && historyState != HistoryState.CLOSE && isWithinHistoryLimit(dialog)) {
                                    MessageManager.this.notifyHistoryFetched(brandId, items, statusUpdates);
                                    MessageManager.this.showSurveyIfNeeded(dialog);
                                }
                            } else if (historyState != HistoryState.OPEN && isWithinHistoryLimit(dialog)) {
                                // Any other closed dialog's batch is reported when history is not
                                // open-only and within the day limit.
                                MessageManager.this.notifyHistoryFetched(brandId, items, statusUpdates);
                                MessageManager.this.showSurveyIfNeeded(dialog);
                            }
                        }
                    }
                    // The rows reach the database only after the listener has the items.
                    encryptCommands(commands);
                    MessageManager.this.getDatabase().applyBatch(commands);
                    // A first sequence of 1 or less, or none at all, is reported from 0; 2 and
                    // above are kept.
                    int fromSequence = firstSequence > 1 ? firstSequence : 0;
                    if (isOfflineSync) {
                        MessageManager.this.processOfflineMessages(isFirstNotification, dialogId, fromSequence, lastSequence, items);
                    }
                    // Both acknowledgement paths run after every batch, offline sync included;
                    // sendReadAckOnMessages queues its work on TaskRunner.
                    MessageManager.this.sendReadAckToPusherIfRequired(conversationId, dialogId, brandId);
                    MessageManager.this.sendReadAckOnMessages(brandId, targetId, originatorId);
                }
                return null;
            }
        });
    }

    /**
     * Runs updateAllMessagesState on TaskRunner.
     */
    public void updateAllMessagesStateByDialogId(String dialogId, MessageStatus status) {
        TaskRunner.execute(() -> updateAllMessagesState(status, dialogId));
    }

    @Override
    public void resetQuickRepliesMessageHolder() {
        Logger.instance.debug("AmsMessages", "resetQuickRepliesMessageHolder: resetting QuickRepliesMessageHolder");
        // The next getQuickReplies loads from preferences again.
        quickReplies = null;
    }

    /**
     * Runs the availability callback on TaskRunner.
     */
    public void notifyHistoryAvailability(boolean available) {
        TaskRunner.execute(() -> dispatchHistoryAvailability(available));
    }

    public DeferredResult<Void> updateFileMessageByRowIdAsync(long rowId, long fileRowId) {
        return new DeferredResult<>(() -> updateFileMessageByRowId(rowId, fileRowId));
    }

    public DeferredResult<Integer> clearAllMessagesAsync(String brandId) {
        return new DeferredResult<>(() -> clearAllMessages(brandId));
    }

    public void notifyStatusChanged(boolean status) {
        getListener().onStatusChanged(status);
    }

    public DeferredResult<Integer> clearMessagesOfClosedConversationsAsync(String targetId) {
        return new DeferredResult<>(() -> clearMessagesOfClosedConversations(targetId));
    }

    public DeferredResult<Void> updateLastOutboundMessageAsync(ChatMessage message) {
        return new DeferredResult<>(() -> updateLastOutboundMessage(message));
    }

    /**
     * Clears the stored welcome metadata for the controller's current brand.
     */
    public void clearWelcomeMessageMetadata() {
        String brandId = controller.getBrandId();
        controller.setWelcomeMessageMetadata(null, brandId);
    }

    @Override
    public synchronized PushRegistry getQuickReplies(String brandId) {
        // Loads from preferences on first use or after a reset. A null load leaves the field null,
        // so the next call loads again; brandId is only used for that load.
        if (quickReplies == null) {
            quickReplies = PushRegistry.load(brandId);
        }
        return quickReplies;
    }

    public DeferredResult<Void> updateMessageDialogIdAsync(long rowId, String dialogId) {
        return new DeferredResult<>(() -> updateMessageDialogId(dialogId, rowId));
    }

    public void updateMessageFileChanged(long rowId) {
        // Negative row ids are logged and ignored; others are re-read and reported on TaskRunner.
        if (rowId < 0L) {
            Logger.instance.warn("AmsMessages", "updateMessageFileChanged cannot be lower than zero! " + rowId);
            return;
        }
        TaskRunner.execute(() -> onMessageFileChanged(rowId));
    }

    public void updateMessageState(long rowId, MessageStatus status) {
        TaskRunner.execute(() -> updateMessageStateByRowId(status, rowId));
    }

    public void updateMessageStateByEventIdAsync(String eventId, MessageStatus status) {
        TaskRunner.execute(() -> updateMessageStateByEventId(status, eventId));
    }

    public DeferredResult<Void> updateMessagesDialogIdAsync(String newDialogId, String oldDialogId) {
        return new DeferredResult<>(() -> updateMessagesDialogId(newDialogId, oldDialogId));
    }

    public void updateMessagesState(ArrayList<String> eventIds, MessageStatus status) {
        TaskRunner.execute(() -> updateMessagesStateOnDb(eventIds, status));
    }

    @Override
    public void clearPusherBadge(String brandId) {
        // Does nothing unless lp_pusher_clear_badge_count is set.
        if (Config.getBoolean(R.bool.lp_pusher_clear_badge_count)) {
            new ClearUnreadMessagesCountCommand(controller, brandId, null).execute();
        }
    }

    public DeferredResult<Void> updateMultipleMessagesAsync(ArrayList<MessageEvent> events, String dialogId) {
        return new DeferredResult<>(() -> updateMultipleMessagesTask(events, dialogId));
    }

    @Override
    public void removeCoBrowseMessages() {
        TaskRunner.execute(() -> removeCoBrowseMessagesFromDb());
    }

    public DeferredResult<Void> emptyTask() {
        return new DeferredResult<>(() -> null);
    }

    public void updateMessageServerSequence(String eventId, long sequence) {
        // Stores the sequence and sets SENT on TaskRunner.
        TaskRunner.execute(() -> updateServerSequence(sequence, eventId));
    }

    @Override
    public void setListener(MessageListener listener, QueryType queryType, String id) {
        // The listener is set first so the pending welcome request and the initial load both reach
        // it. The load uses the listener's limit: -1 means none for dialog and conversation loads,
        // and 0 or less means none for target loads.
        this.listener = listener;
        int limit = listener.getMessagesLimit();
        addWelcomeMessageIfNeeded();
        TaskRunner.execute(() -> loadInitialMessages(queryType, id, limit));
    }

    @Override
    public String getConsumerId(String brandId) {
        return controller.getConsumerId(brandId);
    }

    @NonNull
    public synchronized Long getLastMessageTimeStamp() {
        long cached = lastMessageTimeStamp.get();
        // Long.MAX_VALUE marks "not loaded". An empty table leaves that value in place, so the
        // query runs again on every call. Once a real timestamp is cached, only clearing all
        // messages resets it.
        if (cached != Long.MAX_VALUE) {
            return cached;
        }
        try (Cursor cursor = queryLastMessageTimeStamp()) {
            long timeStamp;
            if (cursor.moveToFirst()) {
                timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
            } else {
                timeStamp = Long.MAX_VALUE;
            }
            // compareAndSet fills the cache only while it still says not loaded, so a value stored
            // meanwhile is kept.
            lastMessageTimeStamp.compareAndSet(Long.MAX_VALUE, timeStamp);
            return timeStamp;
        } catch (Exception e) {
            Logger.instance.errorWithCategory("AmsMessages", LogCategory.QUICK_REPLIES, "Receive last message produces error", e);
            // A query error returns the not-loaded value without caching it.
            return Long.MAX_VALUE;
        }
    }

    public DeferredResult<String> getWelcomeMessageTextAsync() {
        return new DeferredResult<>(() -> getWelcomeMessageText());
    }

    public DeferredResult<ChatMessage> getWelcomeMessageBySequenceAsync(int sequence) {
        return new DeferredResult<>(() -> getWelcomeMessageBySequence(sequence));
    }

    @Override
    public void removeListener() {
        listener = null;
    }

    public DeferredResult<ChatMessage> getMessageByEventIdAsync(String eventId) {
        // Returns null for an empty event id instead of a result; the task gives null when no row
        // matches.
        if (TextUtils.isEmpty(eventId)) {
            Logger.instance.warn("AmsMessages", "getMessageByEventId - eventId is empty");
            return null;
        }
        return new DeferredResult<>(() -> getMessageByEventId(eventId));
    }

    public void dispose() {}

    /**
     * In-memory status change for one dialog, applied to fetched items by applyStatusUpdates. A
     * message qualifies when its sequence is listed or is at or below getMaxSequence.
     */
    private static class StatusUpdate {
        private final String dialogId;
        private final TreeSet<Integer> sequences;
        private final MessageStatus status;
        private final int maxSequence;

        public String getDialogId() {
            return dialogId;
        }

        /**
         * The highest listed sequence when any are listed, else the stored maxSequence. Chunk
         * updates pass -1 with listed sequences; range updates pass an empty set with a max.
         * Example: {4, 9} gives 9.
         */
        public int getMaxSequence() {
            if (sequences.isEmpty()) {
                return maxSequence;
            }
            return sequences.last().intValue();
        }

        public TreeSet<Integer> getSequences() {
            return sequences;
        }

        public MessageStatus getStatus() {
            return status;
        }

        private StatusUpdate(String dialogId, TreeSet<Integer> sequences, MessageStatus status, int maxSequence) {
            this.dialogId = dialogId;
            this.sequences = sequences;
            this.status = status;
            this.maxSequence = maxSequence;
        }
    }

    /**
     * Callbacks the manager sends to the screen. While no listener is set they go to the default
     * listener, except file additions, which reach only a listener that is set.
     */
    public interface MessageListener {
        void onUpdateMessages(long from, long to);

        void onDialogMessagesCleared(String dialogId);

        /**
         * Read once by setListener as the size of the initial load.
         */
        int getMessagesLimit();

        void onAgentDetailsChanged(AgentInfo agentInfo);

        void onClosedConversationsCleared(String targetId);

        void onStatusChanged(boolean status);

        void onMessageAction(@NonNull CacheEntry item, @NonNull MessageAction action, @NonNull ResultCallback callback);

        void onMessageChanged(CacheEntry item);

        void onMessageAdded(CacheEntry item);

        void onFileAdded(String eventId, long rowId, FileMessage file);

        void onInitialMessagesLoaded(ArrayList<CacheEntry> items);

        void onAddWelcomeMessage();

        void onMessageInserted(CacheEntry item);

        void onHistoryFetched(List<CacheEntry> items);

        void onWelcomeMessageReplaced(String dialogId, CacheEntry item);

        void onQueryMessagesResult(long from, long to);

        void onHistoryUnavailable();

        void onAllMessagesCleared(String brandId);

        void onMessageTimestampUpdated(String eventId, long timeStamp);

        void onMessageSendFailed(int messageResId);

        void onHistoryAvailable();

        interface ResultCallback {
            void onComplete();

            void onResult(boolean success);
        }
    }

    /**
     * Chooses the loadMessages query: TargetId matches the dialog's brand id with history filters,
     * ConversationId the joined dialog id, DialogId the message's own dialog id.
     */
    public enum QueryType {
        TargetId,
        ConversationId,
        DialogId
    }
}
