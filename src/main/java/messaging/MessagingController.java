/*
 * Holds the messaging components for one process and routes sending, resending, closing, file
 * transfer and history clearing through them. initSdk builds the components in initComponents,
 * loads the masked-message strings, runs a one-time legacy cleanup, starts the connection service
 * and schedules a response handler, and shutdown clears them again. Public send paths get a
 * MessageValidator from getConsumerHelper, check the connection and dialog state, then build
 * command objects and execute them, often on a TaskRunner thread. File transfers either go to
 * BackgroundActionsService as intents or run in-process through backgroundManager, depending on a
 * flag read at init. Most methods use fields that initComponents assigns, so initSdk must run
 * before them.
 */
package messaging;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;

import auth.AuthMode;
import auth.AuthParams;

import app.callback.ErrorCallback;

import com.evdedex.messaging.background.BackgroundActionsService;
import com.evdedex.messaging.background.BackgroundManager;

import commands.CloseDialogTask;
import commands.ConnectCommand;
import app.call.EndCallTask;
import app.call.ReadAckRequest;
import app.call.ResendMessageCommand;
import app.call.ResendURLMessageCommand;
import app.call.ResolveConversationCommand;
import app.call.SendDirectCommand;
import commands.SendEventCommand;
import app.call.SendMessageCommand;
import app.call.SendMessageWithURLCommand;
import app.call.SendPciTask;
import app.call.StartConversationCommand;
import app.call.SubmitFormTask;

import completion.CompletionCallback;

import config.Config;

import app.consumer.ConsumerManager;
import app.consumer.PreferenceStore;

import app.content.FileUtils;
import app.content.LocalBroadcast;
import app.content.MaskedMessage;
import app.content.MessageValidator;
import app.content.LocaleManager;
import app.content.PendingRecords;
import app.content.ProtocolVersion;

import app.conversation.AgentInfo;
import conversation.AgentProfile;
import app.conversation.AuthRequester;
import app.conversation.ChatMessage;
import app.conversation.Conversation;
import app.conversation.ConversationRepository;
import app.conversation.DeviceRecord;
import app.conversation.DialogManager;
import app.conversation.ConfigRecord;
import app.conversation.EventQueue;
import app.content.FileStorage;
import app.conversation.FormMessage;
import app.conversation.MessageManager;
import app.conversation.PushRegistry;

import chat.core.VersionedText;

import engagement.EngagementItem;
import app.identity.MonitoringIdentity;

import errors.codes.ErrorCode;

import forms.FormResponse;

import core.AppContext;
import core.Callback2;
import infra.ConfigEntry;
import app.sdk.ConfigSource;
import core.CallListener;
import push.ParticipantInfo;
import app.sdk.PusherMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import chat.profile.JsonArrayHolder;

import callback.AuthCallback;

import logging.LogCategory;
import logging.Logger;

import app.monitoring.MonitoringFacade;

import app.offline.OfflineManager;
import app.offline.OfflineMessagingController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.monitoring.params.MonitoringParamsCache;

import push.PusherManager;

import chat.pusher.RegisterPusherCommand;
import chat.pusher.UnreadStateProvider;
import chat.pusher.UnregisterPusherCommand;

import com.dalribex.R;

import auth.AuthResult;

import callbacks.ErrorType;
import callbacks.ResultCallback;

import runtime.SdkRuntime;

import scheduler.TaskScheduler;

import sde.SdeData;

import session.AccountResolver;
import session.DialogActions;
import session.MessageEventsManager;
import session.NavigationHandler;

import app.statemachine.QueueBase;
import app.statemachine.StateSource;

import app.dialog.AcceptStatus;
import app.model.ConversationState;
import app.model.DialogState;
import app.model.DialogType;
import app.model.TtrType;

import app.conversation2.SubscriptionManager;

import threading.TaskRunner;

import upload.FileExtensions;
import upload.FileType;

import data.ext.VersionUtils;

import messaging.welcome.MessageRepository;

/**
 * Provides the ResponseFactory hooks createResponse and canHandle, which gate on the socket,
 * conversation and brand state held here.
 */
public class MessagingController implements ResponseFactory {

    /**
     * Tag passed to the Logger calls in this class.
     */
    private static final String LOGGER_MESSAGING = "Messaging";

    /**
     * Receives the profile built in sendAgentProfileUpdate; it is created with the object, so it
     * exists even before initSdk.
     */
    public AppSettings agentProfileSender = new AppSettings();
    /**
     * Built last in initComponents, from listeners and sync objects of other managers; it is null
     * until then, and resendMessage checks for that.
     */
    private OfflineManager           chatStateManager;
    /**
     * Read from config in initComponents. When true, uploads, downloads and re-uploads are sent to
     * BackgroundActionsService as intents. When false, they run in-process through
     * backgroundManager.
     */
    private boolean                  uploadUsingService;
    private Notification.Builder     notificationBuilder          = null;
    private Notification.Builder     secondaryNotificationBuilder = null;
    private PendingIntent            pendingIntent                = null;
    /**
     * This field and the public managers below it are assigned in initComponents and stay null
     * until initSdk has run.
     */
    public  ConversationRepository   conversationsManager;
    public  DialogManager            dialogManager;
    public  EventQueue               serviceState;
    public  MessageManager           formManager;
    public  MessageEventsManager     messageEventsManager;
    /**
     * Its record queue is emptied in onMoveToBackground.
     */
    private PendingRecords           dialogRecordStore;
    /**
     * Set to null by shutdown after it is shut down, so a second shutdown skips it.
     */
    private MessageRepository        pushManager;
    public  FileStorage              storage;
    /**
     * Taken from the init attribute's key and returned by getBrandId; initSdk with a null
     * attribute keeps the previous value.
     */
    private String                   accountId;
    /**
     * Recreated on init, cleared on shutdown.
     */
    public  AccountResolver          accountResolver;
    /**
     * This cap and the two below come from config and are passed per file kind to
     * backgroundManager.removeOlderFiles.
     */
    private int                      maxStoredImages;
    private int                      maxStoredVoiceFiles;
    private int                      maxStoredDocuments;
    private boolean                  enableStructuredContent;
    /**
     * Built lazily by getConsumerHelper and not keyed by brand: once built, the same validator is
     * returned for every brandId until loadMaskedStrings or shutdown sets it back to null.
     */
    private MessageValidator         consumerHelper;
    /**
     * Cleared on shutdown.
     */
    private NavigationHandler        appConfig;
    /**
     * Both strings are loaded from resources in loadMaskedStrings and passed to the
     * MessageValidator that getConsumerHelper builds.
     */
    private String                   realTimeMaskedMessage;
    private String                   maskedSystemMessage;
    /**
     * Recreated on init, released on shutdown.
     */
    public  DialogActions            connectionManager;
    private BackgroundManager        backgroundManager;
    /**
     * Only stored by setActive and reported by isActive.
     */
    private boolean                  active;
    private SubscriptionManager      uiState;
    /**
     * Set by setConversationView and initBrand; the engagement callback writes the new engagement
     * id into its entry.
     */
    private ConfigSource             conversationView;
    /**
     * Preference key for the history-cleared flag, stored under a scope named by the brand id.
     */
    private final String clearHistoryKey = "KEY_DID_CLEAR_HISTORY";

    /**
     * Asks MonitoringFacade for a new engagement using the cached monitoring identities and entry
     * points, then stores the first returned engagement's id in the current conversation view's
     * entry. Without cached params the request is still sent, with an empty identity list and null
     * entry points.
     */
    private void fetchNewEngagement() {
        MonitoringFacade controller = MonitoringFacade.INSTANCE;
        MonitoringParamsCache params = controller.getMonitoring().getParamsCache();
        ArrayList<MonitoringIdentity> visitorMonitorings = new ArrayList<>();
        JSONArray engagementAttributes = null;
        if (params != null) {
            visitorMonitorings = params.getMonitoringIdentities();
            engagementAttributes = params.getEntryPoints();
        }
        // Only the entry-points slot of SdeData is filled; the other two arguments are null.
        SdeData sde = new SdeData(null, engagementAttributes, null);

        controller.fetchEngagement(AppContext.instance.getContext(), visitorMonitorings, sde, null, new ResultCallback() {
            @Override
            public void onError(@NonNull ErrorType errorType, Exception e) {
                // An error without an exception is not logged.
                if ( e != null ) {
                    Logger.INSTANCE.warn(LOGGER_MESSAGING, "getNewEngagement: onError " + errorType + " " + e.getMessage());
                }
            }

            @Override
            public void onSuccess(@NonNull AuthResult authResult) {
                Logger.INSTANCE.debug(LOGGER_MESSAGING, "new Engagement received" + Logger.INSTANCE.format(authResult));
                // The view is read when the result arrives, not when the request started, so a
                // view set in between is the one that gets the id.
                ConfigSource engagementAttributes = getConversationView();

                List<EngagementItem> engagements = authResult.getEngagements();
                if (engagements != null && !engagements.isEmpty()) {
                    // Only the first engagement is used, and any further items are ignored.
                    EngagementItem engagementItem = engagements.get(0);
                    // Any exception in this block is logged as a warning and not rethrown. That
                    // includes a view that is null at this point.
                    try {
                        ConfigEntry engagement = engagementAttributes.getEntry();
                        if (engagement != null) {
                            engagement.setEngagementId(engagementItem.getId());
                            engagementAttributes.setEntry(engagement);
                        }
                    } catch (Exception e) {
                        Logger.INSTANCE.warn(LOGGER_MESSAGING, String.valueOf(e));
                    }
                }
            }
        }, true);
    }

    /**
     * Returns null when sending may proceed, or else the first reason found. NO_NETWORK is
     * returned when the socket for the second argument is closed and the offline manager is not
     * logged in. NOT_ACTIVE is returned when no conversation is open for the first argument.
     * Example: an open socket with no open conversation gives NOT_ACTIVE, while a closed socket
     * with the offline manager logged in passes the network check.
     */
    private ChatBlockReason checkSendPreconditions(final String brandId, final String conversationId) {
        ChatBlockReason reason = null;
        if (!connectionManager.isConnected(conversationId) && !getChatStateManager().isLoggedIn()) {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "Socket is not open");
            reason = ChatBlockReason.NO_NETWORK;
        } else if (!conversationsManager.isConversationOpen(brandId)) {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "There's no active dialog");
            reason = ChatBlockReason.NOT_ACTIVE;
        }
        return reason;
    }

    /**
     * Takes invitationId from the stored server JSON and resends that form. JSONObject.getString
     * throws when the key is absent, so a missing id ends in the catch, and only an empty value
     * reaches the warning below.
     */
    private void resendSecureForm(final String eventId, final String serverMessage) {
        String invitationId;
        try {
            invitationId = new JSONObject(serverMessage).getString("invitationId");
        } catch (JSONException e) {
            Logger.INSTANCE.errorWithCode(LOGGER_MESSAGING, ErrorCode.ERR_00000070,
                                          "Failed to parse message JSON while re-sending Secure Form.", e);
            return;
        }
        if (TextUtils.isEmpty(invitationId)) {
            Logger.INSTANCE.warnWithCode(LOGGER_MESSAGING, ErrorCode.ERR_00000071,
                                         "invitationID was null while re-sending Secure Form.");
        } else {
            resendFormWithId(invitationId, eventId);
        }
    }

    /**
     * Null means sending is allowed. A null or inactive config gives NOT_ACTIVE. An active
     * POST_SURVEY dialog gives POST_SURVEY_IN_PROGRESS. Any other active dialog gives null.
     */
    private ChatBlockReason getBlockingState(final ConfigRecord config) {
        return config == null || !config.isActive() ? ChatBlockReason.NOT_ACTIVE :
                (config.getType() == DialogType.POST_SURVEY ? ChatBlockReason.POST_SURVEY_IN_PROGRESS : null);
    }

    /**
     * Rebuilds the submission payload of a stored form, masks it with the brand's validator and
     * sends it, then marks the form's message SUBMITTED. When no validator or masked entry is
     * available, the form is set to ERROR and its message is marked ERROR. A JSON failure while
     * building the payload is only logged.
     */
    private void resendFormWithId(final String invitationId, final String eventId) {
        FormMessage message = formManager.formStore.getForm(invitationId);
        if (message == null) {
            Logger.INSTANCE.warnWithCode(LOGGER_MESSAGING, ErrorCode.ERR_0000006F,
                                         "Failed to re-send form ID " + invitationId + " : form not found in FormsManager.");
        } else {
            try {
                JSONObject obj = new JSONObject();
                obj.put("submissionId", message.getSubmissionId());
                obj.put("invitationId", message.getInvitationId());
                // The submission is recorded before masking, so it is recorded even when the ERROR
                // branch below is taken.
                formManager.formStore.recordSubmission(message.getInvitationId(), message.getSubmissionId());
                ConfigRecord config = dialogManager.loadConfig(message.getDialogId());
                // The brand comes from the form's dialog config; an unknown dialog leaves helper
                // null and leads to the ERROR branch.
                MessageValidator helper = config == null ? null : getConsumerHelper(config.getBrandId());
                MaskedMessage entry = helper == null ? null : helper.validate(obj.toString(), false);
                if (entry != null) {
                    // The database copy is taken before formTitle is added, so it holds only the
                    // two ids, while the server copy also carries the title. Swapping these steps
                    // would store the title too.
                    entry.setDbMessage(obj.toString());
                    obj.put("formTitle", message.getTitle());
                    entry.setServerMessage(obj.toString());
                    // With an event id the send goes through SendDirectCommand carrying that id.
                    // resendSecureFormById passes null, so that path always takes SubmitFormTask.
                    if (!TextUtils.isEmpty(eventId)) {
                        new SendDirectCommand(message, eventId, entry, this).execute();
                    } else {
                        new SubmitFormTask(message, entry, this).execute();
                    }
                    // updatePciState returns early without a change if the form is gone or the
                    // dialog is missing or closed.
                    updatePciState(message.getInvitationId(), message.getDialogId(), ChatMessage.MessageType.AGENT_FORM,
                                   ChatMessage.MessageStatus.SUBMITTED);
                } else {
                    message.setStatus(FormMessage.FormState.ERROR);
                    updatePciState(message.getInvitationId(), message.getDialogId(), ChatMessage.MessageType.AGENT_FORM,
                                   ChatMessage.MessageStatus.ERROR);
                }
            } catch (JSONException e) {
                Logger.INSTANCE.errorWithCode(LOGGER_MESSAGING, ErrorCode.ERR_00000072,
                                              "JSONException while constructing JSON Object.", e);
            }
        }
    }

    /**
     * Registers the brand and its auth params with accountResolver, replaces the conversation view
     * only when one is given, then has connectionManager prepare the brand. reconnect passes a
     * null view, so the current view is kept.
     */
    private void initBrand(String brandId, AuthParams params, ConfigSource view) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "Init brand " + brandId);
        accountResolver.addBrand(brandId);
        accountResolver.setAuthParams(brandId, params);
        if (view != null) {
            setConversationView(view);
        }
        connectionManager.prepareBrand(brandId);
    }

    /**
     * The order matters. accountResolver takes appConfig, so setupAppConfig must run before this.
     * chatStateManager is built last because it takes listeners and sync objects from
     * conversationsManager, dialogManager, formManager and pushManager, which must already exist.
     */
    private void initComponents(Context context) {
        connectionManager = new DialogActions(this);
        accountResolver = new AccountResolver(appConfig);
        formManager = new MessageManager(this);
        conversationsManager = new ConversationRepository(this);
        dialogManager = new DialogManager(this);
        storage = new FileStorage();
        serviceState = new EventQueue();
        messageEventsManager = new MessageEventsManager(this);
        // The config flags and caps read here are fixed until the next initSdk.
        uploadUsingService = Config.getBoolean(R.bool.upload_photo_using_service);
        backgroundManager = new BackgroundManager(this, context);
        enableStructuredContent = Config.getBoolean(R.bool.enable_structured_content);
        uiState = new SubscriptionManager();
        maxStoredImages = Config.getInt(R.integer.max_number_stored_images);
        maxStoredVoiceFiles = Config.getInt(R.integer.max_number_stored_voice_files);
        maxStoredDocuments = Config.getInt(R.integer.max_number_stored_documents);
        dialogRecordStore = new PendingRecords();
        pushManager = MessageRepository.create(this);
        OfflineMessagingController sender = new OfflineMessagingController(this);
        chatStateManager = new OfflineManager(sender, conversationsManager.getListener(), dialogManager.getEventBus(),
                                                    formManager.getOfflineSync(), pushManager);
    }

    /**
     * Takes the brand key, reads the stored previous SDK version, refreshes the locale, builds
     * appConfig and the components, loads the masked strings, runs the one-time cleanup, then
     * starts the connection service and schedules the response handler. cleanupLegacyEncryption
     * uses storage, so it must follow initComponents.
     */
    final void initSdk(Context ctx, Attribute value) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "Initializing...");
        if (value != null) {
            accountId = value.getKey();
        }
        // The third argument is the fallback: the attribute's default value, or null when there is
        // no attribute.
        String oldVersion =
                PreferenceStore.getInstance().getString("SDK_VERSION_PREFERENCE_KEY", "appLevelPreferences",
                                                        value != null ? value.getDefault() : null);
        LocaleManager.getInstance().refresh(ctx);
        setupAppConfig(value);
        initComponents(ctx);
        loadMaskedStrings(ctx);
        cleanupLegacyEncryption(oldVersion, value != null ? value.getKey() : null);
        connectionManager.startService();
        scheduleTasks();
    }

    /**
     * A non-null attribute always rebuilds appConfig from its value and default. With null, an
     * existing appConfig is kept, and one is created only if none exists.
     */
    private void setupAppConfig(Attribute value) {
        if (value != null) {
            appConfig = new NavigationHandler(value.getValue(), value.getDefault());
        } else if (appConfig == null) {
            appConfig = new NavigationHandler();
        }
    }

    /**
     * Last step of the clearAllConversationData chain: after the brand's conversations are
     * deleted, conversationsManager clears all conversations.
     */
    private void onConversationsCleared(Integer count) {
        conversationsManager.clearAllConversations();
    }

    /**
     * Second step of the chain: clears dialogManager, then deletes the brand's conversations and
     * continues with onConversationsCleared.
     */
    private void onDialogsCleared(final String brandId, Integer count) {
        dialogManager.clearAll();
        conversationsManager.deleteConversationsByTarget(brandId).then(this::onConversationsCleared).execute();
    }

    /**
     * First step after the brand's messages are cleared: disposes formManager, then deletes the
     * brand's dialogs and continues with onDialogsCleared for the same brand.
     */
    private void onMessagesCleared(final String brandId, Integer count) {
        formManager.dispose();
        dialogManager.deleteDialogsByTarget(brandId).then(dialogCount -> onDialogsCleared(brandId, dialogCount)).execute();
    }

    /**
     * This helper and the two below log the counts returned by the three deletions that
     * clearHistory starts.
     */
    private static void logRemovedMessages(final Integer count) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "clearHistory: Removed " + count + " messages");
    }

    private static void logRemovedDialogs(final Integer count) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "clearHistory: Removed " + count + " dialogs");
    }

    private static void logRemovedConversations(final Integer count) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "clearHistory: Removed " + count + " conversations");
    }

    /**
     * Runs as the continuation of the message lookup in resendMessage. It loads the dialog config,
     * then dispatches by type: forms go to resendSecureForm, URL and plain messages are masked
     * again and resent by command, and voice, image and document messages are uploaded again. A
     * null message stops before anything is sent.
     */
    private void resendMessageByType(final String dialogId, final ChatMessage.MessageType messageType,
                                     final String eventId, final long fileRowId, final ChatMessage message) {
        // get() waits for the dialog load, and the load happens even when message turns out to be
        // null.
        ConfigRecord config = dialogManager.loadDialogAsync(dialogId).get();
        if (message == null)
            return;
        String serverMessage = message.getText();
        switch (messageType) {
            case CONSUMER_FORM:
                resendSecureForm(eventId, serverMessage);
                break;
            // Both URL types are validated again with masking enabled before
            // ResendURLMessageCommand runs.
            case CONSUMER_URL_MASKED:
            case CONSUMER_URL:
                MaskedMessage entry = getConsumerHelper(config.getBrandId()).validate(serverMessage, true);
                new ResendURLMessageCommand(this, eventId, config.getTargetId(), config.getBrandId(), entry).execute();
                break;
            // Voice uses FileType.VOICE directly, without looking at the content type.
            case CONSUMER_VOICE:
                resendImageMessage(FileType.VOICE, config.getBrandId(), config.getTargetId(), eventId, serverMessage,
                                   message.getTimestamp(), fileRowId);
                break;
            case CONSUMER_DOCUMENT:
            case CONSUMER_IMAGE:
            case CONSUMER_IMAGE_MASKED:
                // The file type comes from the MIME type: MimeTypeMap maps it to an extension, and
                // FileType.fromExtension maps that to a type. A MIME type with no known extension
                // gives null, and the message is not resent.
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension = mime.getExtensionFromMimeType(message.getContentType());
                if (extension != null) {
                    FileType type = FileType.fromExtension(extension);
                    resendImageMessage(type, config.getBrandId(), config.getTargetId(),
                                       eventId, serverMessage, message.getTimestamp(), fileRowId);
                }
                break;
            // Plain messages are resent with their metadata array when there is one. Metadata that
            // fails to parse as a JSON array is logged, and the message is resent without it.
            default:
                MaskedMessage msg = getConsumerHelper(config.getBrandId()).validate(serverMessage, true);
                if (TextUtils.isEmpty(message.getMetadata())) {
                    new ResendMessageCommand(this, eventId, config.getTargetId(), config.getBrandId(), msg).execute();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(message.getMetadata());
                        JsonArrayHolder jsonArrWrapper = new JsonArrayHolder(jsonArray);
                        new ResendMessageCommand(this, eventId, config.getTargetId(), config.getBrandId(), msg, jsonArrWrapper)
                                .execute();
                    } catch (JSONException e) {
                        Logger.INSTANCE.errorWithCode(LOGGER_MESSAGING, ErrorCode.ERR_0000006D, "Failed to parse JSON", e);
                        new ResendMessageCommand(this, eventId, config.getTargetId(), config.getBrandId(), msg).execute();
                    }
                }
                break;
        }
    }

    /**
     * Runs on a TaskRunner thread from sendMessageAsync. A null entry, which comes from a missing
     * validator, or an entry with empty server text is reported as IllegalArgumentException
     * through the callback, if there is one, and nothing is sent.
     */
    private void doSendMessage(final MaskedMessage entry, final String targetId, final String brandId,
                               final JsonArrayHolder jsonHolder, final CallListener callback) {
        if (entry == null || TextUtils.isEmpty(entry.getServerMessage())) {
            Logger.INSTANCE.info(LOGGER_MESSAGING, "cannot send empty message");
            if (callback != null) {
                callback.onFailure(new IllegalArgumentException("cannot send empty message"));
            }
            return;
        }
        SendMessageCommand command = new SendMessageCommand(this, targetId, brandId, entry, jsonHolder);
        command.setListener(callback);
        command.execute();
    }

    /**
     * Called from initSdk; it registers a GeneralResponseHandler bound to this controller with the
     * global TaskScheduler.
     */
    private void scheduleTasks() {
        TaskScheduler.getInstance().schedule(new GeneralResponseHandler(this));
    }

    /**
     * The command constructor takes the original URL before the title and description, and the
     * image URL before the target URL, which is not the order of this method's parameters.
     */
    private void sendUrlMessage(final String targetId, final String brandId, final MaskedMessage entry,
                                final String metadataTitle, final String metadataDescription,
                                final String metadataOriginalUrl, final String metadataTargetUrl,
                                final String metadataImageUrl, final CallListener callback) {
        SendMessageWithURLCommand command = new SendMessageWithURLCommand(this, targetId, brandId, entry,
                                                                          metadataOriginalUrl, metadataTitle, metadataDescription,
                                                                          metadataImageUrl, metadataTargetUrl);
        command.setListener(callback);
        command.execute();
    }

    /**
     * Runs only when a brand key and a stored previous version both exist and
     * VersionUtils.isNewerThan reports the fixed threshold as newer than that version, so a first
     * install with no stored version skips it. It then clears the encryption store, the brand's
     * stored files and its push registration.
     */
    private void cleanupLegacyEncryption(String oldVersion, String brandId) {
        if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(oldVersion) && VersionUtils.isNewerThan("5.18.0", oldVersion)) {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "Encryption cleanup...");
            AppContext.instance.getEncryptionStore().clear();
            storage.clearBrandStorage(brandId);
            PushRegistry.clearRegistration(brandId, null);
        }
    }

    /**
     * Registers a wrapper around cb with connectionManager, then flushes pending message events,
     * resets the form timeout monitor, stops dialog timers and refreshes conversations. cb runs
     * when connectionManager fires the wrapper, not inside this method.
     */
    final void endSession(final CompletionCallback cb) {
        CompletionCallback temp = new CompletionCallback() {
            @Override
            public void onComplete() {
                cb.onComplete();
            }
        };
        connectionManager.addCompletionCallback(temp);
        messageEventsManager.flushEvents();
        formManager.resetTimeoutMonitor();
        dialogManager.stopAllDialogTimers();
        conversationsManager.refreshAllConversations();
    }

    /**
     * Uploads a stored file again for a resend. In-process mode calls
     * backgroundManager.resendPhoto and, on failure, deletes the offline copy on a TaskRunner
     * thread. Service mode packs every argument into intent extras under action type 3, which
     * differs from the 1 used by uploads and the 2 used by downloads.
     */
    private void resendImageMessage(FileType fileType, final String brandId, final String targetId, final String eventId,
                                    String message, long originalMessageTime, long fileRowId) {
        Context context = AppContext.instance.getContext();
        if (!uploadUsingService) {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "reSendImageMessage: re-uploading photo without a service");
            backgroundManager.resendPhoto(fileType, brandId, targetId, message, eventId, originalMessageTime, fileRowId,
                                          new BackgroundManager.UploadCallback() {

                                              private void removeOfflineMessage(final String dialogId, final String eventId) {
                                                  getChatStateManager().deleteOfflineMessage(dialogId, eventId);
                                              }

                                              @Override
                                              public void onDone() {
                                                  Logger.INSTANCE.debug(LOGGER_MESSAGING, "onDoneUpload!");
                                              }

                                              @Override
                                              public void onFailed(Throwable throwable) {
                                                  // The offline deletion runs on TaskRunner, not on
                                                  // the thread that delivered the failure.
                                                  TaskRunner.execute(() -> removeOfflineMessage(brandId, eventId));
                                                  Logger.INSTANCE.error(LOGGER_MESSAGING, "onFailedUpload! ", throwable);
                                              }
                                          });
        } else {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "reSendImageMessage: re-uploading photo using a service");
            Intent i = new Intent(context, BackgroundActionsService.class);
            i.putExtra("extra_action_type", 3);
            // FileType is sent as its ordinal, so the receiving service must decode it with the
            // same enum order.
            i.putExtra("extra_file_type", fileType.ordinal());
            i.putExtra("service_extra_brand_id", brandId);
            i.putExtra("service_extra_target_id", targetId);
            i.putExtra("service_extra_message", message);
            i.putExtra("service_extra_event_id", eventId);
            i.putExtra("extra_original_message_time", originalMessageTime);
            i.putExtra("service_extra_file_row_id", fileRowId);
            context.startService(i);
        }
    }

    /**
     * Returns the key from the last non-null init attribute, not a per-call brand.
     */
    public String getBrandId() {
        return accountId;
    }

    /** The consumer id this device has for the brand, or null before the brand signed in. */
    public String getConsumerId(String brandId) {
        return storage.getConsumerId(brandId);
    }

    public Context getContext() {
        return AppContext.instance.getContext();
    }

    /**
     * A new engagement is fetched only when a view with a non-null entry is set, because the
     * result is written into that entry.
     */
    public void refreshEngagementIfOpen() {
        ConfigSource engagementAttributes = conversationView;
        if (engagementAttributes != null && engagementAttributes.getEntry() != null) {
            fetchNewEngagement();
        }
    }

    public PendingRecords getDialogRecordStore() {
        return dialogRecordStore;
    }

    /**
     * Builds and runs a RegisterPusherCommand with these values; the outcome arrives through
     * callback.
     */
    public void registerPusher(final String statusEventsURL, final String serviceURL, final String bearerToken,
                               ParticipantInfo consumerId, final AuthParams params, Callback2<Void, Exception> callback) {
        new RegisterPusherCommand(this, statusEventsURL, serviceURL, bearerToken, consumerId, params, callback).execute();
    }

    /**
     * Reads the flag stored under clearHistoryKey in the brand's scope, which is false when it was
     * never set or was removed.
     */
    public boolean isHistoryCleared(final String brandId) {
        return PreferenceStore.getInstance().getBoolean(clearHistoryKey, brandId, false);
    }

    /**
     * After removal, isHistoryCleared returns the default false again.
     */
    public void clearHistoryFlag(final String brandId) {
        PreferenceStore.getInstance().remove(clearHistoryKey, brandId);
    }

    /**
     * Trims the brand's images, voice files and documents separately, each to its own configured
     * cap. This always runs in-process, whatever uploadUsingService says.
     */
    public void removeOlderFiles(final String brandId) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "removeMultipleOlderFiles without service");
        backgroundManager.removeOlderFiles(brandId, maxStoredImages, FileExtensions.getImageExtensions());
        backgroundManager.removeOlderFiles(brandId, maxStoredVoiceFiles, FileExtensions.getAudioExtensions());
        backgroundManager.removeOlderFiles(brandId, maxStoredDocuments, FileExtensions.getDocumentExtensions());
    }

    public ConfigSource getConversationView() {
        return conversationView;
    }

    /**
     * Returns a string resource id giving why the resend was refused, or -1 when it was queued or
     * skipped. Example: a closed dialog other than TEMP_DIALOG returns the closed-conversation
     * string, and a masked type with resendMasked false returns the masked-message string.
     */
    public int resendMessage(final String eventId, final String dialogId, final long fileRowId,
                             final ChatMessage.MessageType messageType, final boolean resendMasked) {
        int errorResource = -1;
        // A dialog id equal to TEMP_DIALOG is never refused here, even when isDialogClosed reports
        // it closed.
        if (isDialogClosed(dialogId) && !"TEMP_DIALOG".equals(dialogId)) {
            Logger.INSTANCE.info(LOGGER_MESSAGING, "Resend message- conversation does not exists or closed.");
            errorResource = R.string.lp_resend_failed_conversation_closed;
        } else if (ChatMessage.MessageType.isMasked(messageType) && !resendMasked) {
            Logger.INSTANCE.info(LOGGER_MESSAGING, "Resend message- message is masked, resend is not available.");
            errorResource = R.string.lp_resend_failed_masked_message;
        } else {
            OfflineManager chatStateManager = getChatStateManager();
            // The resend is queued when there is no offline manager, when it is not on its first
            // run, when it is online, or when resendMasked is set. Otherwise nothing is sent, and
            // the method still returns -1.
            if (chatStateManager == null || !chatStateManager.isFirstRun() || chatStateManager.isOnline() || resendMasked) {
                // The lookup is asynchronous, and resendMessageByType runs as its continuation
                // with the message found, which may be null.
                formManager.getMessageByEventIdAsync(eventId).then(msg -> resendMessageByType(dialogId, messageType, eventId, fileRowId, msg)).execute();
            }
        }
        return errorResource;
    }

    public SdkRuntime getSdkRuntime() {
        return AppContext.instance.getRuntime();
    }

    /**
     * Same as resendMessage with fileRowId -1.
     */
    public int resendMessageDefault(final String eventId, final String dialogId,
                                    final ChatMessage.MessageType messageType, final boolean resendMasked) {
        return resendMessage(eventId, dialogId, -1L, messageType, resendMasked);
    }

    public BackgroundManager getBackgroundManager() {
        return backgroundManager;
    }

    public void resetSdk() {
        AppContext.instance.reset();
    }

    public Notification.Builder getSecondaryNotificationBuilder() {
        return secondaryNotificationBuilder;
    }

    /**
     * Broadcasts agent_typing with is_typing false; both close-dialog paths call it after a
     * successful close.
     */
    public void sendNonTypingBroadcast() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_typing", false);
        LocalBroadcast.sendBroadcastWithExtras("agent_typing", bundle);
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "Sent broadcast non-typing after closing dialog successfully");
    }

    public Notification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    /**
     * Resolves the brand's socket URL and passes it with the message id, dialog id and state to
     * StartConversationCommand.
     */
    public void sendReadReceipt(final String brandId, final String messageId, final int dialogId, final int state) {
        String url = accountResolver.getSocketUrl(brandId);
        new StartConversationCommand(url, messageId, dialogId, state).execute();
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /**
     * Resolves the brand's socket URL and sends the sequence, status and metadata for the dialog
     * and conversation through ReadAckRequest.
     */
    public void sendEventNotification(final String brandId, final String dialogId, final String conversationId,
                                      final int sequence, final AcceptStatus status, final JsonArrayHolder metadata) {
        String url = accountResolver.getSocketUrl(brandId);
        new ReadAckRequest(url, brandId, dialogId, conversationId, sequence, status, metadata).execute();
    }

    /**
     * Always asks backgroundManager directly, even in service mode.
     */
    public String getInProgressUploadMessageRowIds() {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "getInProgressUploadMessageRowIdsString: direct call (no service)");
        return backgroundManager.getInProgressUploadRowIds();
    }

    /**
     * Service mode sends action type 1 with the file details to BackgroundActionsService.
     * In-process mode uploads through backgroundManager and, on failure, posts a toast through
     * AppContext's handler so it is shown on that handler's thread.
     */
    public void startUploadPhoto(FileType fileType, final String brandId, final String targetId,
                                 String fileUri, String caption, boolean imageFromCamera) {
        Context context = AppContext.instance.getContext();
        if (uploadUsingService) {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "startUploadPhoto: uploading photo using a service");
            Intent i = new Intent(context, BackgroundActionsService.class);
            i.putExtra("extra_action_type", 1);
            i.putExtra("extra_file_type", fileType.ordinal());
            i.putExtra("service_extra_brand_id", brandId);
            i.putExtra("service_extra_target_id", targetId);
            i.putExtra("service_extra_file_uri", fileUri);
            i.putExtra("service_extra_file_caption", caption);
            i.putExtra("service_extra_image_from_camera", imageFromCamera);
            context.startService(i);
        } else {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "startUploadPhoto: uploading photo without a service");
            backgroundManager.uploadPhoto(fileType, brandId, targetId, fileUri, caption, imageFromCamera,
                                          new BackgroundManager.UploadCallback() {

                                              private void showFailureToast() {
                                                  Toast.makeText(AppContext.instance.getContext(),
                                                                 R.string.lp_failed_upload_toast_message, Toast.LENGTH_LONG).show();
                                              }

                                              @Override
                                              public void onDone() {
                                                  Logger.INSTANCE.debug(LOGGER_MESSAGING, "onDoneUpload!");
                                              }

                                              @Override
                                              public void onFailed(Throwable throwable) {
                                                  Logger.INSTANCE.error(LOGGER_MESSAGING, "onFailedUpload! ", throwable);
                                                  AppContext.instance
                                                          .getHandler()
                                                          .post(() -> showFailureToast());
                                              }
                                          });
        }
    }

    /**
     * Without a validator for the brand, the raw text is wrapped as-is in a MaskedMessage with
     * false and null for the last two arguments. Otherwise the validator processes it with true as
     * its second argument.
     */
    public MaskedMessage getConsumerEntry(String brandId, String message) {
        MessageValidator helper = getConsumerHelper(brandId);
        return helper == null ? new MaskedMessage(message, message, false, null) :
                helper.validate(message, true);
    }

    /**
     * A null event id sends the form through SubmitFormTask.
     */
    public void resendSecureFormById(final String invitationId) {
        resendFormWithId(invitationId, null);
    }

    /**
     * Builds the cached validator on the first call that finds a device record, using that
     * record's real-time flag and the two masked strings. When accountResolver has no record for
     * the brand, it returns null and caches nothing. Once the validator is cached, brandId is not
     * consulted.
     */
    MessageValidator getConsumerHelper(final String brandId) {
        if (consumerHelper == null) {
            DeviceRecord record = accountResolver.getDeviceRecord(brandId);
            if (record == null) {
                Logger.INSTANCE.info(LOGGER_MESSAGING, "Missing account for a consumer. SDK may not be initialized for brandId: "
                        + brandId);
                return null;
            }
            consumerHelper = new MessageValidator(record.isRealTimeEnabled(), realTimeMaskedMessage, maskedSystemMessage);
        }
        return consumerHelper;
    }

    public SubscriptionManager getUiState() {
        return uiState;
    }

    /**
     * Same as sendMessageAsync with no callback, so a rejected message is only logged.
     */
    public void sendMessage(final String targetId, final String brandId, final String message, final JsonArrayHolder args) {
        sendMessageAsync(targetId, brandId, message, args, null);
    }

    public OfflineManager getChatStateManager() {
        return chatStateManager;
    }

    /**
     * Validation and masking run on the caller's thread, and only the send runs on TaskRunner. A
     * missing validator gives a null entry, which doSendMessage rejects.
     */
    public void sendMessageAsync(final String targetId, final String brandId, final String message,
                                 final JsonArrayHolder jsonHolder, CallListener callback) {
        MessageValidator helper = getConsumerHelper(brandId);
        final MaskedMessage entry = helper == null ? null : helper.validate(message, true);
        TaskRunner.execute(() -> doSendMessage(entry, targetId, brandId, jsonHolder, callback));
    }

    /**
     * Same as sendMessageWithCallback with a null callback, so a missing validator fails without
     * notice.
     */
    public void sendMessageWithMetadata(final String targetId, final String brandId, final String message,
                                        final String metadataTitle, final String metadataDescription, final String metadataOriginalUrl,
                                        final String metadataTargetUrl, final String metadataImageUrl) {
        sendMessageWithCallback(targetId, brandId, message, metadataTitle, metadataDescription, metadataOriginalUrl,
                                metadataTargetUrl, metadataImageUrl, null);
    }

    public MessageRepository getPushRegistrationManager() {
        return pushManager;
    }

    /**
     * Unlike sendMessageAsync, a missing validator is reported here as IllegalStateException
     * before any thread switch.
     */
    public void sendMessageWithCallback(final String targetId, final String brandId, final String message,
                                        final String metadataTitle, final String metadataDescription, final String metadataOriginalUrl,
                                        final String metadataTargetUrl, final String metadataImageUrl,
                                        final CallListener callback) {
        MessageValidator validator = getConsumerHelper(brandId);
        if (validator == null) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("SDK is not initialized for brand"));
            }
            return;
        }
        final MaskedMessage entry = validator.validate(message, true);
        TaskRunner.execute(() -> sendUrlMessage(targetId, brandId, entry, metadataTitle, metadataDescription,
                                                metadataOriginalUrl, metadataTargetUrl, metadataImageUrl, callback));
    }

    public String getStoredEntry(final String metadata) {
        return storage.readEntry(metadata);
    }

    /**
     * Reads the stored metadata for the key and encodes it with VersionedText for
     * ProtocolVersion.VERSION_1; setWelcomeMessageMetadata decodes with the same version before
     * storing.
     */
    public String getWelcomeMessageMetadata(final String entry) {
        String value = PreferenceStore.getInstance().getString("KEY_WELCOME_MESSAGE_METADATA", entry, null);
        if (value != null) {
            value = VersionedText.encodeForVersion(ProtocolVersion.VERSION_1, value);
        }
        return value;
    }

    /**
     * connectionManager starts handling the brand once the service reports that it started.
     */
    public void onServiceStarted(String brandId) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "serviceStarted: brandId = " + brandId);
        connectionManager.startBrand(brandId);
    }

    /**
     * AppContext initializes first. When it calls start on the wrapper, initSdk runs before
     * cb.start, so the components exist when the caller continues. getState only delegates to cb.
     */
    public void connectSdk(final Context ctx, final Attribute value, final StateSource cb) {
        AppContext.instance.initialize(ctx, value, new StateSource() {
            @Override
            public ErrorCallback getState() {
                return cb.getState();
            }

            @Override
            public void start() {
                initSdk(ctx, value);
                cb.start();
            }
        });
    }

    /**
     * connectionManager stops handling the brand once the service reports that it stopped.
     */
    public void onServiceStopped(String brandId) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "serviceStopped: brandId = " + brandId);
        connectionManager.stopBrand(brandId);
    }

    public void registerPush(Context context, final String deviceId, final String pushToken) {
        AppContext.instance.registerPush(context, deviceId, pushToken);
    }

    public void setHistoryCleared(final String brandId, final boolean value) {
        PreferenceStore.getInstance().putBoolean(clearHistoryKey, brandId, value);
    }

    public void setConversationView(final ConfigSource view) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "Setting conversation view params : " + view);
        conversationView = view;
    }

    /**
     * Setting consumerHelper to null makes the next getConsumerHelper call rebuild the validator
     * with these strings; initSdk calls this after initComponents.
     */
    public void loadMaskedStrings(Context context) {
        realTimeMaskedMessage = context.getString(R.string.lp_system_message_real_time_masked);
        maskedSystemMessage = context.getString(R.string.lp_system_message_client_only_masked);
        consumerHelper = null;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public void setActive(boolean value) {
        active = value;
    }

    /**
     * Decodes a non-null value before storing it; a null value stores null under the key.
     */
    public void setWelcomeMessageMetadata(final String value, final String key) {
        String activeEntryId = value != null ? VersionedText.decodeForVersion(ProtocolVersion.VERSION_1, value) : null;
        PreferenceStore.getInstance().putString("KEY_WELCOME_MESSAGE_METADATA", key, activeEntryId);
    }

    /**
     * Returns the blocking reason from checkSendPreconditions, or starts a ConnectCommand for the
     * brand's socket URL and returns null. The arguments go in as (conversationId, brandId), so
     * the open-conversation check uses conversationId and the socket check uses brandId.
     */
    @Override
    public ChatBlockReason createResponse(final String conversationId, final String brandId, final AuthCallback callback) {
        ChatBlockReason reason = checkSendPreconditions(conversationId, brandId);
        if (reason != null) {
            return reason;
        }
        new ConnectCommand(dialogManager, accountResolver.getSocketUrl(brandId), callback).execute();
        return null;
    }

    /**
     * A missing manager, an uncached conversation or state CLOSE all count as closed; only a
     * cached conversation in any other state returns false.
     */
    public boolean isConversationClosed(final String brandId) {
        if (conversationsManager == null) {
            Logger.INSTANCE.info(LOGGER_MESSAGING,
                                 "amsConversations is null when checking conversation state. Return true by default.");
            return true;
        }
        Conversation conversation = conversationsManager.getConversationFromCache(brandId);
        return conversation == null || conversation.getState() == ConversationState.CLOSE;
    }

    /**
     * App-level preference that defaults to false when unset.
     */
    public boolean isThumbnailBlurEnabled() {
        return PreferenceStore.getInstance().getBoolean("site_settings_thumbnail_blur_enabled_preference_key",
                                                        "appLevelPreferences", false);
    }

    /**
     * Delegates to connectionManager.isBrandActive with the given id.
     */
    @Override
    public boolean canHandle(final String conversationId) {
        return connectionManager.isBrandActive(conversationId);
    }

    /**
     * A missing config counts as closed, the same as state CLOSE, and the debug log shows which of
     * the two applied.
     */
    public boolean isDialogClosed(final String dialogId) {
        ConfigRecord config = dialogManager.loadConfig(dialogId);
        boolean isClosed = config == null || config.getState() == DialogState.CLOSE;
        if (isClosed) {
            Logger.INSTANCE.debug(LOGGER_MESSAGING,
                                  "isDialogClosed - dialog" + " (dialogId = " + dialogId
                                          + ") does not exists or closed. (dialog = " +
                                          (config == null ? "null" : config.getState()) + ')');
        }
        return isClosed;
    }

    /**
     * Runs an UnregisterPusherCommand with the given mode, callback and force flag;
     * ReconnectCallback calls it with force true after init succeeds.
     */
    public void sendFileWithCallback(String brandId, String statusEventsURL,
                                     PusherMode mode, Callback2<Void, Exception> callback, boolean force) {
        new UnregisterPusherCommand(this, brandId, statusEventsURL, mode, callback, force).execute();
    }

    public boolean isStructuredContentEnabled() {
        return enableStructuredContent;
    }

    /**
     * Uses the two-argument UnregisterPusherCommand; closeConversation passes its eventId as the
     * status-events URL.
     */
    public void fetchConversationUpdate(String brandId, String statusEventsURL) {
        new UnregisterPusherCommand(this, brandId, statusEventsURL).execute();
    }

    public boolean isServiceRunning() {
        return AppContext.instance.isRunning();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Updates the status of the message tied to a stored form, found through the form's event id.
     * It skips with an info log when the form is unknown or its dialog is missing or closed.
     */
    public void updatePciState(String invitationId, String dialogId, ChatMessage.MessageType type,
                               ChatMessage.MessageStatus status) {
        FormMessage form = formManager.formStore.getForm(invitationId);
        if (form == null) {
            Logger.INSTANCE.info(LOGGER_MESSAGING, "pci update message- form does not exists or closed.");
            return;
        }
        ConfigRecord config = dialogManager.loadConfig(dialogId);
        if (config == null || config.getState() == DialogState.CLOSE) {
            Logger.INSTANCE.info(LOGGER_MESSAGING, "pci update message- dialog does not exists or closed.");
            return;
        }
        ArrayList<String> eventsId = new ArrayList<>();
        eventsId.add(form.getEventId());
        Logger.INSTANCE.info(LOGGER_MESSAGING, "pci update message- with eventID " + form.getEventId() +
                " to state: " + status);
        formManager.updateMessagesState(eventsId, status);
    }

    /**
     * Uses dialogManager's current config, not a per-brand one, and is true only when
     * getBlockingState finds no reason.
     */
    public boolean isSendAllowed() {
        ConfigRecord config = dialogManager.getConfig();
        ChatBlockReason blockingState = getBlockingState(config);
        return blockingState == null;
    }

    /**
     * Tears down what is tied to the brand: connection state, timers, dialogs, conversations,
     * files, push registration, typed text, pusher registration, stored messages and AppContext
     * state, then clears the target files for accountId. The dialog, conversation and file clears
     * take no brand, so they act on everything those managers hold.
     */
    public void closeConversation(final String brandId, final String eventId, final String accountId) {
        connectionManager.clearBrand(brandId);
        formManager.resetTimeoutMonitor();
        dialogManager.stopAllDialogTimers();
        dialogManager.clearAll();
        conversationsManager.refreshAllConversations();
        conversationsManager.clearAllConversations();
        storage.clearAllFiles();
        PushRegistry.unregister(brandId);
        PreferenceStore.getInstance().remove("KEY_TYPED_TEXT", brandId);
        fetchConversationUpdate(brandId, eventId);
        formManager.clearAllMessagesAsync(brandId).execute();
        AppContext.instance.resetState();
        storage.clearTargetFiles(brandId, accountId);
    }

    /**
     * Reverses initSdk: it clears the managers and accounts, stops the connection service, resets
     * appConfig and clears the app's files directory. Only pushManager and consumerHelper are set
     * to null; the other components remain until the next initSdk replaces them.
     */
    public void shutdown() {
        conversationsManager.clearAllConversations();
        dialogManager.clearAll();
        formManager.dispose();
        storage.clearAllFiles();
        accountResolver.clearAccounts();
        connectionManager.stopService();
        appConfig.reset();
        FileUtils.clearDirectory(AppContext.instance.getContext().getFilesDir());
        if (pushManager != null) {
            pushManager.shutdown();
            pushManager.clearPreferences();
            pushManager = null;
        }
        consumerHelper = null;
    }

    /**
     * Hands AppContext an InitCallbacks that runs initSdk when it starts and wraps the caller's
     * queue. value1's key and value are later used by ReconnectCallback as the brand id and
     * status-events URL for unregistration.
     */
    public void initSdkAsync(Context ctx, Attribute value1, boolean server, PusherMode value2, QueueBase creatorCallback) {
        AppContext.instance.init(ctx, value1, new InitCallbacks(this, ctx, value1, creatorCallback, server, value2));
    }

    /**
     * Starts a chain that deletes the brand's messages, then its dialogs, then its conversations;
     * each step starts from the previous step's continuation, so the order holds.
     */
    public void clearAllConversationData(final String brandId) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "clearAllConversationData");
        formManager.clearAllMessagesAsync(brandId).then(count -> onMessagesCleared(brandId, count)).execute();
    }

    /**
     * Returns the first reason from the connection and conversation checks, then from the dialog
     * state; only when there is none does it send a NORMAL SendEventCommand and return null.
     * brandId goes to the open-conversation check, and consumerId goes to the socket check and the
     * URL lookup.
     */
    public ChatBlockReason sendNormalEvent(final String brandId, final String consumerId) {
        ChatBlockReason reason = checkSendPreconditions(brandId, consumerId);
        if (reason != null) {
            return reason;
        }
        ChatBlockReason blockingState = getBlockingState(dialogManager.getConfig());
        if (blockingState != null) {
            return blockingState;
        }
        new SendEventCommand(conversationsManager, brandId,
                             accountResolver.getSocketUrl(consumerId), TtrType.NORMAL).execute();
        return null;
    }

    /**
     * Returns false while a conversation is open for the id. Otherwise it sets the cleared flag
     * through ServiceHolder's controller, starts three separate deletions of closed messages,
     * dialogs and conversations whose counts are only logged, and returns true once they are
     * started.
     */
    public boolean clearHistory(String consumerId) {
        if (conversationsManager.isConversationOpen(consumerId)) {
            Logger.INSTANCE.warn(LOGGER_MESSAGING, "clearHistory: There is an open conversation. Cannot clear history");
            return false;
        } else {
            MessagingController manager = ServiceHolder.getInstance().getService();
            manager.setHistoryCleared(consumerId, true);
            formManager.clearMessagesOfClosedConversationsAsync(consumerId).then(count -> logRemovedMessages(count)).execute();
            dialogManager.deleteClosedDialogsByTarget(consumerId).then(count -> logRemovedDialogs(count)).execute();
            conversationsManager.deleteClosedConversationsByTarget(consumerId).then(count -> logRemovedConversations(count)).execute();
            return true;
        }
    }

    /**
     * Same gating as sendNormalEvent, but the event is sent with TtrType.URGENT.
     */
    public ChatBlockReason sendUrgentEvent(final String brandId, final String conversationId) {
        ChatBlockReason reason = checkSendPreconditions(brandId, conversationId);
        if (reason != null) {
            return reason;
        }
        ChatBlockReason blockingState = getBlockingState(dialogManager.getConfig());
        if (blockingState != null) {
            return blockingState;
        }
        new SendEventCommand(conversationsManager, brandId,
                             accountResolver.getSocketUrl(conversationId), TtrType.URGENT).execute();
        return null;
    }

    /**
     * Runs EndCallTask against the brand's socket URL, and the integer result arrives through
     * callback.
     */
    public void requestAccountInfo(@NonNull final String brandId, @NonNull final String conversationId,
                                   @NonNull final String dialogId,
                                   final boolean ttrSettings, Callback2<Integer, Exception> callback) {
        String url = accountResolver.getSocketUrl(brandId);
        new EndCallTask(url, dialogId, conversationId, ttrSettings, callback).execute();
    }

    /**
     * Empties the global controller's pending record queue, then resets unread state, marks the
     * runtime as background, unregisters the pusher, and removes the last outbound message when no
     * account exists for the brand. An exception in those steps is logged, and
     * connectionManager.handleBackground still runs afterward.
     */
    public void onMoveToBackground(final String brandId, long dialogDuration) {
        MessagingController manager = ServiceHolder.getInstance().getService();
        manager.getDialogRecordStore().getRecordQueue().clear();
        try {
            UnreadStateProvider.companion.reset();
            AppContext.instance.getRuntime().setBackground(true);
            PusherManager.instance.unregister(brandId);
            if (!accountResolver.hasAccount(brandId)) {
                formManager.removeLastOutboundMessageAsync().execute();
            }
        } catch (Exception e) {
            Logger.INSTANCE.errorWithCode(LOGGER_MESSAGING, ErrorCode.ERR_0000006C,
                                          "moveToBackground: Failed to clear acknowledged conversations", e);
        }
        connectionManager.handleBackground(brandId, dialogDuration);
    }

    /**
     * Uses conversationId for both precondition arguments. In multi-dialog mode with an active
     * dialog, only that dialog is closed, and an HTTP 400 falls back to resolving the whole
     * conversation; otherwise the conversation is resolved directly. Returns null once the request
     * starts, whatever its later outcome.
     */
    public ChatBlockReason closeDialog(String conversationId) {
        ChatBlockReason blockingState = checkSendPreconditions(conversationId, conversationId);
        if (blockingState != null) {
            return blockingState;
        }

        final ConfigRecord dialogRecord = dialogManager.getConfig();
        boolean isValidForMultiDialog =
                dialogRecord != null && dialogRecord.isActive() &&
                        (DialogManager.isMultiDialogSupported());

        if (isValidForMultiDialog) {
            final CloseDialogTask task = new CloseDialogTask(dialogManager, dialogRecord.getDialogId(),
                                                             accountResolver.getSocketUrl(conversationId));
            task.setCallback(new Callback2<Integer, Exception>() {
                @Override
                public void onSuccess(Integer value) {
                    // The callback is detached on both success and error after it fires.
                    task.setCallback(null);
                    sendNonTypingBroadcast();
                }

                @Override
                public void onError(Exception t) {
                    // The exception message is the HTTP status. Only 400 falls back to
                    // resolving the whole conversation. Other errors just clear the callback.
                    if (String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST).equals(t.getMessage())) {
                        Logger.INSTANCE.errorWithCategory(LOGGER_MESSAGING, LogCategory.DIALOGS, ErrorCode.ERR_00000074,
                                                          "Failed to close dialog due to an error (with code 400), closing the"
                                                                  + " whole conversation.", t);
                        new ResolveConversationCommand(conversationsManager, conversationId,
                                                       accountResolver.getSocketUrl(conversationId)).execute();
                    }
                    task.setCallback(null);
                }
            });
            task.execute();
        } else {
            new ResolveConversationCommand(conversationsManager, conversationId,
                                           accountResolver.getSocketUrl(conversationId)).execute();
        }
        return null;
    }

    /**
     * Registers the brand again and tells connectionManager about the move to foreground. When the
     * brand's conversation counts as closed and params use AuthMode.AUTH, it asks AuthRequester to
     * authenticate again. params is dereferenced whenever the conversation is closed.
     */
    public void onMoveToForeground(final String brandId, final AuthParams params, final ConfigSource source) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "moveToForeground: brandId = " + brandId);
        initBrand(brandId, params, source);
        connectionManager.handleForeground(brandId);
        if (isConversationClosed(brandId) && params.getAuthMode() == AuthMode.AUTH) {
            MessagingController service = ServiceHolder.getInstance().getService();
            AuthRequester auth = new AuthRequester(service);
            auth.requestAuth(brandId);
        }
    }

    /**
     * Closes one dialog with no precondition checks. On success it forwards the value to callback
     * before the non-typing broadcast, and on error it forwards the exception; callback may be
     * null.
     */
    public void closeDialogWithCallback(final String brandId, final String dialogId,
                                        final Callback2<Integer, Exception> callback) {
        final String serverUrl = accountResolver.getSocketUrl(brandId);
        final CloseDialogTask task = new CloseDialogTask(dialogManager, dialogId, serverUrl);
        task.setCallback(new Callback2<Integer, Exception>() {
            @Override
            public void onSuccess(Integer value) {
                task.setCallback(null);
                if (callback != null) {
                    callback.onSuccess(value);
                }
                sendNonTypingBroadcast();
            }

            @Override
            public void onError(Exception t) {
                Logger.INSTANCE.debug(LOGGER_MESSAGING, "Exception when closing dialog " + dialogId + ": " + t.getMessage());
                task.setCallback(null);
                if (callback != null) {
                    callback.onError(t);
                }
            }
        });
        task.execute();
    }

    /**
     * Does nothing without an app context. Otherwise it updates the profile when the config flag
     * allows updates for closed conversations or dialogClosed is true. A null agentInfo passes a
     * null profile to setUser.
     */
    public void sendAgentProfileUpdate(AgentInfo agentInfo, boolean dialogClosed) {
        Context appContext = AppContext.instance.getContext();
        if (appContext == null) {
            return;
        }
        boolean shouldSendUpdate =
                Config.getBoolean(R.bool.send_agent_profile_updates_when_conversation_closed) || dialogClosed;
        if (shouldSendUpdate) {
            AgentProfile profile = null;
            if (agentInfo != null) {
                profile = new AgentProfile();
                profile.nickname = agentInfo.getNickname();
                profile.avatarUrl = agentInfo.getAvatarUrl();
                profile.title = agentInfo.getTitle();
                profile.description = agentInfo.getDescription();
                profile.location = agentInfo.getLocation();
                profile.url = agentInfo.getUrl();
            }
            agentProfileSender.setUser(profile);
        }
    }

    /**
     * Non-forced connectBrand that keeps the given view.
     */
    public void connect(final String brandId, final AuthParams authenticationParams, final ConfigSource conversationView) {
        connectBrand(brandId, authenticationParams, conversationView, false);
    }

    /**
     * Marks the consumer as not authenticated; when AppContext has no consumer manager, it only
     * logs a warning.
     */
    public void onConversationDestroyed(String brandId) {
        ConsumerManager manager = AppContext.instance.getConsumerManager();
        if (manager != null) {
            manager.setNotAuthenticated();
        } else {
            Logger.INSTANCE.warn(LOGGER_MESSAGING, "onConversationDestroyed: Consumer manager is not initialized");
        }
    }

    /**
     * initBrand runs first so accountResolver and connectionManager know the brand and its auth
     * params before connect is called.
     */
    public void connectBrand(final String brandId, final AuthParams params, final ConfigSource conversationView,
                             final boolean force) {
        initBrand(brandId, params, conversationView);
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "Connecting to brand " + brandId);
        connectionManager.connect(brandId, force);
    }

    public void disconnectBrand(String brandId) {
        connectionManager.disconnect(brandId);
    }

    /**
     * Service mode sends action type 2 and adds the message row id and conversation id. In-process
     * mode downloads through backgroundManager and shows a failure toast through AppContext's
     * handler.
     */
    public void startDownloadPhoto(FileType fileType, final String brandId, final String targetId,
                                   final String fileUri, final long messageRowId, final long fileRowId,
                                   final String conversationId) {
        Context context = AppContext.instance.getContext();
        if (uploadUsingService) {
            Logger.INSTANCE.debug(LOGGER_MESSAGING, "startUploadPhoto: uploading photo using a service");
            Intent i = new Intent(context, BackgroundActionsService.class);
            i.putExtra("extra_action_type", 2);
            i.putExtra("extra_file_type", fileType.ordinal());
            i.putExtra("service_extra_brand_id", brandId);
            i.putExtra("service_extra_target_id", targetId);
            i.putExtra("service_extra_file_uri", fileUri);
            i.putExtra("service_extra_file_row_id", fileRowId);
            i.putExtra("service_extra_message_row_id", messageRowId);
            i.putExtra("extra_conversation_id", conversationId);
            context.startService(i);
        } else {
            backgroundManager.downloadPhoto(fileType, brandId, targetId, fileUri, messageRowId, fileRowId, conversationId,
                                            new BackgroundManager.DownloadCallback() {

                                                private void showFailureToast() {
                                                    Toast.makeText(AppContext.instance.getContext(),
                                                                   R.string.lp_failed_download_toast_message,
                                                                   Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onFailed(Throwable throwable) {
                                                    Logger.INSTANCE.error(LOGGER_MESSAGING, "onFailedDownload! ", throwable);
                                                    AppContext.instance
                                                            .getHandler()
                                                            .post(() -> showFailureToast());
                                                }

                                                @Override
                                                public void onDone() {
                                                    Logger.INSTANCE.debug(LOGGER_MESSAGING, "onDoneDownload!");
                                                }
                                            });
        }
    }

    /**
     * Runs SendPciTask for form otkId. Without a current dialog config, the form is set to ERROR
     * and that status is sent at once. On success the form's submission id and URL are stored, and
     * BROADCAST_UPDATE_FORM_URL is sent with the URL, invitation id and title. On error the form
     * is set to ERROR and the status is sent.
     */
    public void generateFormToken(final String messageId, final String eventId, final String otkId) {
        ConfigRecord config = dialogManager.getConfig();
        if (config == null) {
            Logger.INSTANCE.warnWithCode(LOGGER_MESSAGING, ErrorCode.ERR_0000006E,
                                         "Failed to generate upload token, there's no active dialog!");
            MessagingController manager = ServiceHolder.getInstance().getService();
            manager.formManager.formStore.getForm(otkId).setStatus(FormMessage.FormState.ERROR);
            manager.formManager.sendFormStatus(manager.formManager.formStore.getForm(otkId), AcceptStatus.ERROR);
        } else {
            // The socket URL is looked up with eventId as the brand key.
            final String url = accountResolver.getSocketUrl(eventId);
            new SendPciTask(url, messageId, config.getDialogId(), otkId, new Callback2<Object, Throwable>() {
                @Override
                public void onSuccess(Object value) {
                    // The success value is cast to FormResponse.Payload.Data; any other type would
                    // throw ClassCastException here.
                    FormResponse.Payload.Data data = (FormResponse.Payload.Data) value;
                    formManager.formStore.updateForm(otkId, data.submissionId, data.submissionUrl);
                    FormMessage form = formManager.formStore.getForm(otkId);
                    // updateForm runs before this lookup, so a form missing here ends the callback
                    // without a broadcast.
                    if (form == null) {
                        Logger.INSTANCE.debug(LOGGER_MESSAGING, "no form was found ");
                        return;
                    }
                    String formsUrl = form.getUrl();
                    Logger.INSTANCE.debug(LOGGER_MESSAGING, "url = " + formsUrl);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", formsUrl);
                    bundle.putString("invitation_id", otkId);
                    bundle.putString("form_title", form.getTitle());
                    Logger.INSTANCE.debug(LOGGER_MESSAGING, "Sending PCI update invitationId = " + Logger
                            .INSTANCE.format(otkId) + " form title : " + Logger.INSTANCE.format(form.getTitle()));
                    LocalBroadcast.sendBroadcastWithExtras("BROADCAST_UPDATE_FORM_URL", bundle);
                }

                @Override
                public void onError(Throwable t) {
                    Logger.INSTANCE.exception(LOGGER_MESSAGING, "an error during generating OTK", t);
                    MessagingController manager = ServiceHolder.getInstance().getService();
                    manager.formManager.formStore.getForm(otkId).setStatus(FormMessage.FormState.ERROR);
                    manager.formManager.sendFormStatus(manager.formManager.formStore.getForm(otkId), AcceptStatus.ERROR);
                }
            }).execute();
        }
    }

    /**
     * Passes a null view, so initBrand keeps the current conversation view, and connects without
     * force.
     */
    public void reconnect(final String brandId, final AuthParams authenticationParams) {
        Logger.INSTANCE.debug(LOGGER_MESSAGING, "reconnect: set a new authentication key for brand with lpAuthenticationParams of type "
                + authenticationParams.getAuthMode());
        connectBrand(brandId, authenticationParams, null, false);
    }
}
