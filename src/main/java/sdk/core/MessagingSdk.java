package sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callback.ActionCallback;
import app.callback.ErrorCallback;
import app.consumer.PreferenceStore;
import app.content.CrashHandler;
import app.content.EventType;
import app.messaging.ui.MessagingInitConfig;
import app.messaging.ui.MessagingUiManager;
import app.monitoring.MonitoringFacade;
import app.tracing.TraceAttributeKey;
import app.tracing.TraceManager;
import app.tracing.TraceSpan;
import app.tracing.TraceType;
import errors.codes.ErrorCode;
import messaging.MessagingController;
import messaging.ServiceHolder;
import sdk.chat.ChatFacade;

import app.model.MonitoringInitParams;
import monitoring.SdkVersion;
import auth.AuthParams;
import push.ChatMessage;
import logout.BaseDialogFragment;
import logging.Logger;
import push.parsing.PushMessageParser;
import diagnostics.AppConfig;
import chat.notification.UnreadMessageNotifier;
import core.Callback2;
import app.sdk.ConfigSource;
import api.EngagementInfo;
import app.sdk.InitProperties;
import push.ParticipantInfo;
import app.sdk.PusherMode;

import java.util.Map;

/**
 * Main entry point of the messaging SDK.
 * <p>
 * Call {@link #initialize(Context, InitProperties)} before using the other SDK methods.
 * Use {@link #showConversation(Activity, AuthParams, ConfigSource)} to show a conversation and
 * {@link #handlePushMessage(Context, Map, String, boolean)} to pass push messages to the SDK.
 */
public class MessagingSdk {
    /**
     * Every public method reports its outcome to this shared facade, on failure paths as well as
     * success paths.
     */
    private static ChatFacade storage = ChatFacade.Companion.getInstance();
    /**
     * Set on the first successful initialize, overwritten by every logout, and restored from the
     * UI manager by isInitialized when empty. All the methods below that read it share this one
     * value.
     */
    private static String accountId;

    /**
     * Parses a push message and, if it could be parsed, shows a notification for it.
     *
     * @param appContext      The application Context
     * @param message         The push message content
     * @param accountId       The account (brand) id the message belongs to
     * @param showOnBreakMode Whether the notification is shown in break mode
     * @return the parsed message, or null if the account id is empty or the message could not be parsed
     */
    public static ChatMessage handlePushMessage(final Context appContext, Map<String, String> message, String accountId, boolean showOnBreakMode) {
        Logger.INSTANCE.info("EvdeDex", "Handling a new Push Message");
        // A null or empty account id is still reported to storage, with the error text and no
        // message, and the push is never parsed.
        if (TextUtils.isEmpty(accountId)) {
            String errorMsg = "No Brand ID! Ignoring push message.";
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_00000126, errorMsg);
            storage.startCall(SdkVersion.VERSION_2, appContext, accountId, showOnBreakMode, null, errorMsg);
            return null;
        }
        ChatMessage messageResult = PushMessageParser.parse(accountId, appContext, message);
        if (messageResult != null) {
            UnreadMessageNotifier.instance.addMessageAndDisplayNotification(appContext, accountId, messageResult,
                    showOnBreakMode, com.dalribex.R.drawable.evdedex_icon);
        }
        // Reported whether or not parsing succeeded. A null result with a null error means the
        // parser returned nothing.
        storage.startCall(SdkVersion.VERSION_2, appContext, accountId, showOnBreakMode, messageResult, null);
        return messageResult;
    }

    /**
     * Hides the conversation activity.
     *
     * @param activityContext The activity context
     */
    public static void hideConversation(Activity activityContext) {
        Logger.INSTANCE.info("EvdeDex", "Hiding Conversation Activity");

        // When the SDK is not initialized, the activity is still reported to storage, with the
        // error text.
        if (!isInitialized()) {
            String errorMsg = "SDK is not initialized. Not hiding Conversation Activity.";
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_00000116, errorMsg);
            storage.resumeFromActivity(SdkVersion.VERSION_1, activityContext, errorMsg);
            return;
        }
        LocalBroadcastManager.getInstance(activityContext).sendBroadcast(new Intent("LP_HIDE_CONVERSATION_INTENT_ACTION"));
        storage.resumeFromActivity(SdkVersion.VERSION_1, activityContext, null);
    }

    /**
     * Initializes the SDK. The result is reported through the error callback of the given properties.
     * <p>
     * To end the session use {@link #logout(Context, String, String, BaseDialogFragment)}.
     *
     * @param appContext               The application Context
     * @param initEvdeDexProperties The properties to initialize this SDK with.
     *                                 See {@link InitProperties} for more information.
     */
    public static void initialize(final Context appContext, final InitProperties initEvdeDexProperties) {
        initializeInternal(appContext, initEvdeDexProperties, SdkVersion.VERSION_2);
    }

    private static void initializeInternal(final Context appContext, final InitProperties initEvdeDexProperties, SdkVersion version) {
        // Services and tracing start before the properties are validated, so they also run for
        // properties that turn out to be invalid.
        initServices(appContext.getApplicationContext(), initEvdeDexProperties);
        initTracking(initEvdeDexProperties.getAccountId());
        final Context c = appContext.getApplicationContext();
        Logger.INSTANCE.info("EvdeDex", "=== Initializing EvdeDex SDK ===");
        Logger.INSTANCE.info("EvdeDex", AppConfig.describe(c, "EvdeDex Environment Details",
                                                                initEvdeDexProperties.getAppId()));
        // Installs a crash handler on whichever thread calls initialize. CrashHandler.install gives
        // one shared handler, built around the handler present at the first call, so a later call
        // sets that same handler again and adds no layer.
        Thread crashHandlerThread = Thread.currentThread();
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = crashHandlerThread.getUncaughtExceptionHandler();
        crashHandlerThread.setUncaughtExceptionHandler(CrashHandler.install(defaultUncaughtExceptionHandler));

        final ErrorCallback initResultCallback = initEvdeDexProperties.getErrorCallback();
        final TraceSpan span = TraceManager.INSTANCE.startSpan(TraceType.INIT_SDK);
        // Wraps the caller's callback to finish tracing and monitoring setup first
        ErrorCallback initCallback = new ErrorCallback() {
            @Override
            public void onComplete() {
                // This version string is repeated in getVersionName and both must stay equal.
                Logger.INSTANCE.debug("EvdeDex", "onInitSucceed: lp_messaging_sdk module version = 5.22.0");
                if (span != null) {
                    span.end();
                }
                // A failed monitoring start turns an otherwise successful initialization into
                // onError for the caller.
                if (initEvdeDexProperties.isMonitoringEnabled()) {
                    if (MonitoringFacade.INSTANCE.isReady()) {
                        Logger.INSTANCE.debug("EvdeDex", "initialize: Monitoring already initialized. Return success");
                        storage.reportEvent(version, EventType.INITIALIZE.getCode(), null);
                        initResultCallback.onComplete();
                    } else {
                        Logger.INSTANCE.debug("EvdeDex", "initialize: initializing monitoring");
                        boolean initResult = MonitoringFacade.INSTANCE
                                .init(new MonitoringInitParams(c, accountId, initEvdeDexProperties.getMonitoringConfig().getAppId()));
                        if (initResult) {
                            storage.reportEvent(version, EventType.INITIALIZE.getCode(), null);
                            initResultCallback.onComplete();
                        } else {
                            storage.reportEvent(version, EventType.INITIALIZE.getCode(), "Monitoring initialization failed");
                            initResultCallback.onError(new Exception("Monitoring initialization failed"));
                        }
                    }
                } else {
                    storage.reportEvent(version, EventType.INITIALIZE.getCode(), null);
                    initResultCallback.onComplete();
                }

            }

            @Override
            public void onError(final Exception e) {
                if (span != null) {
                    span.end();
                }
                storage.reportEvent(version, EventType.INITIALIZE.getCode(), e.toString());
                initResultCallback.onError(e);
            }
        };
        // The wrapper is installed on the same properties object passed into MessagingInitConfig
        // at 248, so the manager's result goes through the tracing and monitoring steps first.
        initEvdeDexProperties.setErrorCallback(initCallback);

        // Invalid properties go straight to the caller's own callback, not the wrapper. The span
        // is discarded rather than ended, and the account id is not stored.
        if (!InitProperties.isValid(initEvdeDexProperties)) {
            if (initResultCallback != null) {
                initResultCallback.onError(new Exception("InitEvdeDexProperties not valid or missing parameters."));
            }
            Logger.INSTANCE.warning("EvdeDex", "Invalid InitEvdeDexProperties!");
            storage.reportEvent(version, EventType.INITIALIZE.getCode(), "InitEvdeDexProperties not valid or missing parameters.");
            if (span != null) {
                span.discard();
            }
            return;
        }

        // When already initialized, success is reported at once. The stored account id is kept
        // even if a different one was passed, and monitoring is not started on this path.
        if (!isInitialized()) {
            accountId = initEvdeDexProperties.getAccountId();
            MessagingUiManager.getInstance().init(c, new MessagingInitConfig(initEvdeDexProperties, getVersionName(),
                                                                             initEvdeDexProperties.getAppKey()));
        } else {
            storage.reportEvent(version, EventType.INITIALIZE.getCode(), null);
            if (span != null) {
                span.end();
            }
            initResultCallback.onComplete();
        }
    }

    private static void initServices(Context appContext, InitProperties initEvdeDexProperties) {
        ServiceHolder.getInstance().startSession(appContext, initEvdeDexProperties.getAccountId(),
                                                 initEvdeDexProperties.getAppId());
    }

    private static void initTracking(String accountId) {
        TraceManager.initialize(accountId);
    }

    /**
     * True only when the UI manager is ready and an account id is known. As a side effect it may
     * fill in accountId.
     */
    private static boolean isInitialized() {
        boolean isInitialized = MessagingUiManager.getInstance().isReady();
        boolean needsAccountId = TextUtils.isEmpty(accountId);
        // Restore the account id from the manager when it is missing here
        if (isInitialized && needsAccountId) {
            accountId = MessagingUiManager.getInstance().getManager().getBrandId();
        }
        Logger.INSTANCE.debug("EvdeDex", "isInitialized = " + isInitialized);
        return isInitialized && !TextUtils.isEmpty(accountId);
    }

    /**
     * Clears the conversations data and ends the session
     *
     * @param appContext             a context
     * @param accountId              EvdeDex account ID
     * @param appId                  application id
     * @param logoutCompleteCallback The callbacks which are invoked after logout was completed,
     *                               posted through a Handler of the calling thread
     */
    public static void logout(final Context appContext, String accountId, String appId, BaseDialogFragment logoutCompleteCallback) {
        logoutInternal(appContext, accountId, appId, false, null, logoutCompleteCallback, SdkVersion.VERSION_1);
    }

    private static void logoutInternal(final Context appContext, String accountId, String appId, boolean clearLocalData,
                                       PusherMode pusherMode, BaseDialogFragment logoutCompleteCallback, SdkVersion version) {
        Logger.INSTANCE.info("EvdeDex", "Logging out EvdeDex SDK and clearing all stored data");
        // Overwritten first so the preference lookup at 301 and getVersionName at 299 both use the
        // account being logged out.
        MessagingSdk.accountId = accountId;
        // A Handler built with no arguments binds to the calling thread's Looper. The completion
        // callbacks run on that thread, and a thread without a Looper makes this constructor
        // throw.
        final Handler mainHandler = new Handler();
        InitProperties p = new InitProperties(accountId, appId, null);
        MessagingInitConfig config = new MessagingInitConfig(p, getVersionName(), null);
        final TraceSpan span = TraceManager.INSTANCE.startSpan(TraceType.LOGOUT);
        // Read before the logout runs, so the value from before the logout is what gets restored
        // at 314.
        String prevOtelDomain = PreferenceStore.getInstance().getString("otelDomainConsumerSdk",
                                                                        MessagingSdk.accountId, null);
        MessagingUiManager.getInstance().initWithConfig(appContext, config, clearLocalData, pusherMode, new ActionCallback() {
            @Override
            public void onSuccess() {
                // The caller sees success only when monitoring logout also succeeds. Storage,
                // however, is told there was no error either way.
                if (MonitoringFacade.INSTANCE.logout()) {
                    mainHandler.post(logoutCompleteCallback::onSuccess);
                } else {
                    mainHandler.post(logoutCompleteCallback::onFailure);
                }
                if (span != null) {
                    span.end();
                    if (prevOtelDomain != null) {
                        TraceManager.INSTANCE.resetEndpoint(prevOtelDomain);
                    }
                }

                storage.sendNotification(version, accountId, EventType.LOGOUT.getCode(), !TextUtils.isEmpty(appId), clearLocalData, pusherMode, null);
            }

            @Override
            public void onFailure(final Exception e) {
                mainHandler.post(logoutCompleteCallback::onFailure);
                if (span != null) {
                    span.discard();
                }
                storage.sendNotification(version, accountId, EventType.LOGOUT.getCode(), !TextUtils.isEmpty(appId), clearLocalData, pusherMode, e.getMessage());
            }
        });
    }

    /**
     * Reconnects with the given authentication details.
     *
     * @param authParams it holds authentication details
     */
    public static void reconnect(AuthParams authParams) {
        Logger.INSTANCE.info("EvdeDex", "Reconnecting");
        // The failure is reported with whatever account id is stored, which may be empty.
        if (!isInitialized()) {
            String errorMsg = "SDK is not initialized. Cancelling reconnect.";
            storage.updateSession(SdkVersion.VERSION_2, accountId, authParams, errorMsg);
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_0000011C, errorMsg);
            return;
        }
        TraceSpan connection = TraceManager.INSTANCE.startTrace(TraceType.RECONNECT_AFTER_TOKEN_EXPIRED);
        connection.setStringAttribute(TraceAttributeKey.LP_ACCOUNT_ID, accountId);
        storage.updateSession(SdkVersion.VERSION_2, accountId, authParams, null);
        // Always uses the stored account id, never one taken from authParams.
        ServiceHolder.getInstance().getService().reconnect(accountId, authParams);
    }

    /**
     * Registers for push messages for the given account ID and application ID.
     * <p>
     * Call this method after {@link #initialize(Context, InitProperties)}.
     *
     * @param accountId                    EvdeDex account ID.
     * @param token                        the push token
     * @param appId                        application id
     * @param authParams                   it holds authentication details
     * @param registrationCompletedHandler The callback invoked after registration was completed.
     */
    public static void registerForPushNotifications(String accountId, String token, String appId,
                                                    AuthParams authParams, Callback2<Void, Exception> registrationCompletedHandler) {
        Logger.INSTANCE.info("EvdeDex", "Registering for Push Notifications");
        // Only initialization is checked. The accountId parameter is then used as given, not the
        // stored one.
        if (!isInitialized()) {
            String errorMsg = "SDK is not initialized. Cancelling registration.";
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_0000011F, errorMsg);
            storage.sendPushToken(SdkVersion.VERSION_2, accountId, ParticipantInfo.FCM, authParams,
                                  !TextUtils.isEmpty(appId), errorMsg);
            return;
        }
        MessagingController service = ServiceHolder.getInstance().getService();
        ParticipantInfo participant = ParticipantInfo.FCM;
        service.registerPusher(accountId, token, appId, participant, authParams, registrationCompletedHandler);
        // Reported with no error as soon as registerPusher returns. The outcome passed to
        // registrationCompletedHandler does not affect this report.
        storage.sendPushToken(SdkVersion.VERSION_2, accountId, participant, authParams, !TextUtils.isEmpty(appId), null);
    }

    /**
     * Shows the conversation activity.
     *
     * @param hostActivity The host activity context
     * @param authParams   Holds authentication details
     * @param configSource Holds the conversation configuration, including optional engagement details
     * @return false if the SDK is not initialized, otherwise whether the conversation was started
     */
    public static boolean showConversation(Activity hostActivity, AuthParams authParams,
                                           ConfigSource configSource) {
        return showConversationInternal(hostActivity, authParams, configSource, SdkVersion.VERSION_3);
    }
    
    private static boolean showConversationInternal(Activity hostActivity, AuthParams authParams,
                                                    ConfigSource configSource, SdkVersion version) {
        Logger.INSTANCE.info("EvdeDex", "Showing Conversation Activity");
        // Read before the initialization check so the failure report can say whether an engagement
        // was supplied.
        EngagementInfo engagement = configSource.getEngagementInfo();
        if (!isInitialized()) {
            String errorMsg = "SDK is not initialized. Not showing Conversation Activity.";
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_00000115, errorMsg);
            storage.initSession(version, authParams, engagement != null, false, errorMsg);
            return false;
        }
        TraceSpan span = TraceManager.INSTANCE.startTrace(TraceType.SHOW_CONV);
        span.setStringAttribute(TraceAttributeKey.LP_ACCOUNT_ID, accountId);
        if (engagement != null) {
            span.setLongAttribute(TraceAttributeKey.LP_CAMPAIGN_ID, engagement.getCampaignId());
            span.setLongAttribute(TraceAttributeKey.LP_ENGAGEMENT_ID, engagement.getEngagementId());
            span.setStringAttribute(TraceAttributeKey.LP_SESSION_ID, engagement.getSessionId());
            span.setStringAttribute(TraceAttributeKey.LP_VISITOR_ID, engagement.getVisitorId());
            span.setStringAttribute(TraceAttributeKey.LP_CONTEXT_ID, engagement.getContextId());
        }

        // Reported before startConversation runs, so the report does not reflect its return value.
        storage.initSession(version, authParams, engagement != null, false, null);
        return MessagingUiManager.getInstance().startConversation(hostActivity, accountId, authParams, configSource);
    }

    /**
     * Every call also registers the device with storage using the current account id. Because
     * initialize and logout call this, accountId must already be set when they do.
     */
    public static @NonNull String getVersionName() {
        Logger.INSTANCE.info("EvdeDex", "Getting SDK Version Name");
        String versionName = "5.22.0";
        storage.registerDevice(accountId, versionName);
        return versionName;
    }
}
