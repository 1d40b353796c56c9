/*
 * Drives the messaging UI through the shared service from ServiceHolder.getInstance(). init and
 * logoutAndInit each hand that service a callback object: the one built in init copies the config
 * key into brandId when started, and the one built in logoutAndInit clears notifications, and
 * optionally local data, when stopped. The launch methods open ConversationActivity, and
 * fetchBrandInfo loads agent data and forwards it to the service's agentProfileSender.
 */
package app.messaging.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import startup.InitResultCallback;

import auth.AuthParams;

import app.callback.ActionCallback;
import app.callback.ErrorCallback;

import app.conversation.AgentDetails;
import app.conversation.AgentInfo;

import logging.Logger;

import app.sdk.ConfigSource;
import app.sdk.PusherMode;

import app.statemachine.QueueBase;
import app.statemachine.StateSource;

import completion.CompletionCallback;

import app.ui.ConversationScreen;

import chat.notification.UnreadMessageNotifier;

import com.evdedex.infra.messaging_ui.ConversationActivity;

import messaging.ServiceHolder;

public  class MessagingHelper {

    /**
     * Assigned only inside the start() callback that init passes to the service, so getBrandId
     * returns null until that callback has run.
     */
    private String brandId;

    /**
     * Always notifies agentProfileSender. When agentInfo is null, the AgentDetails sent has none
     * of these fields set, brandId included.
     */
    private static void storeConversationInfo(String brandId, AgentInfo agentInfo) {
        AgentDetails info = new AgentDetails();
        if(agentInfo != null){
            info.firstName = agentInfo.getFirstName();
            info.lastName = agentInfo.getLastName();
            info.nickname = agentInfo.getNickname();
            info.avatarUrl = agentInfo.getAvatarUrl();
            info.employeeId = agentInfo.getEmployeeId();
            info.brandId = brandId;
        }
        ServiceHolder.getInstance().getService().agentProfileSender.notifyAgentDetailsChanged(info);
    }

    /**
     * Also run from the stop() callback built in logoutAndInit, so a logout clears notifications
     * whether or not local data is also cleared.
     */
    public void clearSession() {
        UnreadMessageNotifier.instance.clearAll();
    }

    public String getBrandId() {
        return brandId;
    }

    /**
     * There are three cases. With no active conversation screen, ConversationActivity starts with
     * the conversation action extra. An active but paused screen gets a resume request instead of
     * a second activity. An active, running screen is left as it is.
     */
    public void launchConversation(Activity activity) {

        if (!ConversationScreen.isActive()) {
            Intent intent = new Intent(activity, ConversationActivity.class);
            intent.putExtra("conversation action", 17771);
            activity.startActivity(intent);
        } else if (ConversationScreen.isPaused())
            ConversationScreen.setResumeRequested(true);
    }

    /**
     * Only logs and hands the service a StateSource; the brand key is not stored here but in that
     * source's start().
     */
    public void init(Context context, MessagingInitConfig config) {

        Logger.instance.log("MessagingUi", "init: Infra module version = 5.22.0");
        Logger.instance.log("MessagingUi", "init: UI module version = 5.22.0");
        Logger.instance.log("MessagingUi", "init: Messaging module version = 5.22.0");
        Logger.instance.log("MessagingUi", "init: MessagingUi module version = 5.22.0");

        // init the messaging service
        ServiceHolder.getInstance().initialize(context, config, new StateSource() {
            @Override
            public ErrorCallback getState() {
                return config.getConfig();
            }

            @Override
            public void start() {
                Logger.instance.log("MessagingUi", "Initializing...");
                brandId = config.getKey();
            }
        });
    }

    public boolean isInitialized(){
        return ServiceHolder.getInstance().isActive();
    }

    /**
     * The boolean that MessagingUiManager.initWithConfig passes as shouldStartSdkImmediately
     * arrives here as clearLocalData. So passing true there makes stop() erase the brand's
     * conversation data.
     */
    public void logoutAndInit(Context context, MessagingInitConfig config, boolean clearLocalData,
                              PusherMode pusherMode,
                              ActionCallback handler) {
        ServiceHolder.getInstance().configure(
                context,
                config,
                clearLocalData,
                pusherMode,
                new QueueBase() {
                    @Override
                    public ActionCallback getHandler() {
                        return handler;
                    }

                    @Override
                    public void start() {
                        Logger.instance.log("MessagingUi", "initForLogout...");
                    }

                    // Stopping clears every unread message notification, and the brand's
                    // conversations, dialogs and messages when the logout asks for it.
                    @Override
                    public void stop() {
                        clearSession();
                        if (clearLocalData) {
                            // Deletes data for this call's config key, not for the brandId field,
                            // which holds whatever key an earlier init stored.
                            ServiceHolder.getInstance().getService().clearAllConversationData(config.getKey());
                        }
                    }

                    // Runs the action's onSuccess at once on the calling thread rather than
                    // queuing it. scheduleTask below does the same with onComplete.
                    @Override
                    public void post(InitResultCallback action) {
                        action.onSuccess();
                    }

                    @Override
                    public void scheduleTask(CompletionCallback task) {
                        task.onComplete();
                    }
                });
    }

    public void fetchBrandInfo(String brandId) {
        // return if brandId is null or empty
        if (TextUtils.isEmpty(brandId)) {
            return;
        }

        // The then callback passes the result to storeConversationInfo with this method's brandId
        // argument, not the field. A null agentInfo still leads to a notification with empty
        // details.
        ServiceHolder.getInstance().getService().storage.fetchAgent(brandId)
                .then(agentInfo -> storeConversationInfo(brandId, agentInfo))
                .execute();
    }

    /**
     * Always starts ConversationActivity with the brand, auth and view extras. The result is true
     * on every path that returns, and a failure in startActivity surfaces as an exception instead.
     */
    public boolean launchConversationWithAuth(Activity activity, String brandId,
                                              AuthParams authParams, ConfigSource config) {
        boolean success = true;
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra("brand_id", brandId);
        intent.putExtra("auth_key", authParams);
        intent.putExtra("view_params", config);

        // A pending intent is stored only once; if one is already set, its earlier brand, auth and
        // view extras are kept. For example, a first call for brand A followed by a call for brand
        // B leaves the stored intent opening brand A.
        if (ServiceHolder.getInstance().getService().getPendingIntent() == null) {
            Intent pendingIntentData = new Intent(activity, ConversationActivity.class);
            pendingIntentData.putExtra("brand_id", brandId);
            pendingIntentData.putExtra("auth_key", authParams);
            pendingIntentData.putExtra("view_params", config);
            pendingIntentData.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Build.VERSION_CODES.S on, a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is set there; older versions get no flag.
            int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, pendingIntentData, pendingIntentFlag);
            ServiceHolder.getInstance().getService().setPendingIntent(pendingIntent);
        }

        activity.startActivity(intent);

        return success;
    }
}
