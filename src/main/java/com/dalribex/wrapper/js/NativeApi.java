/*
 * Exposes native actions to page JavaScript: opening links, apps and messengers, sharing, cookie
 * consent, readiness and error signals, and syncing settings and user data. Most methods post a
 * host call to the UI thread. The settings sync methods also reply through the shared
 * WebCallbackDispatcher and store values in the preferences taken from the BaseActivity.
 */
package com.dalribex.wrapper.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import web.WrapperHost;
import app.session.AppPreferences;

import com.dalribex.ui.base.BaseActivity;
import com.dalribex.wrapper.WrapperFragment;
import com.squareup.moshi.JsonEncodingException;

import state.AppState;

import config.AllowedSchemes;

import util.BundleUtils;
import util.CookieUtils;
import util.DeepLinkUtils;
import util.WindowUtils;

import java.io.EOFException;
import java.util.Arrays;
import java.util.Map;

public final class NativeApi {

    private final WebCallbackDispatcher callbacks;
    private final AppPreferences settings;
    private final Activity activity;
    private final WrapperHost host;

    /**
     * The scheme is compared case-sensitively against each entry of AllowedSchemes.schemes. A URL
     * without a scheme yields null and matches nothing.
     */
    private boolean hasAllowedScheme(String url) {
        for (String scheme : AllowedSchemes.schemes) {
            if (scheme.equals(Uri.parse(url).getScheme())) {
                return true;
            }
        }
        return false;
    }

    public NativeApi(WrapperFragment fragment, WebCallbackDispatcher callbacks) {
        this.activity = fragment.getActivity();
        this.host = fragment.getWrapperHost();
        this.callbacks = callbacks;
        // The fragment's activity must be a BaseActivity, or this cast throws.
        settings = ((BaseActivity) activity).getSettingsStore();
    }

    private void forwardShare(final String message) {
        host.shareText(message);
    }

    private void forwardMessenger(String messengerId) {
        host.onSessionResult(messengerId);
    }

    private void forwardNativeLogin(final boolean isActive) {
        host.setSpinnerVisible(isActive);
    }

    @JavascriptInterface
    public void launchNativeLogin() {
        activity.runOnUiThread(host::notifyPageChanged);
    }

    @JavascriptInterface
    public void openExternalLink(final String url) {
        // The call goes ahead only if the URL matches Patterns.WEB_URL or has an allowed scheme;
        // otherwise it returns silently.
        if (!Patterns.WEB_URL.matcher(url).matches() && !hasAllowedScheme(url)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent starts only when DeepLinkUtils.canHandle accepts it; otherwise nothing
        // happens.
        if (DeepLinkUtils.canHandle(activity, intent)) {
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void openMessenger(final String messengerId) {
        activity.runOnUiThread(() -> forwardMessenger(messengerId));
    }

    @JavascriptInterface
    public void openNativeApplication(String androidPackageName, String fallbackUrl) {
        // Null when the package is not installed or has no launch intent. The fallback then goes
        // through the same checks as openExternalLink.
        @Nullable Intent intent = activity.getPackageManager().getLaunchIntentForPackage(androidPackageName);

        if (intent != null) {
            activity.startActivity(intent);
        } else {
            openExternalLink(fallbackUrl);
        }
    }

    @JavascriptInterface
    public void setActiveCookieConsentCategories(String[] activeCategories) {
        // This method only ever sets the interaction flag to true, never back to false.
        if (!settings.isAlreadyInteractedWithBanner()) {
            settings.setAlreadyInteractedWithBanner(true);
        }

        // Status is "enabled" only when CookieUtils.allCategoriesEnabled accepts the whole list,
        // otherwise "disabled".
        final String status = CookieUtils.allCategoriesEnabled(Arrays.asList(activeCategories)) ? "enabled" : "disabled";
        settings.setCookieConsentState(status);
        activity.runOnUiThread(host::updateNotificationSettings);
    }

    @JavascriptInterface
    public void setWebAppError() {
        WindowUtils.showError(activity);
    }

    @JavascriptInterface
    public void setWebAppReady() {
        activity.runOnUiThread(host::onWrapperReady);
    }

    @JavascriptInterface
    public void shareMessage(final String message) {
        activity.runOnUiThread(() -> forwardShare(message));
    }

    @JavascriptInterface
    public void syncDeviceSettings(final String json) throws JsonEncodingException, EOFException {
        // Only one key is acted on per call: localeCode takes precedence if both keys are present,
        // and any other content is ignored.
        final Map<String, Object> map = BundleUtils.toMap(json);
        if (map.containsKey("localeCode")) {
            final String localeCode = (String) map.get("localeCode");
            settings.setLocaleCode(localeCode);
            // The empty result callback is posted before reapplyConfiguration, so on the UI thread
            // the page is answered first.
            callbacks.sendEmptyDeviceSettings();
            activity.runOnUiThread(host::reapplyConfiguration);
        } else if (map.containsKey("nativeLogin")) {
            // The cast unboxes, so a missing, null or non-boolean value throws.
            final boolean nativeLoginActive = (boolean) map.get("nativeLogin");
            activity.runOnUiThread(() -> forwardNativeLogin(nativeLoginActive));
        }
    }

    @JavascriptInterface
    public void syncUserData(final String json) throws JsonEncodingException, EOFException {
        final Map<String, Object> data = BundleUtils.toMap(json);
        // User data is applied on the calling thread before the host refresh and the result
        // callback are posted.
        AppState.applyUserData(data);
        activity.runOnUiThread(host::applyLocaleAndSettings);
        callbacks.sendSyncUserData();
    }

    @JavascriptInterface
    public void showRateMyApp() {
        // No-op.
    }
}
