/*
 * Sends results and events from native code into the page by evaluating JavaScript in the WebView.
 * Each public send method builds an argument string, a post helper moves the work to the UI
 * thread, and the matching eval method calls window.wrapper.callback.<name>(...) or
 * window.wrapper.event.<name>(...). If the wrapper is not ready, the message is dropped rather
 * than queued. The activity must be a BaseActivity for the preferences lookup.
 */
package com.dalribex.wrapper.js;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import app.session.AppPreferences;

import com.dalribex.ui.base.BaseActivity;
import com.dalribex.wrapper.WrapperFragment;

import util.BiometricUtils;
import util.BundleUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class WebCallbackDispatcher {

    private final WrapperFragment wrapper;
    private final Activity activity;
    private final WebView webView;
    private final AppPreferences settings;

    public WebCallbackDispatcher(WrapperFragment wrapper) {
        this.wrapper = wrapper;
        this.activity = wrapper.getActivity();
        this.webView = wrapper.getWebView();
        this.settings = ((BaseActivity) activity).getSettingsStore();
    }

    private void postCallback(final String function, final String json) {
        activity.runOnUiThread(() -> evalCallback(function, json));
    }

    private void postEvent(final String function, final String json) {
        activity.runOnUiThread(() -> evalEvent(function, json));
    }

    private void evalCallback(final String function, final String json) {
        // Readiness is checked when the UI-thread task runs, not when it was posted.
        if (wrapper.isReady()) {
            // Arguments are inserted verbatim, so json must already be valid JavaScript. For
            // example, "onSyncUserDataResult" with "{}" gives
            // window.wrapper.callback.onSyncUserDataResult({}).
            webView.evaluateJavascript(String.format("window.wrapper.callback.%s(%s)", function, json), null);
        }
    }

    private void postEventWithFlag(String function, String json, boolean hasFlag) {
        activity.runOnUiThread(() -> evalEventWithFlag(function, json, hasFlag));
    }

    private void evalEventWithFlag(String function, String json, boolean hasFlag) {
        if (wrapper.isReady()) {
            // The boolean formats as true or false, giving for example
            // window.wrapper.event.onNotificationReceived(payload,true).
            webView.evaluateJavascript(String.format("window.wrapper.event.%s(%s,%s)", function, json, hasFlag), null);
        }
    }

    private void evalEvent(final String function, final String json) {
        if (wrapper.isReady()) {
            webView.evaluateJavascript(String.format("window.wrapper.event.%s(%s)", function, json), null);
        }
    }

    public void sendDeepLink(final Uri uri) {
        // JSONObject.quote wraps and escapes the URI so it arrives as a JavaScript string literal.
        postEvent("onDeepLinkReceived", JSONObject.quote(uri.toString()));
    }

    public void sendLaunchNativeLoginResult(@NonNull final Iterable<?> countryCodes) {
        // Codes are joined with ", " and not quoted, so they become separate arguments. For
        // example, codes 1 and 44 give onLaunchNativeLoginResult(1, 44).
        postCallback("onLaunchNativeLoginResult", TextUtils.join(", ", countryCodes));
    }

    public void sendCloseMessengerReload() {
        // The empty argument produces a call with no arguments: onCloseMessengerReload().
        postEvent("onCloseMessengerReload", "");
    }

    public void sendOpenMessengerError(@NonNull final String status) {
        final Map<String, Object> map = new HashMap<>(1);
        map.put("status", status);
        postEvent("onOpenMessengerError", BundleUtils.toJson(map));
    }

    public void sendNativeLoginSetting(@NonNull final Boolean enabled) {
        postEvent("onNativeLoginSettingChanged", enabled.toString());
    }

    public void sendNotificationReceived(String payload, boolean hasConsent) {
        postEventWithFlag("onNotificationReceived", payload, hasConsent);
    }

    public void sendNotificationsConfiguration(@NonNull final String channelId, @NonNull final String deviceToken,
                                               @NonNull final String nssApplicationTypeId) {
        final Map<String, Object> map = new HashMap<>(6);
        map.put("uaChannelId", channelId);
        map.put("deviceToken", deviceToken);
        map.put("appVersion", "5.4.6");
        map.put("platformVersion", Build.VERSION.RELEASE);
        map.put("nssApplicationTypeId", nssApplicationTypeId);
        // Whether notifications are enabled is read at the moment this method is called.
        map.put("arePushNotificationsActive", NotificationManagerCompat.from(activity.getApplicationContext()).areNotificationsEnabled());

        postEvent("onNotificationsConfigurationChanged", BundleUtils.toJson(map));
    }

    void sendEmptyDeviceSettings() {
        // Package-private; NativeApi calls it after storing a new locale.
        postCallback("onSyncDeviceSettingsResult", "{}");
    }

    public void sendDeviceSetting(@NonNull final String key, @NonNull final Boolean value) {
        final Map<String, Object> payload = new HashMap<>(1);

        payload.put(key, value);

        postCallback("onSyncDeviceSettingsResult", BundleUtils.toJson(payload));
    }

    void sendSyncUserData() {
        final Map<String, Object> map = new HashMap<>(4);

        map.put("isPinLoginActive", settings.canShowPinLogin());
        map.put("isTouchIdAvailable", BiometricUtils.isAvailable(activity.getApplicationContext()));
        map.put("isTouchIdLoginActive", settings.isFingerprintLogin());
        map.put("isAppUpdate", settings.checkAppVersionUpgrade(50406));

        postCallback("onSyncUserDataResult", BundleUtils.toJson(map));
    }
}
