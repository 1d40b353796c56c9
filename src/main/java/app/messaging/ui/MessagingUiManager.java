/*
 * Process-wide singleton, built lazily behind a double-checked lock, that owns one MessagingHelper
 * and forwards calls to it. Only init and initWithConfig create the helper. Before either is
 * called, getManager returns null and openConversationScreen, loadBrand and startConversation
 * throw NullPointerException; isReady reports this state.
 */
package app.messaging.ui;

import android.app.Activity;
import android.content.Context;

import auth.AuthParams;

import app.callback.ActionCallback;

import config.Config;

import app.tracing.TraceManager;
import app.tracing.TraceType;

import app.sdk.ConfigSource;
import app.sdk.PusherMode;

public class MessagingUiManager {

    protected static MessagingUiManager instance = null;
    protected MessagingHelper manager;

    protected MessagingUiManager() {
    }

    public static MessagingUiManager getInstance() {
        if (instance == null) {
            synchronized (MessagingUiManager.class) {
                if (instance == null) {
                    instance = new MessagingUiManager();
                }
            }
        }
        return instance;
    }

    private void ensureManager() {
        if (manager == null) {
            manager = new MessagingHelper();
        }
    }

    public MessagingHelper getManager() {
        return manager;
    }

    public void openConversationScreen(Activity activity) {
        manager.launchConversation(activity);
    }

    public synchronized void init(Context context, MessagingInitConfig config) {
        ensureManager();
        manager.init(context, config);
    }

    public boolean isReady() {
        return manager!=null && manager.isInitialized();
    }

    public void initWithConfig(Context context, MessagingInitConfig config, boolean shouldStartSdkImmediately,
                               PusherMode pusherMode,
                               ActionCallback handler) {
        ensureManager();
        // shouldStartSdkImmediately becomes logoutAndInit's clearLocalData, so true erases the
        // brand's conversation data when the service stops.
        manager.logoutAndInit(context, config, shouldStartSdkImmediately, pusherMode, handler);
    }

    public void loadBrand(String brandId) {
        manager.fetchBrandInfo(brandId);
    }

    public boolean startConversation(Activity activity, String brandId, AuthParams authParams,
                                     ConfigSource config) {

        // The offline messaging flag only decides whether a trace span starts; the launch below
        // runs either way.
        if (Config.getBoolean(BoolResources.lp_is_offline_messaging_enabled)) {
            TraceManager.instance.startSpan(TraceType.ENABLE_OFFLINE_MESSAGING);
        }

        return manager.launchConversationWithAuth(activity, brandId,
                authParams, config);
    }
}
