/*
 * Hosts the wrapped web app and ties its page lifecycle to native login, jurisdiction lookup, push
 * notifications, deep links, game screens and the update check. attachWrapperFragment adds the
 * wrapper fragment hidden, loadUrl starts its first page once the jurisdiction arrives, and
 * onWrapperReady finishes start-up and reveals it through showWrapperFragment. Login, session and
 * push results reach the page through the fragment's bridge. The flags loggedIn, launchedFromLink,
 * pendingLayout, permissionChecked and pendingUrl carry state between these callbacks, alongside
 * static flags on EvdeDexSession. Most methods dereference wrapperFragment without a null check,
 * so attachWrapperFragment has to run before any callback arrives.
 */
package com.dalribex.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.dalribex.R;
import com.google.android.material.snackbar.Snackbar;
import com.neolane.android.v1.NeolaneException;
import com.dalribex.data.helper.model.JurisdictionResponse;
import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.refactor.update.UpdateChecker;
import com.dalribex.ui.base.BaseActivity;
import com.dalribex.ui.common.widget.CustomSnackbar;
import com.dalribex.ui.common.widget.RateMyApp;
import com.dalribex.wrapper.js.WebCallbackDispatcher;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import app.dialog.ActivityDialogBuilder;
import app.auth.EvdeDexSession;
import app.login.LoginCallback;
import app.login.LoginFlowPresenter;
import app.security.RootDetector;
import web.WrapperHost;
import app.session.AuthFacade;
import app.web.SessionStore;
import app.web.WebViewTracker;
import request.RequestDialog;
import campaign.Analytics;
import campaign.EventSender;
import game.webview.GameWrapperCallback;
import game.webview.MiniGamesManager;
import state.AppState;
import com.scottyab.rootbeer.RootBeer;
import pinning.NetworkUtils;
import push.LoginManager;
import push.PushIntentHandler;
import push.UpdateProvider;
import push.WebResourceLoader;
import dagger.Lazy;
import dialogs.Dialog2;
import dialogs.JsResultCallback;
import util.BundleUtils;
import util.CustomTabsLauncher;
import util.DeepLinkUtils;
import util.LocaleUtils;
import util.NotificationSportType;
import util.TextUtilsKt;
import util.WebViewHeaders;
import util.CookieUtils;
import logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public abstract class WrapperActivity extends BaseActivity implements
        LoginManager.Callback,
        LoginCallback,
        UpdateChecker.Listener,
        WrapperHost,
        LoginFlowPresenter.LoginNavigator,
        GameWrapperCallback,
        CustomSnackbar.ConnectivityChangeCallback,
        PushIntentHandler.PushCallback,
        WebResourceLoader.LoadCallback {

    /**
     * recreate looks the wrapper fragment up by this tag, so it must match the tag passed in
     * attachWrapperFragment.
     */
    private static final String TAG_WRAPPER_FRAGMENT = "TAG_WRAPPER_FRAGMENT";
    private static final String TAG_LOGIN_DIALOG_FRAGMENT = "TAG_LOGIN_DIALOG_FRAGMENT";

    /**
     * onSaveInstanceState stores the current page URL under this key, and onCreate reads it back
     * into pendingUrl.
     */
    private static final String KEY_CURRENT_WRAPPER_URL = "KEY_CURRENT_WRAPPER_URL";
    /**
     * sendBroadcast delivers the session-token broadcast only to receivers that hold this
     * permission.
     */
    private static final String BROADCAST_PERMISSION_SSO = "com.dalribex.release.permission.SSO";

    /**
     * Set when applyLocaleAndSettings finds a push flag on the launch intent. It is passed to
     * shouldShowLoginPrompt and cleared at the end of onWrapperReady, so it affects only the first
     * ready event.
     */
    private boolean launchedFromLink = false;
    /**
     * Makes startUpdateCheck run the update check once per activity instance. After that, later
     * calls can only reload the wrapper.
     */
    private boolean permissionChecked = false;

    /**
     * Created by attachWrapperFragment and used unguarded by most methods.
     */
    protected WrapperFragment wrapperFragment;
    /**
     * Game fragment added over the content by showNativeFragment. It stays null until the first
     * game launch, and onBackPressed and onClose remove it.
     */
    private GameWrapperFragment webViewFragment;

    /**
     * Return value of updateSessionToken in applyLocaleAndSettings. onWrapperReady uses it to
     * decide on the token broadcast and the login prompt.
     */
    private boolean loggedIn;
    /**
     * True when onWrapperReady could not show the wrapper because the activity was backgrounded or
     * its state was saved. onReturnToForeground then shows it.
     */
    private boolean pendingLayout;

    // Loaded instead of the production URL on the next initial load
    protected String pendingUrl;
    /**
     * Set by onJurisdictionLoaded. It becomes part of the base URL in loadUrl and fills the assets
     * host pattern in onWrapperReady.
     */
    protected String jurisdiction;

    protected SessionStore webHelper;

    /**
     * Lazy dependencies are built only on their first get(). WrapperActivityInjector assigns these
     * package-private fields.
     */
    Lazy<LoginManager> loginProvider;
    AuthFacade tracker;
    Lazy<EvdeDexSession> geoComplyProvider;
    LoginFlowPresenter appNavigator;
    Lazy<UpdateProvider> updateProvider;
    PushIntentHandler pushHelper;

    Lazy<WebViewTracker> webViewProvider;
    Lazy<WebResourceLoader> interceptorProvider;

    /**
     * Bound as an optional view, so it is null when the layout has no such view.
     */
    @BindView(R.id.rma_container) protected RateMyApp rateMyAppCard;

    /**
     * Does nothing when fragments can't be shown, and doesn't set pendingLayout either. The
     * wrapper then waits for onWrapperReady.
     */
    @Override
    public void onStartShowUi() {
        if (canShowFragments()) {
            showWrapperFragment();
        }
    }

    @Override
    public void onComplete() {
        if (canShowFragments()) {
            showWrapperFragment();
        }
    }

    /**
     * Re-runs the session check, which is also how the root-device dialog's retry button and a
     * cancelled result for request 10 restart loading.
     */
    @Override
    public void reloadWrapper() {
        refreshSession();
    }

    @Override
    public void navigateBack() {
        onBackPressed();
    }

    /**
     * Stores the jurisdiction and the analytics country values, then either blocks with a dialog
     * or loads the production URL. The comparison of the two literals is always true, so the
     * dialog appears only for country code "BR" on a device RootDetector reports as rooted. Any
     * other case calls loadUrl with the production URI. The update parameter is not read.
     */
    @Override
    public void onJurisdictionLoaded(JurisdictionResponse response, boolean update) {
        jurisdiction = response.getJurisdiction();
        getSettingsStore().setInitialUrl(response.getProductionUri().toString());
        getSettingsStore().setGtmUserCountry(response.getUserContext().getCountryCode());
        getSettingsStore().setGtmUserJurisdiction(response.getUserContext().getJurisdiction());
        wrapperFragment.setCountryCode(response.getUserContext().getCountryCode());
        Boolean isRooted = RootDetector.isDeviceRooted(getApplicationContext(), new RootBeer(getApplicationContext()));
        Log.d(getClass().getSimpleName(), "Is device rooted? " + isRooted);
        if ("exchange".toLowerCase().equals("exchange") &&
                response.getUserContext().getCountryCode().equals("BR") && isRooted) {
            showPlayStoreLocalizationDialog();
        } else {
            loadUrl(response.getProductionUri().toString());
        }
    }

    /**
     * Runs once the page signals it is ready, and finishes start-up in order. It sends any launch
     * deep link, marks the initial load done and clears the login-in-progress flag. It then syncs
     * the push token, broadcasts the token, shows the wrapper or defers it, may route to login and
     * fetches the mini-games config. Last it handles the launch push intent.
     */
    @Override
    public void onWrapperReady() {
        if (DeepLinkUtils.hasDeepLink(getIntent())) {
            wrapperFragment.getBridge().sendDeepLink(getIntent().getData());
        }

        wrapperFragment.setInitialLoadDone(true);
        EvdeDexSession.isLoginInProgress = false;

        syncPushToken();
        if (wrapperFragment.hasWebView()) webViewProvider.get().applyTracking(wrapperFragment.getWebView());

        // Must run before isSsoLogin is cleared below, because that flag is one of the two
        // triggers for the broadcast.
        if (EvdeDexSession.isSsoLogin || loggedIn) {
            broadcastSessionToken();
        }

        EvdeDexSession.isSsoLogin = false;

        // Set first and cleared only when the fragment is shown now. In the background it stays
        // true, and onReturnToForeground shows the wrapper later.
        pendingLayout = true;

        if (canShowFragments()) {
            pendingLayout = false;

            showWrapperFragment();
        }
        if (appNavigator.shouldShowLoginPrompt(loggedIn, launchedFromLink)) {
            appNavigator.performLoginRoute();

            // Once the app has routed to login, the stored session-update flag no longer applies.
            getSettingsStore().setHasAppSessionUpdate(false);
        }

        String assets;
        // The jurisdiction fills the %s placeholder, so each jurisdiction fetches game assets from
        // its own host.
        String BASE_ASSETS_URL = "https://assets.wagering.%s.example/games-native/";
        assets = String.format(BASE_ASSETS_URL, jurisdiction);
        MiniGamesManager gamesManager;
        gamesManager = new MiniGamesManager(this, assets);
        gamesManager.fetchConfig();

        pushHelper.handleCurrentIntent(this);

        launchedFromLink = false;
    }

    @Override
    public void notifyPageChanged() {
        appNavigator.startLogin(wrapperFragment.getCurrentUrl());
    }

    /**
     * @param requestCode Request code associated with login result
     * @param resultCode  Code indicating how the login result is handled
     * @param data        Data containing login result payload
     */
    @Override
    public void onLoginResult(int requestCode, int resultCode, List<?> data) {
        WebCallbackDispatcher bridge = wrapperFragment.getBridge();

        // A result code of 0 means nothing to report, so neither the page nor the session object
        // is told.
        if (resultCode == 0) return;

        // The payload carries a URL to open instead of a login result
        if (resultCode == 3) {
            // Assumes data holds at least one element of the expected type. An empty list or
            // another type throws here.
            wrapperFragment.loadUrl2(((String) data.iterator().next()));
            return;
        }

        // Request codes 2 and 3 carry a single Boolean setting, 1 and 4 carry the whole login
        // payload, and any other code is only logged. For example, requestCode 4 with resultCode 2
        // sends the payload, may hand it to the session object, then reloads the page.
        switch (requestCode) {
            case 2:
                bridge.sendNativeLoginSetting(((Boolean) data.iterator().next()));
                break;
            case 3:
                bridge.sendDeviceSetting("isNativeLoginActive", (Boolean) data.iterator().next());
                break;
            case 1:
            case 4:
                bridge.sendLaunchNativeLoginResult(data);

                // The session object only gets the result while a login is running. onWrapperReady
                // clears this flag.
                if (EvdeDexSession.isLoginInProgress) {
                    geoComplyProvider.get().handleLoginResult(data);
                }
                break;
            default:
                Logger.logError(new Throwable("Request code not supported: " + requestCode));
        }

        // A result code of 2 reloads the page after the request-specific handling above.
        if (resultCode == 2) {
            wrapperFragment.reloadPage();
        }
    }

    @Override
    public void onSessionResult(String ssoToken) {
        EvdeDexSession liveSession = geoComplyProvider.get();
        if (ssoToken != null && !ssoToken.isEmpty()) {
            getSettingsStore().setWebRoutingParameters(ssoToken);
            liveSession.attach(wrapperFragment, ssoToken);
        } else {
            wrapperFragment.getBridge().sendOpenMessengerError("SDK_ERROR");
        }
    }

    @Override
    public void stopGeoComply() {
        geoComplyProvider.get().startSsoLogin();
    }

    /**
     * The argument is used as the game id. The request headers get the wrapper page's current URL
     * as Referer before trackNavigation runs with action "launch", so the map returned by
     * getHeaders must be mutable.
     */
    @Override
    public void launchUrl(String gameId) {
        String referrer = wrapperFragment.getWebView().getUrl();
        Map<String, String> headers = WebViewHeaders.getHeaders(this);
        headers.put("Referer", referrer);

        GameWrapperFragment.Companion.trackNavigation(referrer, gameId, "launch", headers);
    }

    /**
     * Reapplies the stored locale by running the same path as a real configuration change.
     */
    @Override
    public void reapplyConfiguration() {
        onConfigurationChanged(getResources().getConfiguration());
    }

    /**
     * Pushes the web app's user state into native services. It sets the push named user, applies
     * the locale to both this activity and the push library's context, stores the account id and
     * sets tracking and live chat from consent. It updates loggedIn, may start login, and may
     * attach push routing parameters.
     */
    @Override
    public void applyLocaleAndSettings() {
        if (AppState.getUserId() != null) {
            UAirship.shared().getNamedUser().setId(String.valueOf(AppState.getUserId()));
        }

        Locale locale = LocaleUtils.getLocale(AppState.getLanguage());
        LocaleUtils.updateLocale(this, locale);
        LocaleUtils.updateLocale(UAirship.getApplicationContext(), locale);

        if (AppState.isLoggedIn()) {
            getSettingsStore().setAccountId(AppState.getAccountId());
        }

        final boolean notificationEnabled = AppState.isNotificationsEnabled();

        // Consent "undefined" with notifications off turns the tracker on and live chat off.
        // Otherwise the consent is stored from the notification setting. "enabled" turns the
        // tracker off and live chat on. "disabled" turns live chat off and leaves the tracker as
        // it was.
        if ("undefined".equals(getSettingsStore().getCookieConsentState()) && !notificationEnabled) {
            tracker.setTrackerEnabled(true);
            tracker.setLiveChatEnabled(false);
        } else {
            String settingsState = notificationEnabled ? "enabled" : "disabled";
            getSettingsStore().setCookieConsentState(settingsState);

            if (settingsState.equals("enabled")) {
                tracker.setTrackerEnabled(false);
            }

            tracker.setLiveChatEnabled(notificationEnabled);
        }

        loggedIn = getSettingsStore().updateSessionToken(AppState.getSessionToken());

        if (loggedIn && getSettingsStore().isEvdeDexConversationShown()) {
            geoComplyProvider.get().startLogin(wrapperFragment, false);
        }

        if (AppState.isLoggedIn() && loggedIn) {
            appNavigator.onPasswordLoginSuccess();
        }

        // A launch intent carrying the push flag marks the start as link-launched and attaches the
        // stored routing parameters to the wrapper.
        if (geoComplyProvider.get().consumePushFlag(getIntent())) {
            launchedFromLink = true;
            geoComplyProvider.get().attach(wrapperFragment, getSettingsStore().getWebRoutingParameters());
        }
    }

    @Override
    public void onConnectionRestored() {
        super.onConnectionRestored();

        // Covers the case where onResume skipped the update check because the device was offline.
        if (!permissionChecked) {
            startUpdateCheck();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        animateBackground(isConnected);
    }

    /**
     * The local wrapperFragment here is the fragment found by its tag, not the field. Both
     * fragments are removed before recreation so the new instance does not get them back, but only
     * when canShowFragments holds, since commit throws after state is saved.
     */
    @Override
    public void recreate() {
        Fragment wrapperFragment = getSupportFragmentManager().findFragmentByTag(TAG_WRAPPER_FRAGMENT);
        Fragment updateFragment = getSupportFragmentManager().findFragmentByTag("TAG_UPDATE_FRAGMENT");

        if (wrapperFragment != null && canShowFragments()) {
            getSupportFragmentManager().beginTransaction().remove(wrapperFragment).commit();
        }

        if (updateFragment != null && canShowFragments()) {
            getSupportFragmentManager().beginTransaction().remove(updateFragment).commit();
        }

        super.recreate();
    }

    /**
     * Launches a pin login screen
     *
     * @param requestCode Request code associated with login result
     */
    @Override
    public void startPinLogin(int requestCode, int initialLayoutState, String currentUrl) {
        // Showing a dialog fragment after state is saved throws, so the request is dropped
        // silently when the activity is backgrounded, saved or finishing.
        if (!isInForeground() || isStateSaved() || isFinishing()) return;

        PinLoginDialogFragment
                .newInstance(requestCode, initialLayoutState, currentUrl)
                .show(getSupportFragmentManager(), TAG_LOGIN_DIALOG_FRAGMENT);
    }

    /**
     * Launches a touch login screen
     *
     * @param requestCode Request code associated with login result
     */
    @Override
    public void startTouchLogin(int requestCode, int initialLayoutState, String currentUrl) {
        if (!isInForeground() || isStateSaved() || isFinishing()) return;

        // The touch-login dialog reads the request code, layout state and current URL back from
        // these keys.
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", requestCode);
        args.putInt("KEY_INITIAL_LAYOUT_STATE", initialLayoutState);
        args.putString("KEY_CURRENT_WEBVIEW_URL", currentUrl);

        new RequestDialog(Build.VERSION.SDK_INT, args, getSupportFragmentManager(), getApplicationContext(), getSettingsStore()).show(tracker);
    }

    @Override
    public void setSpinnerVisible(boolean isVisible) {
        appNavigator.setSpinnerVisible(isVisible);
    }

    /**
     * pendingUrl restored here makes the next loadUrl reopen the page the user was on instead of
     * the production URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            pendingUrl = savedInstanceState.getString(KEY_CURRENT_WRAPPER_URL);
        }

        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onReturnToForeground() {
        super.onReturnToForeground();
        // pendingLayout is not cleared here. showWrapperFragment returns early when the fragment
        // reports itself attached.
        if (pendingLayout) {
            showWrapperFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume and onWrapperReady read the new intent's data
        // and flags.
        setIntent(intent);

        // Routing parameters are attached again only when links are pending and the new intent
        // carries the push flag.
        if (!webHelper.getPendingLinks().isEmpty() && geoComplyProvider.get().consumePushFlag(intent)) {
            geoComplyProvider.get().attach(wrapperFragment, getSettingsStore().getWebRoutingParameters());
        }

        pushHelper.handleIntent(intent, this);

        // A pending deep link restarts the initial load at the link's URL. Its data is then
        // cleared so that onResume doesn't take it again as pendingUrl.
        if (DeepLinkUtils.isPendingDeepLink(intent)) {
            wrapperFragment.setInitialLoadDone(false);
            String url = intent.getData().toString();

            wrapperFragment.loadInitialUrl(url);
            wrapperFragment.setPendingUrl(url);

            intent.setData(null);
        } else {
            // Otherwise the link goes to an already loaded page through the bridge, guarded
            // against a missing fragment, bridge or data.
            if (wrapperFragment != null &&
                    wrapperFragment.getBridge() != null &&
                    intent.getData() != null &&
                    DeepLinkUtils.hasDeepLink(intent)) {

                wrapperFragment.getBridge().sendDeepLink(intent.getData());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page URL so onCreate can restore it into pendingUrl.
        outState.putString(KEY_CURRENT_WRAPPER_URL, wrapperFragment.getCurrentUrl());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result for request 10 re-checks the session. A cancelled result for request
        // 20 rebuilds the activity.
        if (requestCode == 10 &&
                resultCode == Activity.RESULT_CANCELED) {
            reloadWrapper();
        }
        else if(requestCode == 20 &&
                resultCode == Activity.RESULT_CANCELED) {
            recreate();
        }
    }

    @Override
    protected void onResume() {
        // Removes the screenshot block that onPause may have set, so other pages can be captured
        // again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        mSnackbar.setConnectivityChangeCallback(this);
        super.onResume();

        // Resends the push token only when the notifications setting changed since the last check.
        if (getSettingsStore().checkNotificationsEnabledChanged()) {
            syncPushToken();
        }

        if (!permissionChecked && NetworkUtils.isConnected()) {
            startUpdateCheck();
        }

        // A pending deep link is moved into pendingUrl for the next loadUrl. The intent data is
        // cleared so it is used once.
        if (DeepLinkUtils.isPendingDeepLink(getIntent())) {
            pendingUrl = getIntent().getData().toString();
            getIntent().setData(null);
        }
    }

    @Override
    protected void onPause() {
        // Keep account and login pages out of screenshots and the recents preview
        if (wrapperFragment.hasWebView() && wrapperFragment.getWebView().getUrl() != null &&
                wrapperFragment.getWebView().getUrl().matches("^https://(identitysso|register|myaccount)\\.(wagering|sportsbook)\\.example.*$")) {

            // Set only when the URL matches the identity, register or myaccount hosts. onResume
            // clears it again.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onPause();
    }

    /**
     * An empty marketing URL or no connection means the click is only tracked. Otherwise the
     * lowercased type chooses the action: internal loads the URL in the wrapper, external opens a
     * custom tab, game launches after a delay, and deeplink or any other type forwards the bundle
     * to the page. A type such as "promo" is forwarded and tracked as "default".
     */
    @Override
    public void onBundleReceived(@NotNull Bundle message, @NotNull String type) {
        String marketingUrl = pushHelper.getMarketingUrl(message);

        if (marketingUrl.isEmpty() || !NetworkUtils.isConnected()) {
            trackNotificationClick(message, type);
            return;
        }

        switch (TextUtilsKt.lowercase(type)) {
            case "internal":
                if (Patterns.WEB_URL.matcher(marketingUrl).matches()) {
                    wrapperFragment.loadUrl2(marketingUrl);
                }
                break;
            case "external":
                if (Patterns.WEB_URL.matcher(marketingUrl).matches()) {
                    CustomTabsLauncher.openUrl(this, CustomTabsLauncher.createCustomTabsIntent(this), marketingUrl);
                }
                break;
            case "game":
                // A no-argument Handler posts to this thread's looper, here with a 1000 ms delay.
                new Handler().postDelayed(
                        () -> openLaunchUrl(marketingUrl),
                        TimeUnit.SECONDS.toMillis(1)
                );
                break;
            case "deeplink":
                forwardDeepLink(message);
                break;
            default:
                forwardDeepLink(message);
                type = "default";
                break;
        }

        trackNotificationClick(message, type);
    }

    @Override
    public void saveNotificationState(Bundle bundle) {
        tracker.logBundle(bundle);
    }

    /**
     * Format "^u" with a valid web URL opens a custom tab and is tracked, while "^d" is forwarded
     * to the page without tracking. Other formats do nothing. A missing format or uri forwards and
     * tracks the message, possibly with a null uri.
     */
    @Override
    public void onMessageReceived(@NotNull PushMessage message, String format, String uri) {
        if (format != null && uri != null) {
            switch (format) {
                case "^u":
                    if (Patterns.WEB_URL.matcher(uri).matches()) {
                        CustomTabsLauncher.openUrl(this, CustomTabsLauncher.createCustomTabsIntent(this), uri);
                        trackUrbanAirshipEvent(message, uri);
                    }
                    break;
                case "^d":
                    forwardPushPayload(message);
                    break;
            }
        } else {
            forwardPushPayload(message);
            trackUrbanAirshipEvent(message, uri);
        }
    }

    private void refreshSession() {
        loginProvider.get().checkSession(this);
    }

    /**
     * Only URLs that isHandledAction accepts as a "launch" action reach launchUrl, where the URL
     * becomes the game id.
     */
    private void openLaunchUrl(String mediaUrl) {
        if (GameWrapperFragment.Companion.isHandledAction(mediaUrl, "launch")) {
            launchUrl(mediaUrl);
        }
    }

    /**
     * Opens the URL in WebViewActivity and finishes this activity.
     */
    private void openWebView(String url, View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
    }

    /**
     * commitNow attaches the game fragment synchronously, so loadUrl runs on a fragment that is
     * already added.
     */
    public void showNativeFragment(String method, String url, Map<String, String> map) {
        webViewFragment = GameWrapperFragment.Companion.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_content, webViewFragment, GameWrapperFragment.Companion.getTag())
                .commitNow();
        webViewFragment.loadUrl(url, map);
    }

    @Override
    public void launchGame(String method, String url, Map<String, String> map) {
        if (canShowFragments()) {
            showNativeFragment(method, url, map);
        }
    }

    /**
     * Hands the request to the resource loader with this activity as its load callback.
     */
    @Override
    public void interceptRequest(@NotNull final WebResourceRequest request) {
        interceptorProvider.get().load(this, request);
    }

    /**
     * Only request 100 is handled, and its log messages treat it as the location permission. A
     * grant is logged, a denial shows the rationale dialog, and an empty result array means the
     * dialog was dismissed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ("exchange".toLowerCase().equals("exchange")) {
            if (requestCode == 100) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(getClass().getSimpleName(), "Permission granted for location access.");
                    } else {
                        showLocationRationale();
                        Log.e(getClass().getSimpleName(), "Permission denied for location access.");
                    }
                } else {
                    Log.e(getClass().getSimpleName(), "Permission dialog dismissed without a choice.");
                }
            }
        }
    }

    /**
     * Consent enabled turns the tracker off and live chat on. Consent disabled turns live chat off
     * and leaves the tracker unchanged.
     */
    @Override
    public void updateNotificationSettings() {
        if (getSettingsStore().isCookieConsentEnabledState()) {
            tracker.setTrackerEnabled(false);
        }

        tracker.setLiveChatEnabled(getSettingsStore().isCookieConsentEnabledState());
    }

    @Override
    public void showSnackbar(int resId) {
        // Shows for 7 seconds and allows up to three text lines, so longer messages are not cut to
        // the default height.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), resId, (int) TimeUnit.SECONDS.toMillis(7L));
        ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setMaxLines(3);
        snackbar.show();
    }

    @Override
    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.refer_and_earn_share_title)));
    }

    /**
     * Non-cancelable location-permission dialog. If the custom view is null the dialog shows
     * without these texts. The support button opens a help page through openWebView, which also
     * finishes this activity.
     */
    public void showLocationRationale() {
        Dialog2 builder = new Dialog2.Builder(this)
                .setLayout(R.layout.dialog_geocomply_permission, false)
                .setCancelable(false)
                .build();

        View geoComplyView = builder.getCustomView();

        if (geoComplyView != null) {
            TextView title = geoComplyView.findViewById(R.id.dialog_title);
            TextView message = geoComplyView.findViewById(R.id.dialog_message);
            TextView message_tip = geoComplyView.findViewById(R.id.dialog_additional_message);
            ConstraintLayout contact = geoComplyView.findViewById(R.id.location_support_button);

            title.setText(R.string.title_location_permission);
            message.setText(R.string.location_rationale_first);
            message_tip.setText(R.string.location_rationale_aditional);

            contact.setOnClickListener(v -> openWebView("https://support.wagering.example/app/answers/detail/10509-ajuda-na-localizacao", v));
        }

        builder.show();
    }

    /**
     * Back goes in this order: the fragment back stack, then a visible game fragment, then the
     * wrapper's web history, then the default behaviour. An IllegalStateException from any
     * transaction is passed to onStateLost.
     */
    @Override
    public void onBackPressed() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else if (webViewFragment != null && webViewFragment.isVisible()) {
                // commitAllowingStateLoss lets the removal go through even after state has been
                // saved.
                getSupportFragmentManager().beginTransaction().remove(webViewFragment).commitAllowingStateLoss();
                webViewFragment.setWebViewOption(View.GONE);
            } else {
                WebView activeWebView = wrapperFragment.getWebView();

                if (wrapperFragment.hasWebView() && activeWebView.canGoBack()) {
                    // A game fragment that reports View.GONE is switched to INVISIBLE before the
                    // wrapper goes back.
                    if (webViewFragment != null && webViewFragment.getWebViewCount() == View.GONE) {
                        webViewFragment.setWebViewOption(View.INVISIBLE);
                    }
                    if (activeWebView.getUrl().equals(EvdeDexSession.currentUrl)) {
                        EvdeDexSession.sdkVersionCode = 20;
                    }
                    activeWebView.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        } catch (IllegalStateException e) {
            onStateLost();
        }
    }

    /**
     * Replaces the incoming configuration with one carrying the stored locale, so a system change
     * does not reset the app language.
     */
    @Override
    public void onConfigurationChanged(@NotNull Configuration configuration) {
        Locale locale = LocaleUtils.getLocale(getSettingsStore().getLocaleCode());
        configuration = LocaleUtils.updateLocale(this, locale);
        LocaleUtils.updateLocale(UAirship.getApplicationContext(), locale);
        super.onConfigurationChanged(configuration);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long-pressing back clears the wrapper's web history, so the next back press no longer
        // steps through pages.
        if (wrapperFragment.hasWebView() && keyCode == KeyEvent.KEYCODE_BACK) {
            wrapperFragment.getWebView().clearHistory();
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onAppResumed() {
        appNavigator.trackLoginCompleted();
    }

    /**
     * Removes the game fragment but keeps the field, so onBackPressed still checks isVisible on
     * it.
     */
    @Override
    public void onClose() {
        if (webViewFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(webViewFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Action of the root-device dialog. It ignores its arguments and re-checks the session.
     */
    private void retryGeoCheck(Dialog2 d, JsResultCallback r) {
        reloadWrapper();
    }

    /**
     * Fragment transactions and dialogs throw once state is saved, so callers check this first.
     */
    public boolean canShowFragments() {
        return isInForeground() && !isStateSaved() && !isFinishing();
    }

    /**
     * Sends the push bundle to the page as JSON.
     */
    private void forwardDeepLink(Bundle formerBundle) {
        String convertedBundle = BundleUtils.toJsonString(formerBundle);
        wrapperFragment.getBridge().sendNotificationReceived(convertedBundle, false);
    }

    private void forwardPushPayload(PushMessage message) {
        String s = message.toJsonValue().toString();
        wrapperFragment.getBridge().sendNotificationReceived(s, false);
    }

    /**
     * The token goes only to receivers holding the SSO permission. FLAG_INCLUDE_STOPPED_PACKAGES
     * also reaches apps that are in the stopped state.
     */
    private void broadcastSessionToken() {
        Intent tokenChangedIntent = new Intent("com.dalribex.release.action.TOKEN_CHANGED");
        tokenChangedIntent.putExtra("EXTRA_SESSION_TOKEN", AppState.getSessionToken());
        tokenChangedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        sendBroadcast(tokenChangedIntent, BROADCAST_PERMISSION_SSO);
    }

    /**
     * Online restores the normal background and full opacity and resumes the WebView. Offline
     * darkens the window, fades the page to 0.2 alpha and pauses the WebView. The fade takes 250
     * ms.
     */
    private void animateBackground(boolean status) {
        WebView webView = wrapperFragment.getWebView();

        if (!wrapperFragment.hasWebView() || !wrapperFragment.isAttached()) {
            return;
        }

        float fadeAmount;

        if (status) {
            getWindow().setBackgroundDrawableResource(R.color.background);
            fadeAmount = 1.0f;
            webView.onResume();
        } else {
            getWindow().setBackgroundDrawableResource(R.color.background_dark);
            fadeAmount = 0.2f;
            webView.onPause();
        }

        webView.animate()
                .alpha(fadeAmount)
                .setDuration(250);
    }

    /**
     * The fragment was added hidden, so show() reveals it with a fade-in. Orientation is then left
     * to the user's setting.
     */
    private void showWrapperFragment() {
        if (wrapperFragment.isAttached()) {
            return;
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0)
                .show(wrapperFragment)
                .commit();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * The first call sets permissionChecked and starts the update check with this activity as
     * listener. Each later call only reloads the wrapper if its initial load has not finished.
     */
    private void startUpdateCheck() {
        if (permissionChecked) {
            if (!wrapperFragment.getInitialLoadDone()) {
                reloadWrapper();
            }

            return;
        }

        permissionChecked = true;

        UpdateChecker.from(this).checkForUpdate(this);
    }

    /**
     * The base URL always comes from the argument, but a pendingUrl from saved state or a deep
     * link replaces the loaded URL once. For example, production A with pendingUrl B sets base A,
     * loads B and clears pendingUrl.
     */
    protected void loadUrl(String url) {
        webHelper.setBaseUrl(Uri.parse(url), jurisdiction);

        if (pendingUrl != null) {
            url = pendingUrl;
            pendingUrl = null;
        }

        String ssoId = getSettingsStore().getSessionToken();

        // A stored session token with no logged-in app state is passed to the page as an ssoid
        // cookie for the URL about to load.
        if (!AppState.isLoggedIn() && ssoId != null) {
            CookieUtils.setCookie(url, CookieUtils.buildCookie(url, "ssoid", ssoId));
        }

        wrapperFragment.loadInitialUrl(url);
    }

    /**
     * Adding and hiding in one transaction lets the page load off-screen until showWrapperFragment
     * reveals it.
     */
    protected void attachWrapperFragment() {
        wrapperFragment = WrapperFragment.newInstance(tracker);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_content, wrapperFragment, TAG_WRAPPER_FRAGMENT).hide(wrapperFragment)
                .commit();
    }

    /**
     * Offline starts are skipped. onConnectionRestored runs the check once the connection returns.
     */
    protected void checkForUpdates() {
        if (!NetworkUtils.isConnected()) {
            return;
        }

        startUpdateCheck();
    }

    /**
     * A null message id skips tracking. A non-numeric id makes Integer.valueOf throw. The
     * callbacks are empty, so success and errors are ignored.
     */
    private void trackPushOpen(String dId, String mId) {
        if (mId == null) return;
        new EventSender(Analytics.getInstance()).trackOpen(Integer.valueOf(mId), dId, new EventSender.Callback() {
            @Override
            public void onNeolaneError(NeolaneException e, Object force) {
            }

            @Override
            public void onIOError(IOException e, Object force) {
            }

            @Override
            public void onSuccess(String dataHash, Object force) {
            }
        });
    }

    /**
     * Records a push open and a click event. A media attachment switches the label to the
     * rich-push label, and the extension is kept only if it is jpeg, jpg or png.
     */
    private void trackNotificationClick(Bundle bundle, String messageType) {
        String dId = bundle.getString("_dId");
        String mId = bundle.getString("_mId");
        String landingUrl = pushHelper.getMarketingUrl(bundle);
        String labelRMN = getResources().getString(R.string.ga_push_notifications_label);
        String messageTitle = bundle.getString("_msg");
        String mediaUrl = bundle.getString("media_attachment_url");
        List<String> fileExtensions = Arrays.asList("jpeg", "jpg", "png");

        trackPushOpen(dId, mId);

        String mediaExtension = "";

        if (mediaUrl != null) {
            labelRMN = getResources().getString(R.string.ga_rich_push_notifications_label);
            // Takes the text after the last dot, lowercased. For example, "banner.PNG" gives "png"
            // and "clip.mp4" is cleared to "". A URL with no dot yields the whole URL, which is
            // then cleared.
            mediaExtension = TextUtilsKt.lowercase(mediaUrl.substring(mediaUrl.lastIndexOf(".") + 1));

            if (!fileExtensions.contains(mediaExtension)) {
                mediaExtension = "";
            }
        }

        tracker.logLoginEvent
                ("clicked",
                getResources().getString(R.string.ga_push_notifications_label),
                labelRMN, landingUrl, TextUtilsKt.lowercase(messageType),
                getResources().getString(R.string.ga_adobe_platform),
                mediaExtension, messageTitle);
    }

    /**
     * Without a TYPE extra the sport label and type are sent as null. With one, the sport label is
     * looked up and the type lowercased. Title and alert are joined with " / ", and a null value
     * appears as "null".
     */
    private void trackUrbanAirshipEvent(PushMessage message, String uri) {
        Bundle extras = message.getPushBundle();
        String typeExtra = extras.getString("TYPE");
        String title = message.getTitle();
        String description = message.getAlert();

        if (typeExtra == null) {
            String urbanAirshipName = getResources().getString(R.string.ga_urban_airship_platform);
            tracker.logUserEvent("clicked",
                    getResources().getString(R.string.ga_push_notifications_label),
                    getResources().getString(R.string.ga_push_notifications_label), null, null,
                    urbanAirshipName, title + " / " + description, uri);
        } else {
            String notificationLabel = NotificationSportType.INSTANCE.getSportTypeLabel(typeExtra, this);
            String urbanAirshipName = getResources().getString(R.string.ga_urban_airship_platform);

            tracker.logUserEvent("clicked",
                    getResources().getString(R.string.ga_push_notifications_label),
                    getResources().getString(R.string.ga_push_notifications_label), notificationLabel, TextUtilsKt.lowercase(typeExtra),
                    urbanAirshipName, title + " / " + description, uri);
        }
    }

    /**
     * The page gets the push channel id, device id and app key only when a channel id exists and
     * the user is logged in.
     */
    private void syncPushToken() {
        String token = UAirship.shared().getPushManager().getChannelId();

        if (token != null && AppState.isLoggedIn()) {
            wrapperFragment.getBridge().sendNotificationsConfiguration(token, AppState.getDeviceId(), UAirship.shared().getAirshipConfigOptions().appKey);
        }
    }

    /**
     * Non-cancelable dialog whose only button re-checks the session through retryGeoCheck.
     */
    public void showPlayStoreLocalizationDialog() {
        new ActivityDialogBuilder(WrapperActivity.this)
                .configure()
                .setTitle(R.string.play_store_localization_dialog_title)
                .setMessage(R.string.play_store_localization_dialog_details, getString(R.string.application_name))
                .setPositiveButton(R.string.action_try_again)
                .setCancelable(false)
                .setOnActionListener(this::retryGeoCheck)
                .show();
    }
}
