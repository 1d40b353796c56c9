/*
 * Builds Firebase Analytics events for the app. Every public logging method except logLogin and
 * logNoOp starts from a common bundle made by buildBaseBundle, adds its own keys, and hands the
 * result to logEvent, which sends it under the action name. The common bundle holds device,
 * locale, country, jurisdiction and login fields. Building it also sets the Firebase user id and
 * the account_id user property from AppState, so each such call resets them. The completed-login
 * branches of logLoginFlow override both right afterwards with the account id they are given.
 * Country, jurisdiction and advertising id come from AppPreferences; locale and login state come
 * from AppState.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dalribex.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import app.session.AppPreferences;
import state.AppState;
import util.LocaleUtils;
import util.Md5Hasher;
import util.TextUtilsKt;

/**
 * Each call builds its own bundle, so no bundle outlives a single public method call. Instances of
 * this class share the Firebase user state, because that state is set on the library's instance
 * and not on the logger.
 */
public final class FirebaseEventLogger {

    private final Context context;
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Source of the advertising id, country and jurisdiction. These are read fresh on every bundle
     * build rather than cached, so changes in preferences show up on the next event.
     */
    private final AppPreferences userInfo;

    public FirebaseEventLogger(Context context, AppPreferences userInfo) {
        this.userInfo = userInfo;
        // FirebaseAnalytics.getInstance returns the library's shared instance for the app, so
        // several loggers send through the same analytics client and user properties.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.context = context;
    }


    /**
     * Creates a new bundle for one event. Missing inputs are stored as null values, not omitted:
     * with no stored advertising id, deviceId and md5HashedIDFA are both put as null.
     */
    private Bundle buildBaseBundle() {
        Bundle params = new Bundle();
        String deviceId = this.userInfo.getGoogleAdvertisingId();

        // Read at build time, so an event reflects the orientation of the moment it is logged.
        int orientation = this.context.getResources().getConfiguration().orientation;
        String country = this.userInfo.getGtmUserCountry();

        if (country != null) {
            country = TextUtilsKt.lowercase(country);
        }

        String md5HashedIDFA = null;

        // The hash is taken of the already lowercased id, so ids differing only in case give the
        // same digest. The digest is then lowercased as well.
        if (deviceId != null) {
            deviceId = TextUtilsKt.lowercase(deviceId);
            md5HashedIDFA = TextUtilsKt.lowercase(Md5Hasher.hash(deviceId));
        }

        params.putString("deviceId", deviceId);
        params.putString("md5HashedIDFA", md5HashedIDFA);
        params.putString("country", country);

        // getJurisdiction reads preferences each time it is called, up to twice here. A null
        // result is stored as a null value under jurisdiction.
        if (getJurisdiction() != null) {
            params.putString("jurisdiction", TextUtilsKt.lowercase(getJurisdiction()));
        } else {
            params.putString("jurisdiction", getJurisdiction());
        }

        // language keeps the whole locale when it already has a region, so en_gb stays en_gb.
        // Otherwise the lowercased country is appended: en with country ie gives en_ie, and with
        // no stored country it gives en_null, because Java concatenates null as that text.
        try {
            String language = TextUtilsKt.lowercase(AppState.getLocale());
            if (language.contains("_")) {
                params.putString("language", language);
            } else {
                params.putString("language", language + "_" + country);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Side effect on the shared Firebase user state. Every build sets account_id to the
        // AppState account id when logged in, and to the literal 123456 otherwise.
        firebaseAnalytics.setUserProperty("account_id", (AppState.isLoggedIn() ? String.valueOf(AppState.getAccountId()) : "123456"));
        params.putString("brand", "bf");
        params.putString("vertical", "exchange");
        try {
            // locale keeps only the part before the first underscore, so en_gb gives en. A value
            // with no underscore is used whole. A failure here skips only this key.
            String locale = TextUtilsKt.lowercase(AppState.getLocale());
            if (locale.contains("_")) {
                params.putString("locale", locale.substring(0, locale.indexOf('_')));
            } else {
                params.putString("locale", locale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.putString("product", "native");
        params.putString("login_status", (AppState.isLoggedIn() ? "logged_in" : "logged_out"));
        params.putString("country", country);
        // 1 is Configuration.ORIENTATION_PORTRAIT. Any other value, including undefined, is
        // reported as landscape.
        params.putString("orientation", (orientation == 1 ? "portrait" : "landscape"));
        // Sets the user id to the account id when logged in and to the text null otherwise. This
        // runs on every build, so it overwrites any id set earlier, including the one logLoginFlow
        // sets after a completed login.
        firebaseAnalytics.setUserId((AppState.isLoggedIn() ? String.valueOf(AppState.getAccountId()) : "null"));
        // The remaining keys are always sent with the literal text null, so each event carries
        // these fields even without a value. Callers may overwrite some of them afterwards, as
        // logDeposit does with currency.
        params.putString("product_theme", "null");
        params.putString("connection_type", "null");
        params.putString("city", "null");
        params.putString("currency", "null");
        params.putString("reg_status", "null");
        params.putString("context", "null");
        params.putString("bucket_id", "null");
        params.putString("rfr", "null");
        params.putString("sid", "null");
        params.putString("pid", "null");
        params.putString("efid", "null");
        params.putString("clkid", "null");
        params.putString("bid", "null");
        params.putString("promo_code", "null");
        params.putString("ttp", "null");
        params.putString("aff_id", "null");
        params.putString("btag", "null");
        params.putString("sub_id", "null");
        params.putString("pi", "null");
        params.putString("mi_u", "null");
        params.putString("mi_ign", "null");
        return params;
    }

    /**
     * Used only for cd1 in logChromeTabsOpen. A logged-out user gets the text of the
     * ga_user_not_logged_in_code resource instead of an account id.
     */
    private String getUserIdentifier() {
        return AppState.isLoggedIn() ?
                String.valueOf(AppState.getAccountId()) :
                context.getResources().getString(R.string.ga_user_not_logged_in_code);
    }

    /**
     * Returns null when no jurisdiction is stored; otherwise it returns the stored value passed
     * through LocaleUtils.formatJurisdiction.
     */
    private String getJurisdiction() {
        String userJurisdiction = userInfo.getGtmUserJurisdiction();
        return (userJurisdiction == null) ? null : LocaleUtils.formatJurisdiction(userJurisdiction);
    }

    /**
     * Only eventAction reaches Firebase, as the event name; eventName is not sent. bundle may be
     * null, as logLogin passes.
     */
    private void logEvent(String eventName, String eventAction, Bundle bundle) {
        firebaseAnalytics.logEvent(eventAction, bundle);
    }

    public void setVersionName(String versionName) {
        // Stored as the app_version user property, which Firebase attaches to later events rather
        // than to one event.
        firebaseAnalytics.setUserProperty("app_version", versionName);
    }

    public void setCollectionEnabled(boolean enabled) {
        // Switches collection in the Firebase library for the whole app. The methods here still
        // build bundles and call logEvent either way.
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Of its arguments, only action, platform and deepLink are sent. action fills element_text and
     * deepLink fills destination_url.
     */
    public void logAdobePushNotificationClick(@NonNull String notificationId, @NonNull String notificationHierarchy, @NonNull String campaignId, @NonNull String deepLink, @NonNull String notificationMessage, @NonNull String platform, @NonNull String messageId, String action) {
        Bundle params = buildBaseBundle();
        params.putString("event", "notification");
        params.putString("action", "clicked");
        params.putString("element_text", action);
        params.putString("push_notification_platform", platform);
        params.putString("destination_url", deepLink);
        logEvent("logAdobePushNotificationClick1", "notification", params);
    }

    public void logAppInstallFirstLaunch() {
        // Sends the base bundle alone as appInstallFirstLaunch. Deciding whether this is the first
        // launch is left to the caller.
        logEvent("logAppInstallFirstLaunchEvent", "appInstallFirstLaunch", buildBaseBundle());
    }

    public void logAppLaunch() {
        // Sends the base bundle alone as appLaunch.
        logEvent("logAppLaunchEvent", "appLaunch", buildBaseBundle());
    }

    /**
     * The arguments are shifted one place against the key names: category goes to event_action,
     * action to event_label and label to cd34, while event_category is fixed to interface.
     * Firebase receives it as the generic event name.
     */
    public void logChromeTabsOpen(@NonNull String category, @NonNull String action, @NonNull String label) {
        Bundle params = buildBaseBundle();
        params.putString("event_category", "interface");
        params.putString("event_action", category);
        params.putString("event_label", action);
        params.putString("cd1", getUserIdentifier());
        params.putString("cd34", label);
        logEvent("logChromeTabsOpen", "event", params);
    }

    /**
     * value is sent as a double, and currency replaces the null text from the base bundle.
     * Firebase receives it as purchase.
     */
    public void logDeposit(double value, String method, String currency) {
        Bundle params = buildBaseBundle();
        params.putDouble("value", value);
        params.putString("currency", currency);
        params.putString("method", method);
        logEvent("logDepositEvent", "purchase", params);
    }

    /**
     * Same fields as logDeposit but sent as first_purchase. Calling only this method does not also
     * log a purchase event.
     */
    public void logFirstDeposit(double value, String method, String currency) {
        Bundle params = buildBaseBundle();
        params.putDouble("value", value);
        params.putString("currency", currency);
        params.putString("method", method);
        logEvent("logFirstDepositEvent", "first_purchase", params);
    }

    public void logLogin() {
        // Sends login with a null bundle. No base fields are included and the Firebase user id is
        // not refreshed for this event.
        logEvent("logLoginEvent28", "login", null);
    }

    /**
     * Maps a category and action pair from the login screens onto zero or more Firebase events.
     * The branches are separate ifs, not an else-if chain, so one call can log several events.
     * Most branches share params, so an event also carries any key that an earlier matching branch
     * set and that is not written again. Action texts are compared with string resources resolved
     * for the current configuration.
     */
    public void logLoginFlow(@NonNull String category, @NonNull String action, String accountId, @NonNull String method) {
        Bundle params = buildBaseBundle();

        // A tab open logs a navigation event whose destination_url is the action text and whose
        // module is the method.
        if (category.equals("tab open")) {
            params.putString("event", "navigation");
            params.putString("action", "opened");
            params.putString("element_text", "chrometab");
            params.putString("destination_url", action);
            params.putString("module", method);
            params.putString("swimlane_type", "null");
            params.putString("game_filter", "null");
            params.putString("event_context", "null");
            logEvent("logLoginEvent1", "navigation", params);
        }

        // Both expected texts are ga_login_faster formatted with two arguments. Matching either
        // one logs the login faster prompt as seen.
        String eventAction = String.format(context.getString(R.string.ga_login_faster), "pin and touch", "settings");
        String loginFasterPostLogin = String.format(context.getString(R.string.ga_login_faster), "pin and touch", "post login");

        if (action.equals(eventAction) || action.equals(loginFasterPostLogin)) {
            params.putString("event", "login_setup");
            params.putString("error", "null");
            params.putString("action", "saw");
            params.putString("element_text", "login faster prompt");
            params.putString("type", "fast login");
            params.putString("event_context", "null");
            logEvent("logLoginEvent2", "login_setup", params);
        }

        // The not now click matches either the first-attempt or the multiple-attempt variant of
        // ga_change_your_mind_label.
        String eventCategory = String.format(context.getString(R.string.ga_change_your_mind_label), context.getString(R.string.ga_change_your_mind_first_attempt_label));
        String changeYourMindMultipleAttempt = String.format(context.getString(R.string.ga_change_your_mind_label), context.getString(R.string.ga_change_your_mind_multiple_attempt_label));

        if (action.equals(eventCategory) || action.equals(changeYourMindMultipleAttempt)) {
            params.putString("event", "login_setup");
            params.putString("error", "null");
            params.putString("action", "clicked");
            params.putString("element_text", "not now");
            params.putString("type", "fast login");
            params.putString("event_context", "null");
            logEvent("logLoginEvent3", "login_setup", params);
        }

        // One action logs two events: the enable pin click and the start of pin setup. params is
        // rebuilt in between, so the second event starts from a new base bundle without the first
        // event's keys.
        if (action.equals(context.getString(R.string.ga_pin_setup_label))) {
            params.putString("event", "login_setup");
            params.putString("error", "null");
            params.putString("action", "clicked");
            params.putString("element_text", "enable pin");
            params.putString("type", "pin");
            params.putString("event_context", "null");
            logEvent("logLoginEvent4", "login_setup", params);
            params = buildBaseBundle();
            params.putString("event", "login_setup");
            params.putString("error", "null");
            params.putString("action", "started");
            params.putString("element_text", "pin setup");
            params.putString("type", "pin");
            params.putString("event_context", "null");
            logEvent("logLoginEvent5", "login_setup", params);
        }

        // Needs both the category and the fingerprint label text; either one alone logs nothing
        // here.
        if (category.equals("started touch set up")) {
            if ((action.equals(context.getString(R.string.ga_fingerprint_label)))) {
                params.putString("event", "login_setup");
                params.putString("error", "null");
                params.putString("action", "clicked");
                params.putString("element_text", "enable fingerprint");
                params.putString("type", "fingerprint");
                params.putString("event_context", "null");
                logEvent("logLoginEvent6", "login_setup", params);
            }
        }

        // The action must carry the pin - prefix before the pin setup text. This keeps it distinct
        // from the plain ga_pin_setup_label check above.
        if (action.equals("pin - " + context.getString(R.string.ga_pin_setup_label))) {
            params.putString("event", "login_setup");
            params.putString("error", "null");
            params.putString("action", "field completed");
            params.putString("element_text", "pin - pin setup");
            params.putString("type", "pin");
            params.putString("event_context", "null");
            logEvent("logLoginEvent7", "login_setup", params);
        }

        if (category.equals("field complete")) {
            // The confirm pin - prefix plus the field complete category marks the second pin
            // entry.
            if (action.equals("confirm pin - " + context.getString(R.string.ga_pin_setup_label))) {
                params.putString("event", "login_setup");
                params.putString("error", "null");
                params.putString("action", "field completed");
                params.putString("element_text", "confirm pin - pin setup");
                params.putString("type", "pin");
                params.putString("event_context", "null");
                logEvent("logLoginEvent8", "login_setup", params);
            }
        }

        if (category.equals("submission error")) {
            // A mismatched confirmation is reported with a fixed error text, not with the action
            // text.
            if (action.equals(context.getString(R.string.ga_pin_confirm_error_label))) {
                params.putString("event", "login_setup");
                params.putString("error", "pin does not match");
                params.putString("action", "submission error");
                params.putString("element_text", "confirm pin - pin setup");
                params.putString("type", "pin");
                params.putString("event_context", "null");
                logEvent("logLoginEvent9", "login_setup", params);
            }
        }


        // Pin setup completion is detected from the action text alone, whatever the category.
        if (action.equals(context.getString(R.string.login_pin_activated_title))) {
            params.putString("event", "login_setup");
            params.putString("error", "null");
            params.putString("action", "completed");
            params.putString("element_text", "pin setup");
            params.putString("type", "pin");
            params.putString("event_context", "null");
            logEvent("logLoginEvent10", "login_setup", params);
        }

        // Fingerprint setup completion depends on the category alone; action is not checked.
        if (category.equals("completed touch set up")) {
            params.putString("event", "login_setup");
            params.putString("error", "null");
            params.putString("action", "completed");
            params.putString("element_text", "fingerprint setup");
            params.putString("type", "fingerprint");
            params.putString("event_context", "null");
            logEvent("logLoginEvent11", "login_setup", params);
        }

        // The started category splits by action text into the fingerprint prompt here and the pin
        // prompt below.
        if (category.equals("started") && action.equals(context.getString(R.string.ga_fingerprint_label))) {
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "fingerprint");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "saw");
            params.putString("input_method", "null");
            params.putString("element_text", "fingerprint login prompt");
            params.putString("event_context", "null");
            logEvent("logLoginEvent12", "login_flow", params);
        }

        if (category.equals("started") && action.equals(context.getString(R.string.ga_pin_label))) {
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "pin");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "saw");
            params.putString("input_method", "null");
            params.putString("element_text", "pin login prompt");
            params.putString("event_context", "null");
            logEvent("logLoginEvent13", "login_flow", params);
        }

        // Logged when pin entry begins, which is separate from the prompt being shown.
        if (category.equals("started get first pin digit login") && action.equals(context.getString(R.string.ga_pin_label))) {
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "pin");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "started login");
            params.putString("input_method", "null");
            params.putString("element_text", "pin login");
            params.putString("event_context", "null");
            logEvent("logLoginEvent14", "login_flow", params);
        }


        // The same use-password text with category clicked logs a click, and with clicked
        // cancelled logs the pin login being closed.
        if (category.equals("clicked") && action.equals(context.getString(R.string.ga_use_password_label))) {
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "pin");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "clicked");
            params.putString("input_method", "null");
            params.putString("element_text", "login with password");
            params.putString("event_context", "null");
            logEvent("logLoginEvent15", "login_flow", params);
        }

        if (category.equals("clicked cancelled") && action.equals(context.getString(R.string.ga_use_password_label))) {
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "pin");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "closed");
            params.putString("input_method", "null");
            params.putString("element_text", "pin login");
            params.putString("event_context", "null");
            logEvent("logLoginEvent16", "login_flow", params);
        }

        // The fingerprint variant uses its own resource text, so it does not match the pin
        // branches above.
        if (category.equals("clicked") && action.equals(context.getString(R.string.ga_use_password_fingerprint_label))) {
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "fingerprint");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "clicked");
            params.putString("input_method", "null");
            params.putString("element_text", "login with password");
            params.putString("event_context", "null");
            logEvent("logLoginEvent17", "login_flow", params);
        }


        // A cancelled fingerprint login is recognised by category alone.
        if (category.equals("fingerprint - login canceled")) {
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "fingerprint");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "closed");
            params.putString("input_method", "null");
            params.putString("element_text", "fingerprint login");
            params.putString("event_context", "null");
            logEvent("logLoginEvent18", "login_flow", params);
        }





        // Logs a login_flow completion and then a login_success event. The country is read and
        // lowercased the same way buildBaseBundle does it, so its later put repeats the base
        // value.
        if (category.equals("completed login") && action.equals(context.getString(R.string.ga_fingerprint_label))) {
            String country = userInfo.getGtmUserCountry();
            if (country != null) {
                country = TextUtilsKt.lowercase(country);
            }
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "fingerprint");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "completed login");
            params.putString("input_method", "null");
            params.putString("element_text", "fingerprint login");
            params.putString("event_context", "null");
            logEvent("logLoginEvent19", "login_flow", params);
            // The new base bundle first sets the user id from AppState. The setUserId and
            // account_id calls below then replace both with the passed accountId, until the next
            // bundle build resets them.
            params = buildBaseBundle();
            params.putString("event", "login_success");
            params.putString("country", country);
            params.putString("city", "null");
            params.putString("referrer_module", "null");
            params.putString("type", "fingerprint");
            firebaseAnalytics.setUserId(accountId);
            firebaseAnalytics.setUserProperty("account_id", accountId);
            params.putString("referrer_location", "null");
            params.putString("input_method", "null");
            logEvent("logLoginEvent20", "login_success", params);
        }


        // Same two-event sequence as the fingerprint completion above, with pin as the type.
        if (category.equals("completed login") && action.equals(context.getString(R.string.ga_pin_label))) {
            String country = userInfo.getGtmUserCountry();
            if (country != null) {
                country = TextUtilsKt.lowercase(country);
            }
            params.putString("event", "login_flow");
            params.putString("error", "null");
            params.putString("type", "pin");
            params.putString("referrer_location", "null");
            params.putString("referrer_module", "null");
            params.putString("action", "completed login");
            params.putString("input_method", "null");
            params.putString("element_text", "pin login");
            params.putString("event_context", "null");
            logEvent("logLoginEvent21", "login_flow", params);
            params = buildBaseBundle();
            params.putString("event", "login_success");
            params.putString("country", country);
            params.putString("city", "null");
            params.putString("referrer_module", "null");
            params.putString("type", "pin");
            firebaseAnalytics.setUserId(accountId);
            firebaseAnalytics.setUserProperty("account_id", accountId);
            params.putString("referrer_location", "null");
            params.putString("input_method", "null");
            logEvent("logLoginEvent22", "login_success", params);
        }


        // A wrong pin logs a login_flow submission error and then, from a fresh base bundle, a
        // login_fail event.
        if (category.equals("pin - login fail")) {
            if (action.equals(context.getString(R.string.ga_pin_label))) {
                params.putString("event", "login_flow");
                params.putString("error", "pin incorrect");
                params.putString("type", "pin");
                params.putString("referrer_location", "null");
                params.putString("referrer_module", "null");
                params.putString("action", "submission error");
                params.putString("input_method", "null");
                params.putString("element_text", "pin error");
                params.putString("event_context", "null");
                logEvent("logLoginEvent23", "login_flow", params);
                params = buildBaseBundle();
                params.putString("event", "login_fail");
                params.putString("error", "submission error");
                params.putString("module", "null");
                params.putString("type", "pin");
                params.putString("referrer_module", "null");
                params.putString("referrer_location", "null");
                params.putString("element_text", "incorrect pin");
                logEvent("logLoginEvent24", "login_fail", params);
            }
        }

        if (category.equals("fingerprint - login fail")) {
            if (action.equals(context.getString(R.string.ga_fingerprint_label))) {
                params.putString("event", "login_flow");
                params.putString("error", "fingerprint not recognised");
                params.putString("type", "fingerprint");
                params.putString("referrer_location", "null");
                params.putString("referrer_module", "null");
                params.putString("action", "submission error");
                params.putString("input_method", "null");
                params.putString("element_text", "fingerprint error");
                params.putString("event_context", "null");
                logEvent("logLoginEvent25", "login_flow", params);
                // The second bundle goes in its own variable here, so params still holds the
                // login_flow keys after this branch.
                Bundle params2 = buildBaseBundle();
                params2.putString("event", "login_fail");
                params2.putString("error", "submission error");
                params2.putString("module", "null");
                params2.putString("type", "fingerprint");
                params2.putString("referrer_module", "null");
                params2.putString("referrer_location", "null");
                params2.putString("element_text", "fingerprint not recognised");
                logEvent("logLoginEvent26", "login_fail", params2);
            }
        }

    }

    /**
     * Nothing is logged when action is null. Each known action value picks a module name and the
     * argument that fills element_text: description when the territory block is shown, messageId
     * for update clicks, and category for the rest. notificationId is never sent. An unknown
     * action still builds a base bundle, which updates the Firebase user id and account_id, but
     * logs nothing.
     */
    public void logNativeMessaging(@NonNull String notificationId, @NonNull String messageId, @NonNull String category, String description, String action) {
        if (action != null) {
            Bundle params = buildBaseBundle();
            if (action.equals("TERRITORY_BLOCK_OPENED")) {
                params.putString("event", "interface");
                params.putString("action", "saw");
                params.putString("element_text", description);
                params.putString("module", "territory blocked message");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent1", "interface", params);
            }
            if (action.equals("TERRITORY_BLOCK_CLICKED")) {
                params.putString("event", "interface");
                params.putString("action", "clicked");
                params.putString("element_text", category);
                params.putString("module", "territory blocked message");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent2", "interface", params);
            }
            if (action.equals("SUGGESTED_UPDATE_OPENED")) {
                params.putString("event", "interface");
                params.putString("action", "saw");
                params.putString("element_text", category);
                params.putString("module", "suggest update");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent3", "interface", params);
            }
            if (action.equals("SUGGESTED_UPDATE_CLICKED")) {
                params.putString("event", "interface");
                params.putString("action", "clicked");
                params.putString("element_text", messageId);
                params.putString("module", "suggest update");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent4", "interface", params);
            }
            if (action.equals("FORCED_UPDATE_OPENED")) {
                params.putString("event", "interface");
                params.putString("action", "saw");
                params.putString("element_text", category);
                params.putString("module", "force update");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent5", "interface", params);
            }
            if (action.equals("FORCED_UPDATE_CLICKED")) {
                params.putString("event", "interface");
                params.putString("action", "clicked");
                params.putString("element_text", messageId);
                params.putString("module", "force update");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent6", "interface", params);
            }
            if (action.equals("NO_CONNECTIVITY_OPENED")) {
                params.putString("event", "interface");
                params.putString("action", "saw");
                params.putString("element_text", category);
                params.putString("module", "no connectivity");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent7", "interface", params);
            }
            if (action.equals("NO_CONNECTIVITY_CLICKED")) {
                params.putString("event", "interface");
                params.putString("action", "clicked");
                params.putString("element_text", category);
                params.putString("module", "no connectivity");
                params.putString("swimlane_type", "null");
                params.putString("game_filter", "null");
                params.putString("event_context", "null");
                logEvent("logNativeMessagingEvent8", "interface", params);
            }
        }
    }

    public void logOpenScreen(String screenName, String accountId) {
        Bundle params = buildBaseBundle();
        // accountId is sent only as a parameter beside the base fields; it does not change the
        // Firebase user id.
        params.putString("accountId", accountId);
        params.putString("screenName", screenName);
        logEvent("logOpenScreenEvent", "openScreen", params);
    }

    /**
     * A category other than opened or clicked leaves the action key out but still logs the event.
     * label is not sent.
     */
    public void logRateMyAppDialog(@NonNull String category, @NonNull String action, @NonNull String label) {
        Bundle params = buildBaseBundle();
        params.putString("event", "interface");
        if (category.equals("opened")) {
            params.putString("action", "saw");
        } else if (category.equals("clicked")) {
            params.putString("action", "clicked");
        }
        params.putString("element_text", action);
        params.putString("module", "rate my app");
        params.putString("swimlane_type", "null");
        params.putString("game_filter", "null");
        params.putString("event_context", "null");
        logEvent("logRateMyAppDialogEvent1", "interface", params);
    }

    public void logRegistration() {
        // Sends the base bundle alone as sign_up.
        logEvent("logRegistrationEvent", "sign_up", buildBaseBundle());
    }

    /**
     * Unlike the Adobe variant, destination_url comes from destinationUrl rather than deepLink.
     */
    public void logUaPushNotificationClick(@NonNull String notificationId, @NonNull String notificationHierarchy, @NonNull String deepLink, @NonNull String campaignId, @NonNull String notificationMessage, @NonNull String platform, String action, String destinationUrl) {
        Bundle params = buildBaseBundle();
        params.putString("event", "notification");
        params.putString("action", "clicked");
        params.putString("element_text", action);
        params.putString("push_notification_platform", platform);
        params.putString("destination_url", destinationUrl);
        logEvent("logUaPushNotificationClick1", "notification", params);
    }

    /**
     * Copies every key of object over the base bundle, so a key matching a base key, such as
     * country, replaces it. Values are read with getString, which returns null for a value that is
     * not a String, so such values arrive as null.
     */
    public void logWebReceivedEvent(Bundle object) {
        Bundle params = buildBaseBundle();
        Iterator it = object.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            params.putString(key, object.getString(key));
        }
        logEvent("logWebReceivedEvent", "event", params);
    }

    /**
     * Builds no bundle and sends nothing, so it also leaves the Firebase user id untouched.
     */
    public void logNoOp(@NonNull String eventName, @NonNull String eventGroup, @NonNull String eventSubGroup) {
        // no-op
    }
}
