/*
 * Saves conversations received from two sources (UMS and INCA lists) and, for a capped number of
 * them, queries their messages and participant details, then reports when that history fetch has
 * finished. Each fetch session owns a bounded BlockingQueue of QueryRequest items: starting a
 * request enqueues a +1 for its conversation index, and the request's callback later enqueues a
 * -1. A background thread started for each session sums these deltas per index in a
 * SparseIntArray. It ends once every index reaches zero, after five seconds with no item, on a
 * socket sentinel, or when the network is lost. It then marks the queue finished in
 * queueFinishedStatus so producers stop offering, optionally waits for resolve messages, marks the
 * brand's history updated and re-queries dialogs that received no message broadcast.
 */
package app.conversation2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import call.Command;
import app.call.QueryMessagesCommand;
import app.callback.SubscriptionListener;
import app.consumer.ConsumerManager;
import app.conversation.ConfigRecord;
import app.conversation.AgentInfo;
import app.conversation.AuthRequester;
import app.conversation.Brand;
import app.conversation.Conversation;
import app.conversation.ConversationCloser;
import app.conversation.ConversationPayload;
import app.conversation.DialogManager;
import core.AppContext;
import core.Callback2;
import pinning.NetworkUtils;
import core.ReceiverRegistration;
import errors.codes.ErrorCode;
import http.HttpErrorChecker;
import logging.LogCategory;
import logging.Logger;
import threading.TaskRunner;
import messaging.MessagingController;
import messaging.RequestState;
import messaging.ServiceOperation;
import model.Consumer;
import chat.profile.ParticipantTypes;
import chat.profile.ConversationMapper;
import chat.profile.ChannelDefinitions;
import app.request.QueryMessagesRequest;
import app.model.ConversationState;
import app.model.DialogState;
import app.tracing.TraceManager;
import app.tracing.TraceSpan;
import app.tracing.TraceType;

import com.evdedex.infra.network.http.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class FetchConversationManager {
    private static final String TAG = "FetchConversationManager";
    protected final MessagingController services;
    /**
     * Upper bound on how many conversations per syncConversations call get message and user-detail
     * queries; with 3 UMS and 4 INCA conversations the session size becomes min(2, 7) = 2, so only
     * indexes 0 and 1 are queried and the rest are only saved.
     */
    private final int historyQueryLimit = 2;
    /**
     * Receivers keyed by dialog ID, each listening for that dialog's SEND_MESSAGE broadcast.
     * onDialogReceived unregisters one when a message arrives, so any receiver still registered
     * when a session ends marks a dialog that got nothing. Writers lock on the map itself.
     */
    private final HashMap<String, ReceiverRegistration> dialogReceivers = new HashMap<>();
    /**
     * Session state keyed by the queue's hashCode, which ArrayBlockingQueue inherits from Object,
     * so the key follows the queue instance rather than its contents. The value is false while the
     * history thread runs and true once it ends; checkQueueNotFinished treats a missing entry as
     * finished too.
     */
    private final Map<Integer, Boolean> queueFinishedStatus = new ConcurrentHashMap<>();
    /**
     * Conversations whose dialogs were found neither in memory nor in the database, kept by
     * conversation ID until refreshPendingConversation takes one out and refreshes it. The map is
     * static, so every manager instance shares it.
     */
    private static Map<String, Conversation> conversationsToRefresh = new HashMap<>();
    /**
     * Number of conversation indexes in the latest session: the capped size in syncConversations,
     * or 1 in fetchConversation. addResolveMessage passes whether a request's index is at or
     * beyond it.
     */
    private int numConversationsToUpdate;
    /**
     * User IDs whose details were already requested. Guarded by locking on the set, and cleared
     * only when no session in queueFinishedStatus is still running.
     */
    private Set<String> requestedAgents = new HashSet<>();
    /**
     * Static per-dialog fetch state. fetchConversation skips a dialog already STARTED, and
     * message-query callbacks overwrite that with SUCCESS or FAILURE, which lets the dialog be
     * fetched again.
     */
    private static final Map<String, RequestState> dialogFetchStatus = new ConcurrentHashMap<>();
    private AuthRequester agentFetcher;
    private ConversationCloser resolveMessageSender;


    public FetchConversationManager(MessagingController serviceContainer) {
        this.services = serviceContainer;
        initServices();
    }

    /**
     * Tells whether a UMS conversation also appears in the INCA list by comparing conversation
     * IDs. A null current conversation counts as present and a null list as absent; an empty list
     * falls through the loop, logs and returns false.
     */
    private boolean isConversationPresentInHistory(ConversationPayload currConv, List<ConversationPayload> incaConversations) {
        if (currConv == null) {
            return true;
        }
        if (incaConversations == null) {
            return false;
        }

        for (ConversationPayload conversationPayload : incaConversations) {
            if (conversationPayload.conversationId.equals(currConv.conversationId)) {
                return true;
            }
        }

        Logger.instance.info(TAG, "isConversationPresentInHistory: UMS conversation " + currConv.conversationId + " is missing from INCA conversations list. Fetch it from UMS.");
        return false;
    }

    /**
     * Handles the dialogs of a closed conversation once handleConversationClose has produced its
     * result. When messages are wanted, a non-null stored conversation leads to a real message
     * query per dialog; otherwise a zero delta is queued so the index still shows up in the
     * history thread's counts. Participant detail requests follow in either case.
     */
    private void fetchConversationDialogs(ConversationPayload conversationPayload, boolean bringMessagesData, ConversationSource conversationSource, BlockingQueue<QueryRequest> queryRequestsQueue, int numOfAgent, Conversation conversationByConversationId) {
        for (ConfigRecord agent : DialogManager.createDialogs(conversationPayload)) {
            // Waits on get() for each dialog, so closing finishes before that dialog is queried or
            // the next one is handled.
            services.dialogManager.closeDialog(conversationPayload, agent, false).get();

            if (bringMessagesData) {
                if (conversationByConversationId != null) {
                    Logger.instance.debug(TAG, "Sending request to query unread messages... newer than sequence: " + agent.getLastServerSequence() + " source = " + conversationSource);
                    sendDialogMessagesQuery(conversationPayload, agent, queryRequestsQueue, numOfAgent, conversationSource);
                } else {
                    // A delta of 0 puts this index into queryMaps with value 0 (0 + 0) unless
                    // other requests for it are pending, so allQueriesDone can count it as done
                    // instead of reading the -1 default for an index it never saw.
                    this.enqueueQuery(queryRequestsQueue, numOfAgent, conversationPayload, 0);
                }


            }
        }
        // With bringMessagesData false the participant details are still requested, but nothing is
        // counted in the queue.
        queueRequests(conversationPayload, bringMessagesData, queryRequestsQueue, numOfAgent);
    }

    /**
     * Used after a sync in which no messages were queried: marks the brand's history as updated
     * without waiting for any history thread. It acts only if the brand is known to
     * connectionManager.
     */
    private void onDbUpdateFinished(String brandId) {
        Logger.instance.debug(TAG, "Finished updating conversations in DB. waiting for query messages responses (if there is))");
        if (services.connectionManager.getBrand(brandId) != null) {
            services.connectionManager.getBrand(brandId).setHistoryUpdated(true);
        }
    }

    /**
     * Callback for the asynchronous database load in refreshConversation. With no dialogs, the
     * conversation is parked in conversationsToRefresh for refreshPendingConversation and an
     * exception is thrown inside the callback. Otherwise the dialogs are fetched with instant set
     * and resolve messages off.
     */
    private void refreshFromDatabase(Conversation conversation, ArrayList<ConfigRecord> onDbAgents) {
        if (onDbAgents == null || onDbAgents.size() <= 0) {
            conversationsToRefresh.put(conversation.getConversationId(), conversation);
            String errorMessage = "refreshConversation: Missing dialogs for conversation ID:" + conversation.getConversationId();
            Logger.instance.error(TAG, ErrorCode.ERR_00000064, errorMessage);
            throw new RuntimeException(errorMessage);
        }

        Logger.instance.debug(TAG, "refreshConversation: dialogs found in database. Re-fetch conversation: " + conversation.getConversationId());
        this.fetchConversation(conversation, onDbAgents, true, false);
    }

    /**
     * Returns kotlin Unit so the method reference fits the function parameter of onTokenExpired in
     * retryAfterAuth; it calls resetAll on agentProfileSender.
     */
    private Unit resetAuthState() {
        services.agentProfileSender.resetAll();
        return null;
    }

    /**
     * Starts one message query for one dialog and counts it in the session queue. UMS
     * conversations use QueryMessagesCommand from the dialog's last sequence, with a tracing span
     * and the conversation ID registered as a UMS one. Other sources use QueryMessagesRequest
     * unless the TEMP_CONVERSATION or TEMP_DIALOG ID is set, in which case nothing is sent or
     * counted. Success and failure each queue a -1, except an auth failure, which first waits for
     * re-authentication.
     */
    private void sendDialogMessagesQuery(ConversationPayload conversationPayload, ConfigRecord agent, BlockingQueue<QueryRequest> queue, int numOfAgent, ConversationSource conversationSource) {
        Command requestToQueryMessages = null;
        TraceSpan traceSpan = null;
        // Only checked for non-UMS sources; a UMS conversation is queried even when this is true.
        boolean isTempConversation = "TEMP_CONVERSATION".equals(conversationPayload.conversationId) || "TEMP_DIALOG".equals(agent.getDialogId());

        if (conversationSource.equals(ConversationSource.UMS)) {
            requestToQueryMessages = new QueryMessagesCommand(services, conversationPayload.brandId, conversationPayload.conversationId, agent.getDialogId(), agent.getLastSequence(), false);

            services.conversationsManager.addUmsConversationId(conversationPayload.brandId, conversationPayload.conversationId);

            traceSpan = TraceManager.instance.startSpan(TraceType.UMS_GET_CONV_MESSAGES);

        } else if (!isTempConversation) {
            // The source is set so that onSuccess can tell INCA fetches apart and call
            // removeUmsConversationId.
            conversationPayload.source = conversationSource;
            requestToQueryMessages = new QueryMessagesRequest(services, conversationPayload.brandId, conversationPayload.conversationId, agent.getDialogId(), false);
        } else {
            // Returning before enqueueQuery keeps the counts balanced: no +1 is queued because no
            // callback will ever queue the matching -1.
            return;
        }

        final TraceSpan finalTraceSpan = traceSpan;
        final Command finalRequestToQueryMessages = requestToQueryMessages;
        requestToQueryMessages.setResponseCallback(new TaskErrorListener() {

            @Override
            public void onSuccess() {
                if (finalTraceSpan != null) {
                    finalTraceSpan.finishWithSuccess();
                }

                dialogFetchStatus.put(agent.getDialogId(), RequestState.SUCCESS);
                // Balances the +1 queued before execute; for example an index holding 2 (message
                // query plus one user-detail request) drops to 1 here.
                FetchConversationManager.this.enqueueResult(queue, numOfAgent, conversationPayload, -1, true);

                if (conversationPayload.source == ConversationSource.INCA) {
                    services.conversationsManager.removeUmsConversationId(conversationPayload.brandId, conversationPayload.conversationId);
                }
            }

            @Override
            public void onFailure(ServiceOperation serviceOperation, Throwable e) {
                if (finalTraceSpan != null) {
                    finalTraceSpan.finishWithFailure();
                }

                // On an auth error no -1 is queued yet. Either the same command object, still
                // holding this callback, is executed again after re-authentication, or retryQuery
                // queues the failure if authentication fails.
                if (HttpErrorChecker.isAuthError(e)) {
                    retryAfterAuth(finalRequestToQueryMessages, e, (c, e2) -> {
                        retryQuery(agent, queue, numOfAgent, conversationPayload, c, e2);
                    });

                } else {
                    // FAILURE replaces STARTED, so a later fetchConversation may request this
                    // dialog again.
                    dialogFetchStatus.put(agent.getDialogId(), RequestState.FAILURE);
                    FetchConversationManager.this.enqueueResult(queue, numOfAgent, conversationPayload, -1, false);
                }
            }

            // Called when re-authentication fails: records FAILURE for the dialog and queues the
            // -1 with a false status so the index can still reach zero.
            private void retryQuery(ConfigRecord agent, BlockingQueue<QueryRequest> queue, int numOfAgent, ConversationPayload conversationPayload, Command command, Throwable throwable) {
                dialogFetchStatus.put(agent.getDialogId(), RequestState.FAILURE);
                FetchConversationManager.this.enqueueResult(queue, numOfAgent, conversationPayload, -1, false);
            }
        });

        // The +1 is queued before execute so it reaches the queue ahead of the callback's -1.
        // Otherwise, with a user-detail +1 pending (count 1), a fast -1 would drop the index to 0,
        // and the history thread would treat it as done while this query still runs.
        enqueueQuery(queue, numOfAgent, conversationPayload, 1);
        requestToQueryMessages.execute();
    }

    /**
     * Waits for the consumer to re-authenticate and then retries the command. It reports the
     * expired token to the ConsumerManager, giving it resetAuthState, and subscribes a listener.
     * That listener re-executes the command on a matching successful login or calls retryCallback
     * on AUTH_FAILED; it removes itself in both cases and keeps waiting on any other transition.
     * The one caller passes only throwables that HttpErrorChecker.isAuthError accepted, and the
     * cast expects an HttpException.
     */
    private void retryAfterAuth(Command command, Throwable e, AuthRetryCallback retryCallback) {
        final HttpException httpEx = (HttpException) e;
        final ConsumerManager consumerManager = AppContext.instance.getConsumerManager();

        final SubscriptionListener authSubscriptionListener = new SubscriptionListener() {
            @Override
            public void onAuthStateChanged(@NonNull ConsumerManager.AuthState previousState, @NonNull ConsumerManager.AuthState newState, Consumer prevConsumer, Consumer newConsumer) {
                // The non-short-circuit & evaluates every getBrandId call. A retry needs a move
                // from AUTH_IN_PROGRESS to AUTHENTICATED with two non-null brand IDs that match.
                boolean shouldRetryCommand = previousState.equals(ConsumerManager.AuthState.AUTH_IN_PROGRESS) &
                        newState.equals(ConsumerManager.AuthState.AUTHENTICATED) &
                        ConsumerManager.getBrandId(prevConsumer) != null &
                        ConsumerManager.getBrandId(newConsumer) != null &
                        TextUtils.equals(ConsumerManager.getBrandId(prevConsumer), ConsumerManager.getBrandId(newConsumer));

                // AUTH_FAILED ends the wait even when the brand IDs differ; other transitions,
                // such as a successful login for a different brand, leave the listener subscribed.
                boolean isAuthError = newState.equals(ConsumerManager.AuthState.AUTH_FAILED);

                if (shouldRetryCommand) {
                    consumerManager.removeSubscription(this);

                    // The listener is removed before execute so a later state change does not
                    // execute the command again.
                    command.execute();
                } else if (isAuthError) {
                    consumerManager.removeSubscription(this);
                    retryCallback.onAuthFailed(command, e);
                }
            }
        };

        consumerManager.onTokenExpired(httpEx, this::resetAuthState);
        consumerManager.addSubscription(authSubscriptionListener);
    }

    /**
     * Requests details for every agent and then every controller of the conversation; each call
     * may queue a +1 for this index when messages are being brought.
     */
    private void queueRequests(ConversationPayload conversationPayload, boolean bringMessagesData, BlockingQueue<QueryRequest> queryRequestsQueue, int numOfAgent) {
        for (String agent : conversationPayload.participants.agents) {
            requestUserData(conversationPayload, agent, ParticipantTypes.Role.AGENT, bringMessagesData, queryRequestsQueue, numOfAgent);
        }

        for (String controller : conversationPayload.participants.controllers) {
            requestUserData(conversationPayload, controller, ParticipantTypes.Role.CONTROLLER, bringMessagesData, queryRequestsQueue, numOfAgent);
        }
    }

    /**
     * Final step of a session. When called with true (finishFetch passes its timeout flag), every
     * dialog whose receiver is still registered is queried again through retryTimedOutQuery, and
     * history availability is reported from that query's callback. With false, availability is
     * reported at once. In both cases every receiver is unregistered and the map emptied.
     */
    private void updateFetchHistoryListener(QueryRequest req, boolean success) {
        if (success) {
            // dialogs whose receiver is still registered got no messages: query them again
            synchronized (dialogReceivers) {
                for (String key : dialogReceivers.keySet()) {
                    final ReceiverRegistration listener = dialogReceivers.get(key);

                    if (listener != null) {
                        if (listener.isRegistered()) {
                            Logger.instance.debug(TAG, "updateFetchHistoryListener: dialog ID has no messages: " + key);

                            // If req or its payload is null, retryTimedOutQuery sends nothing and
                            // no availability notice comes for this dialog; otherwise the query
                            // targets the brand and conversation of the last polled request.
                            retryTimedOutQuery(req, key, new TaskErrorListener() {
                                @Override
                                public void onSuccess() {
                                    FetchConversationManager.this.services.formManager.notifyHistoryAvailability(true);
                                }

                                @Override
                                public void onFailure(ServiceOperation serviceOperation, Throwable throwable) {
                                    FetchConversationManager.this.services.formManager.notifyHistoryAvailability(true);
                                }
                            });
                        }
                        // Unregistered whether or not a retry started, so no receiver outlives the
                        // session.
                        listener.unregister();
                    }
                }
                dialogReceivers.clear();
            }
        } else {
            synchronized (dialogReceivers) {
                for (ReceiverRegistration listener : dialogReceivers.values()) {
                    if (listener != null) {
                        listener.unregister();
                    }
                }
                dialogReceivers.clear();
            }
            services.formManager.notifyHistoryAvailability(true);
        }
    }

    /**
     * Starts the consumer thread of one session. brandConversationsSize is the number of
     * conversation indexes it waits for (0 to size-1). isAddResolveMessage enables resolve
     * messages for closed dialogs, and bringConversationLogon decides whether a failure is
     * recorded with setConversationFetchFailed. The caller must put false in queueFinishedStatus
     * for the queue first, or producers' offers fail at once.
     */
    private void startFetchHistoryThread(String brandId, int brandConversationsSize, BlockingQueue<QueryRequest> persistenceQueue, boolean isAddResolveMessage, boolean bringConversationLogon) {
        // Start thread that waits for data from Server
        new Thread(new Runnable() {
            ReceiverRegistration receiver;

            // An index counts as done only when its entry exists and equals 0; absent indexes read
            // as -1. The last index is checked first as a shortcut. Example with size 2: {0:0,
            // 1:1} is not done, {0:0, 1:0} is done, and {0:0} alone is not, since index 1 reads
            // -1.
            protected boolean allQueriesDone(SparseIntArray queryMaps) {
                if (queryMaps.get(brandConversationsSize - 1, -1) != 0) {
                    return false;
                } else {
                    for (int i = 0; i < brandConversationsSize; i++) {
                        if (queryMaps.get(i, -1) != 0) {
                            return false;
                        } else if (i == brandConversationsSize - 1) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Adds a resolve message for each closed dialog of the request's conversation, all
            // sharing one callback; the boolean passed tells whether this conversation's index
            // lies at or past numConversationsToUpdate.
            private void addResolveMessage(QueryRequest currentRunnable, Callback2<Void, Exception> callback) {
                ConversationPayload conversationPayload = currentRunnable.payload;

                Logger.instance.debug(TAG, "Adding resolve message to " + conversationPayload.conversationId + " index = " + currentRunnable.index + " numConversationToUpdateUI = " + numConversationsToUpdate);
                for (ConfigRecord agent : DialogManager.createDialogs(conversationPayload)) {
                    if (agent.getState() == DialogState.CLOSE) {
                        resolveMessageSender.addResolveMessage(conversationPayload.targetId, agent, conversationPayload.getCloseReason(), agent.getEndTimestamp(), currentRunnable.index >= numConversationsToUpdate, callback);
                    }
                }
            }

            // True when the conversation itself or any of its dialogs is closed; only then are
            // resolve messages added.
            private boolean hasClosedDialog(ConversationPayload conversationPayload) {
                if (conversationPayload.state == ConversationState.CLOSE) {
                    return true;
                }

                for (ConfigRecord agent : DialogManager.createDialogs(conversationPayload)) {
                    if (agent.getState() == DialogState.CLOSE) {
                        return true;
                    }
                }
                return false;
            }

            // Listens for socket-ready broadcasts for the session's lifetime; the finally block in
            // run unregisters it.
            private void registerReceiver() {
                receiver = new ReceiverRegistration.Builder()
                        .addAction("BROADCAST_KEY_SOCKET_READY_ACTION")
                        .build((context, intent) -> onSocketReady(persistenceQueue, context, intent));
            }

            // A socket-ready broadcast whose extra is false ends the session early: the receiver
            // unregisters and an item with index -1 is put in the queue, which the loop handles
            // like a timeout. ArrayBlockingQueue.add throws IllegalStateException if the queue is
            // full at that moment.
            private void onSocketReady(BlockingQueue<QueryRequest> persistenceQueue, Context context, Intent intent) {
                boolean isInConnect = intent.getBooleanExtra("BROADCAST_KEY_SOCKET_READY_EXTRA", false);
                if (!isInConnect) {
                    if (receiver != null) {
                        receiver.unregister();
                    }
                    persistenceQueue.add(new QueryRequest(-1, -1, null, false));
                }
            }

            // A message broadcast for this dialog unregisters its receiver but keeps the map
            // entry, so updateFetchHistoryListener sees it as no longer registered and skips the
            // retry.
            private void onDialogReceived(String dialogId, Context context, Intent intent) {
                ReceiverRegistration dialogReceiver = dialogReceivers.get(dialogId);
                if (dialogReceiver != null) {
                    dialogReceiver.unregister();
                }
            }

            // Consumes queue items until all indexes are done or a stop condition hits. The
            // finally block always runs: it closes the session and either finishes now or leaves
            // finishing to the last resolve-message callback.
            @Override
            public void run() {
                QueryRequest req = null;
                boolean isTimeOut = false;
                // set on timeout or failure; the history fetch is then reported as not completed
                Exception error = null;
                List<Callback2<Void, Exception>> resolveCallbacks = new ArrayList<>();
                // Held in an array so the anonymous resolve callbacks can read it; set in finally
                // only when resolve callbacks remain, which is what lets the last of them call
                // finishFetch.
                final boolean[] finishDeferred = new boolean[1];

                try {
                    registerReceiver();

                    SparseIntArray queryMaps = new SparseIntArray(brandConversationsSize);

                    // loop until persistenceQueue finish adding items AND all requests from persistenceQueue are finished.
                    boolean allQueriesDone = false;
                    while (!allQueriesDone) {
                        // Checked on each pass, so losing network during a session throws and
                        // lands in the catch with error set.
                        if (!NetworkUtils.isConnected()) {
                            Logger.instance.debug(TAG, "Can't fetch history from server. no network. ");
                            throw new IllegalStateException("Can't fetch history from server.  no network.");
                        }

                        // Five seconds without any item ends the session as a timeout, even if
                        // some indexes are still counting.
                        QueryRequest polledReq = persistenceQueue.poll(5, TimeUnit.SECONDS);
                        if (polledReq != null) {
                            // listen to each dialog of the conversation to know whether it got messages
                            ConversationPayload payload = polledReq.payload;
                            if (payload != null && payload.dialogs != null) {
                                for (ConversationMapper mapper : payload.dialogs) {
                                    String dialogId = mapper.dialogId;
                                    synchronized (dialogReceivers) {
                                        // One receiver per dialog ID; a dialog seen again in a
                                        // later item keeps its first receiver.
                                        if (dialogReceivers.get(dialogId) == null) {
                                            ReceiverRegistration receiver = new ReceiverRegistration.Builder()
                                                    .addAction(DialogConstants.SEND_MESSAGE.getAction() + dialogId)
                                                    .build((context, intent) -> onDialogReceived(dialogId, context, intent));
                                            dialogReceivers.put(dialogId, receiver);
                                        }
                                    }
                                }
                            }
                            Logger.instance.debug(TAG, "waitFetchConversationFinished: didDialogGetMessages == " + dialogReceivers.size());
                            // req ends as the last item polled, including the -1 sentinel, whose
                            // null payload means no retries later; finishFetch and the retries use
                            // it.
                            req = polledReq;
                        }

                        // in case there was no messages until now and we waited until timeout
                        if (polledReq != null && polledReq.index != -1) {
                            // Running sum per index. Example: a message query +1 and a user-detail
                            // +1 give 2, then two -1 results give 1 and 0; a single 0 delta from
                            // fetchConversationDialogs gives 0 straight away.
                            int reqsToDecrement = queryMaps.get(polledReq.index) + polledReq.delta;
                            boolean status = polledReq.succeeded;
                            queryMaps.put(polledReq.index, reqsToDecrement);

                            Logger.instance.debug(TAG, "query maps requests " + queryMaps.toString() + " new value = " + reqsToDecrement + " addResolveMessage = " + isAddResolveMessage + " success = " + status);
                            if (reqsToDecrement == 0) {
                                ConversationPayload conversationPayload = polledReq.payload;

                                // status is only the flag of the item that brought the count to
                                // zero, so an earlier failed request does not stop resolve
                                // messages if the last one succeeded.
                                if (status && isAddResolveMessage && hasClosedDialog(conversationPayload)) {
                                    final QueryRequest finalReq = req;
                                    Callback2<Void, Exception> callback = new Callback2<Void, Exception>() {
                                        @Override
                                        public void onError(Exception e) {
                                            Logger.instance.warnWithCause(TAG, "Failed adding resolve message.", e);
                                            removeAndFinish();
                                        }

                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            removeAndFinish();
                                        }

                                        // Finishes the session only when three things hold: this
                                        // was the last pending resolve callback, run has already
                                        // deferred its finish, and the loop ended normally
                                        // (queryMaps is cleared only then). Otherwise run's
                                        // finally block or a later callback handles the finish.
                                        private void removeAndFinish() {
                                            boolean isLast;
                                            synchronized (resolveCallbacks) {
                                                resolveCallbacks.remove(this);
                                                isLast = resolveCallbacks.isEmpty() && finishDeferred[0] && queryMaps.size() == 0;
                                            }
                                            if (isLast) {
                                                finishFetch(finalReq, false);
                                            }
                                        }
                                    };

                                    synchronized (resolveCallbacks) {
                                        resolveCallbacks.add(callback);
                                    }
                                    addResolveMessage(polledReq, callback);
                                }
                                // Checked only when some index hits zero, since no index can
                                // become done at any other step.
                                allQueriesDone = allQueriesDone(queryMaps);
                            }
                        } else {
                            Logger.instance.warn(TAG, "Fetching history thread was interrupted or timeout expired");
                            // A null poll or the -1 sentinel sets an error and the timeout flag;
                            // the loop ends, and a syncConversations session marks the brand's
                            // fetch as failed.
                            error = new NullPointerException();
                            isTimeOut = true;
                            allQueriesDone = true;
                        }
                    }
                    // Emptying the counts is one of the conditions removeAndFinish checks; on the
                    // exception path the map keeps its entries.
                    queryMaps.clear();

                } catch (Exception e) {
                    Logger.instance.warnWithCause(TAG, "Failed fetching messages from history: ", e);
                    error = e;
                    isTimeOut = true;
                } finally {
                    // From now on offerToQueue throws for this queue, so late results from
                    // producers are logged and dropped instead of waiting on a queue nobody
                    // drains.
                    queueFinishedStatus.put(persistenceQueue.hashCode(), true);
                    synchronized (requestedAgents) {
                        // requestedAgents is cleared only when no other session is still marked
                        // running, so concurrent sessions keep their deduplication.
                        if (!queueFinishedStatus.containsValue(false)) {
                            requestedAgents.clear();
                        }
                    }

                    if (receiver != null) {
                        receiver.unregister();
                    }

                    // fetchConversation sessions pass false, so they always set the flag to false;
                    // a syncConversations session sets it to true only when an error occurred.
                    services.conversationsManager.setConversationFetchFailed(brandId, bringConversationLogon && error != null);

                    boolean waitForResolve;
                    synchronized (resolveCallbacks) {
                        waitForResolve = !resolveCallbacks.isEmpty();
                        // Setting the flag under the same lock that removeAndFinish uses keeps the
                        // choice between finishing here and finishing in the last callback
                        // consistent.
                        finishDeferred[0] = waitForResolve;
                    }
                    if (waitForResolve) {
                        Logger.instance.debug(TAG, "Finished fetching messages from history but we are still waiting for Resolve messages to be added to DB...");
                    } else {
                        finishFetch(req, isTimeOut);
                    }
                }
            }

            // Marks the brand's history updated once, and only while the brand exists and is
            // connected, then runs the receiver cleanup and retries in updateFetchHistoryListener
            // with the timeout flag.
            protected void finishFetch(QueryRequest req, boolean isTimeOut) {

                if (services.connectionManager.getBrand(brandId) != null &&
                        !services.connectionManager.getBrand(brandId).isHistoryUpdated() &&
                        services.connectionManager.isConnected(brandId)) {
                    services.connectionManager.getBrand(brandId).setHistoryUpdated(true);
                }
                updateFetchHistoryListener(req, isTimeOut);
                Logger.instance.debug(TAG, "Finished fetching messages from history ! ");
            }
        }).start();
    }

    /**
     * Queues the start of requests for an index; the item always carries a true status. An
     * InterruptedException, including the one raised for a finished session, is logged and the
     * item dropped.
     */
    private void enqueueQuery(BlockingQueue<QueryRequest> queue, int queryIndex, ConversationPayload payload, int num) {
        try {
            Logger.instance.debug(TAG, "#" + queryIndex + " Adding " + num + " to queue");
            this.offerToQueue(queue, new QueryRequest(queryIndex, num, payload, true));
        } catch (InterruptedException ex) {
            Logger.instance.errorWithCause(TAG, ErrorCode.ERR_00000067, "#" + queryIndex + " Problem adding to query messages queue", ex);
        }
    }

    /**
     * Same as enqueueQuery but carries the result status; callers pass -1 for a finished request.
     */
    private void enqueueResult(BlockingQueue<QueryRequest> queue, int queryIndex, ConversationPayload payload, int num, boolean status) {
        try {
            Logger.instance.debug(TAG, "#" + queryIndex + " Adding " + num + " to queue");
            this.offerToQueue(queue, new QueryRequest(queryIndex, num, payload, status));
        } catch (InterruptedException ex) {
            Logger.instance.errorWithCause(TAG, ErrorCode.ERR_00000068, "#" + queryIndex + " Problem adding to query messages queue", ex);
        }
    }

    /**
     * Offers in 500 ms slices while the queue is full and checks between tries whether the session
     * has ended, so a producer stops waiting within about half a second after the thread finishes.
     */
    private void offerToQueue(BlockingQueue<QueryRequest> queue, QueryRequest req) throws InterruptedException {
        checkQueueNotFinished(queue);
        while (!queue.offer(req, 500, TimeUnit.MILLISECONDS)) {
            checkQueueNotFinished(queue);
        }
    }

    /**
     * Throws when the queue has no entry or is marked finished; InterruptedException lets both
     * enqueue methods handle it like an interrupt.
     */
    private void checkQueueNotFinished(BlockingQueue<QueryRequest> queue) throws InterruptedException {
        Boolean isFinished = queueFinishedStatus.get(queue.hashCode());
        if (isFinished == null || isFinished) {
            throw new InterruptedException("Query session was already finished");
        }
    }

    /**
     * Forgets all per-dialog fetch states, so any dialog marked STARTED can be fetched again.
     */
    public static void clearDialogRequestStatus() {
        Logger.instance.debug(TAG, "clearDialogRequestStatusMap");
        dialogFetchStatus.clear();
    }

    /**
     * Fetches one conversation's dialogs in a session of one index (0). Each messaging dialog not
     * already STARTED is marked STARTED and gets a message query plus an agent-details request for
     * its assigned agent; non-messaging dialogs only get their cobrowse sequence reset to 0. If no
     * dialog is selected, nothing is queued and the history thread ends through its five-second
     * timeout. localValue turns resolve messages on.
     */
    private void fetchConversation(Conversation conversation, ArrayList<ConfigRecord> onDbAgents, boolean instant, boolean localValue) {
        // Capacity equals the number of dialogs given; producers wait in offerToQueue if the
        // thread lags.
        BlockingQueue<QueryRequest> queryRequestsQueue = new ArrayBlockingQueue<QueryRequest>(onDbAgents.size());
        ArrayList<ConfigRecord> addReq = new ArrayList<>();

        // The lock makes the check-and-mark on dialogFetchStatus atomic among calls on this
        // instance, so two refreshes do not both start the same dialog.
        synchronized (this) {
            for (ConfigRecord agent : onDbAgents) {
                if (agent != null && agent.getDialogId() != null) {
                    if (dialogFetchStatus.get(agent.getDialogId()) != RequestState.STARTED) {
                        if (agent.getChannelType() == ChannelDefinitions.ChannelType.MESSAGING) {
                            addReq.add(agent);
                            dialogFetchStatus.put(agent.getDialogId(), RequestState.STARTED);
                        } else {
                            services.dialogManager.updateCobrowseSequence(agent, 0);
                        }

                    } else {
                        Logger.instance.info(TAG, "fetchConversation: Ignore request for dialogId: : " + agent.getDialogId());
                    }
                }
            }
        }

        // Must come before the thread start and any offer; otherwise checkQueueNotFinished finds
        // no entry and rejects the items.
        queueFinishedStatus.put(queryRequestsQueue.hashCode(), false);

        startFetchHistoryThread(conversation.getBrandId(), 1, queryRequestsQueue, localValue, false);

        for (ConfigRecord dialog : addReq) {
            if (dialog != null) {
                String agentIdToPull = dialog.getAssignedAgentId();

                // Overwrites the value from any syncConversations session; index 0 is below 1, so
                // resolve messages here are never flagged as beyond it.
                numConversationsToUpdate = 1;
                ConversationPayload conversationPayload = new ConversationPayload(conversation.getBrandId(), conversation, addReq);
                // Conversations that getConversationMode assigns to UMS by their end timestamp
                // query from the last sequence; all others use the INCA request.
                final ConversationSource conversationSource = (services.conversationsManager.getConversationMode(conversation.getEndTimestamp()) == ConversationSource.UMS) ? ConversationSource.UMS : ConversationSource.INCA;
                Logger.instance.info(TAG, "Fetching dialog for " + conversation.getConversationId() + " sending request to query unread messages via " + conversationSource.name());
                // All selected dialogs share index 0, so the session ends only after every one of
                // them has reported back.
                sendDialogMessagesQuery(conversationPayload, dialog, queryRequestsQueue, 0, conversationSource);
                agentFetcher.requestAgentDetails(conversation.getTargetId(), new String[]{agentIdToPull}, ParticipantTypes.Role.AGENT, dialog.getDialogId(), false, instant);
            } else {
                String errorMessage = "fetchConversation: Missing open dialog in conversation: " + conversation.getConversationId();
                Logger.instance.error(TAG, ErrorCode.ERR_00000065, errorMessage);
            }
        }
    }

    /**
     * Stores one conversation and, if asked, counts its requests under numOfAgent. An open
     * conversation is created, all its dialogs are saved, its open dialog is made active and its
     * TTR is set before detail and message queries start. A closed one is handed to
     * handleConversationClose, whose result drives fetchConversationDialogs asynchronously. Any
     * other state stores nothing and queues nothing, so with bringMessagesData that index never
     * reaches zero and the session ends by timeout.
     */
    private void processConversation(ConversationPayload payload, boolean bringMessagesData, BlockingQueue<QueryRequest> queryRequestsQueue, int numOfAgent, ConversationSource conversationSource) {
        switch (payload.state) {
            case OPEN:
                services.conversationsManager.createConversationFromEvent(payload);

                ArrayList<ConfigRecord> dialogs = DialogManager.createDialogs(payload);
                ConfigRecord dialog = DialogManager.getOpenDialog(dialogs);
                for (ConfigRecord agent : dialogs) {
                    services.dialogManager.saveCurrentDialog(agent);
                }
                services.dialogManager.setActiveDialog(dialog);

                long ttrExpiration = agentFetcher.calculateTtrExpiration(payload.brandId, payload.ttrType, payload.ttrValue, payload.ttrDelay);
                agentFetcher.setTtr(payload.ttrTargetId, ttrExpiration, payload.brandId);

                if (dialog != null) {
                    Logger.instance.debug(TAG, "We have a new Current Dialog! " + dialog.getDialogId() + ". Sending request to query messages"
                            + " and update assigned agent details");
                }

                // Detail requests are queued before the message query, so this index holds the
                // user-detail +1 deltas first.
                queueRequests(payload, bringMessagesData, queryRequestsQueue, numOfAgent);

                if (bringMessagesData) {
                    sendDialogMessagesQuery(payload, dialog, queryRequestsQueue, numOfAgent, conversationSource);
                }
                break;
            // The dialog work runs only when the close result arrives, so this index may get its
            // +1 items after later indexes have already been counted.
            case CLOSE:
                services.conversationsManager.handleConversationClose(payload, false)
                        .onResult(lastConversation -> {
                            fetchConversationDialogs(payload, bringMessagesData, conversationSource, queryRequestsQueue, numOfAgent, lastConversation);
                        })
                        .execute();
                break;
            default:
                break;
        }
    }

    /**
     * Requests details for one participant at most once while sessions are running. Only when
     * messages are brought is the request counted: a +1 is queued before the call, and the
     * callback queues a -1 with a true status on success and on error alike, so failed lookups do
     * not count as failures.
     */
    private void requestUserData(ConversationPayload payload, String userId, ParticipantTypes.Role role, boolean bringMessagesData, BlockingQueue<QueryRequest> queryRequestsQueue, int numOfAgent) {
        // requestedAgents removes duplicate user-detail requests across conversations in one
        // session. The history thread clears it once no session is still running.
        boolean isNewUser;
        synchronized (requestedAgents) {
            isNewUser = !requestedAgents.contains(userId);
            requestedAgents.add(userId);
        }
        if (isNewUser) {

            Callback2<AgentInfo, Exception> callback = null;
            if (bringMessagesData) {
                Logger.instance.debug(TAG, "Bringing user data for conversation index: " + numOfAgent + " agent: " + userId);
                this.enqueueQuery(queryRequestsQueue, numOfAgent, payload, 1);
                callback = new Callback2<AgentInfo, Exception>() {
                    @Override
                    public void onError(Exception e) {
                        Logger.instance.debug(TAG, "onError Bringing user data for conversation index: " + numOfAgent);
                        FetchConversationManager.this.enqueueResult(queryRequestsQueue, numOfAgent, payload, -1, true);
                    }

                    @Override
                    public void onSuccess(AgentInfo o) {
                        Logger.instance.debug(TAG, "onSuccess Bringing user data for conversation index: " + numOfAgent);
                        FetchConversationManager.this.enqueueResult(queryRequestsQueue, numOfAgent, payload, -1, true);
                    }
                };
            }
            // With callback null no -1 will come, which matches the missing +1 when messages are
            // not brought.
            agentFetcher.requestUserDetails(payload.targetId, new String[]{userId}, role, null, false, true, callback);
        }
    }

    /**
     * Does nothing when req or its payload is null. The given listener handles the result, so this
     * retry queues nothing to any session.
     */
    private void retryTimedOutQuery(QueryRequest req, String dialogID, TaskErrorListener listener) {
        if (req != null && req.payload != null) {
            Logger.instance.logWithCategory(TAG, LogCategory.DIALOGS, "QueryRequest timed out - ERR_00000066");
            QueryMessagesRequest retryQueryTask = new QueryMessagesRequest(services, req.payload.brandId, req.payload.conversationId, dialogID, true);
            retryQueryTask.setResponseCallback(listener);
            retryQueryTask.execute();
        }
    }

    /**
     * Null and empty lists are treated alike.
     */
    private boolean isListEmpty(List<ConversationPayload> incaConversations) {
        return incaConversations == null || incaConversations.size() == 0;
    }

    // Start public methods --------------------------------------------------------------------------------------------------------------------------

    /**
     * Fetches the dialogs and messages of the given conversation again.
     */
    public void refreshConversation(final Conversation conversation) {
        // In-memory dialogs are used first; the database is read only when none are cached, and
        // that path continues asynchronously in refreshFromDatabase.
        final ArrayList<ConfigRecord> onDbAgents = services.dialogManager.getDialogsByConversation(conversation.getConversationId());
        if (onDbAgents.size() == 0) {
            Logger.instance.debug(TAG, "refreshConversation: dialogs not found in memory, checking database...");
            services.dialogManager.loadDialogsByConversationAsync(conversation.getConversationId())
                    .onResult(agents -> {
                        refreshFromDatabase(conversation, agents);
                    })
                    .execute();
        } else {
            Logger.instance.debug(TAG, "refreshConversation: dialogs found in memory. Re-fetch conversation: " + conversation.getConversationId());
            this.fetchConversation(conversation, onDbAgents, true, false);
        }
    }

    /**
     * Refreshes a conversation whose dialogs were missing on an earlier refresh.
     *
     * @param conversationID The to conversationID
     */
    public void refreshPendingConversation(String conversationID) {
        // The pending entry is removed before refreshing; if dialogs are still missing,
        // refreshFromDatabase puts it back.
        if (conversationID != null && conversationsToRefresh != null) {
            final Conversation conversation = conversationsToRefresh.get(conversationID);
            if (conversation != null) {
                conversationsToRefresh.remove(conversationID);
                refreshConversation(conversation);
            }
        }
    }

    /**
     * Fetches the given dialogs if the brand is connected.
     *
     * @param conversation The relevant conversation
     * @param agents       The relevant dialogs for the conversation
     */
    public void fetchDialogsIfConnected(Conversation conversation, ArrayList<ConfigRecord> agents) {
        // When the brand is offline nothing is fetched and history is reported unavailable;
        // otherwise the fetch runs with resolve messages enabled and instant unset.
        if (!services.connectionManager.isConnected(conversation.getBrandId())) {
            Logger.instance.info(TAG, "Brand is not connected. can't fetch dialog for " + conversation.getConversationId());
            services.formManager.notifyHistoryAvailability(false);
            return;
        }
        fetchConversation(conversation, agents, false, true);
    }

    /**
     * The entry point for conversation sync flow. Conversations passed here will be saved to the DB and if needed we will also query for messages of each conversation if needed.
     *
     * @param brandId        The current brand ID
     * @param conversations  The list of conversations from UMS to sync
     * @param conversations2 The list of conversations from INCA to sync
     */
    public void syncConversations(String brandId, List<ConversationPayload> conversations, List<ConversationPayload> conversations2) {
        // With nothing from either source no thread is started: history counts as updated only
        // when the network is up, and the fetch counts as failed only when it is down.
        if (isListEmpty(conversations) && isListEmpty(conversations2)) {
            synchronized (services.connectionManager) {
                Brand brandConversation = services.connectionManager.getBrand(brandId);
                if (brandConversation != null) {
                    final boolean hasNetwork = NetworkUtils.isConnected();
                    brandConversation.setHistoryUpdated(hasNetwork);
                    services.conversationsManager.setConversationFetchFailed(brandId, !hasNetwork);
                }
            }
            services.formManager.notifyHistoryAvailability(true);
            return;
        }
        int brandConversationsSize = 0;

        if (!isListEmpty(conversations)) {
            brandConversationsSize += conversations.size();
        }

        if (!isListEmpty(conversations2)) {
            brandConversationsSize += conversations2.size();
        }

        // Example: 1 UMS and 0 INCA conversations give 1; 3 and 4 give 2.
        brandConversationsSize = Math.min(this.historyQueryLimit, brandConversationsSize);

        numConversationsToUpdate = brandConversationsSize;

        if (brandConversationsSize > 0) {
            int numOfAgent = 0;
            // Sized for one message query and one detail request per index; extra items make
            // producers wait in offerToQueue until the thread drains some.
            BlockingQueue<QueryRequest> queryRequestsQueue = new ArrayBlockingQueue<>(brandConversationsSize * 2); //x2 for users data

            queueFinishedStatus.put(queryRequestsQueue.hashCode(), false);

            // Started before any conversation is processed, so the thread is already polling when
            // the first items arrive.
            startFetchHistoryThread(brandId, brandConversationsSize, queryRequestsQueue, true, true);

            if (conversations != null) {
                for (ConversationPayload currConv : conversations) {

                    // Indexes go to conversations in processing order, UMS first, so only the
                    // first brandConversationsSize processed conversations query messages; later
                    // ones are still saved.
                    boolean bringMessagesData = numOfAgent < brandConversationsSize;

                    // for closed conversation from UMS, check if any of them exists in Inca list by cid. if it is already exist in
                    // inca list and INCA is the source of conversation, ignore UMS conversation.
                    boolean ignoreUMSconversation = currConv.state == ConversationState.CLOSE
                            && isConversationPresentInHistory(currConv, conversations2)
                            && services.conversationsManager.getConversationMode(currConv.closeTimestamp) == ConversationSource.INCA;

                    // A skipped UMS conversation takes no index, so it does not use up the query
                    // limit.
                    if (!ignoreUMSconversation) {
                        Logger.instance.debug(TAG, "Saving conversation #" + numOfAgent + " source: " + ConversationSource.UMS + ". bringing messages: " + bringMessagesData);
                        processConversation(currConv, bringMessagesData, queryRequestsQueue, numOfAgent, ConversationSource.UMS);
                        numOfAgent++;
                    }
                }
            }

            if (conversations2 != null) {
                for (ConversationPayload currConv : conversations2) {

                    boolean bringMessagesData = numOfAgent < brandConversationsSize;
                    Logger.instance.debug(TAG, "Saving conversation #" + numOfAgent + " source: " + ConversationSource.INCA + ". bringing messages: " + bringMessagesData);
                    processConversation(currConv, bringMessagesData, queryRequestsQueue, numOfAgent, ConversationSource.INCA);
                    numOfAgent++;
                }
            }

            Logger.instance.debug(TAG, "Finished updating conversations in DB. waiting for query messages responses (if there is))");
        } else {
            int numOfAgent = 0;
            // No queue exists here; with bringMessagesData false nothing is enqueued, so the null
            // queue is not read. onDbUpdateFinished then marks history updated on a background
            // task.
            for (ConversationPayload currConv : conversations) {
                processConversation(currConv, false, null, numOfAgent, ConversationSource.UMS);
                numOfAgent++;
            }
            for (ConversationPayload currConv : conversations2) {
                processConversation(currConv, false, null, numOfAgent, ConversationSource.INCA);
                numOfAgent++;
            }
            TaskRunner.execute(() -> onDbUpdateFinished(brandId));
        }
    }

    // End public methods --------------------------------------------------------------------------------------------------------------------------

    protected void initServices() {
        // Runs from the constructor, so both helpers exist before any public method is called.
        agentFetcher = new AuthRequester(services);
        resolveMessageSender = new ConversationCloser(services);
    }

    /**
     * Decides which query type sendDialogMessagesQuery uses and whether a UMS conversation ID is
     * registered.
     */
    public enum ConversationSource {
        UMS,
        INCA
    }

    /**
     * Receives the command and original error when re-authentication ends in AUTH_FAILED.
     */
    private interface AuthRetryCallback {
        void onAuthFailed(Command command, Throwable throwable);
    }

    /**
     * One item on a session queue.
     */
    private class QueryRequest {
        /**
         * Conversation index in the session, or -1 for the socket sentinel that stops the thread.
         */
        int index;
        /**
         * Change to the index's pending count: +1 when a request starts, -1 when it ends, and 0 to
         * register an index with nothing pending.
         */
        int delta;
        ConversationPayload payload;
        boolean succeeded;

        public QueryRequest(int queryIndex, int num, ConversationPayload payload, boolean status) {
            this.index = queryIndex;
            this.delta = num;
            this.payload = payload;
            this.succeeded = status;
        }
    }
}
