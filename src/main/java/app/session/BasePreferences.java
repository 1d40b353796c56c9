/*
 * Wraps one SharedPreferences file with typed getters and setters for the login type, session
 * token, consent state, tokens, user data and one-time flags, and adds checks that compare stored
 * values with current ones. Writes go through apply(), which updates the in-memory store at once
 * and persists in the background, so a read right after a write sees the new value. The consume
 * methods are run-once flags: the key defaults to true, the first call stores false and returns
 * true, and later calls return false. The quick-login checks combine the stored login type with
 * flags from AppState.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import state.AppState;
import app.content.Clock;

import java.util.Locale;

public abstract class BasePreferences {

    private final Context context;
    private final SharedPreferences preferences;

    BasePreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Returns false for any login type other than "fingerprint" or "pin", including the default
     * "ssoPage" when nothing is stored.
     */
    public boolean canShowQuickLogin() {
        String loginType = getActiveLoginType();
        switch (loginType) {
            case "fingerprint":
                return AppState.getBoolean("canShowTouchId");
            case "pin":
                return AppState.getBoolean("canShowPinLogin");
        }
        return false;
    }

    public boolean canShowPinLogin() {
        // Applies the same rule as the pin case of canShowQuickLogin.
        return getActiveLoginType().equals("pin") && AppState.getBoolean("canShowPinLogin");
    }

    /**
     * Example: on a fresh install the key is absent, so the default true is read, false is written
     * and true is returned; every later call reads false and returns false.
     */
    public boolean consumeAppFirstRun() {
        if (preferences.getBoolean("PREF_APPLICATION_FIRST_RUN", true)) {
            preferences.edit().putBoolean("PREF_APPLICATION_FIRST_RUN", false).apply();
            return true;
        }
        return false;
    }

    public boolean consumeFirstChangeYourMind() {
        if (preferences.getBoolean("PREF_FIRST_CHANGE_YOUR_MIND", true)) {
            preferences.edit().putBoolean("PREF_FIRST_CHANGE_YOUR_MIND", false).apply();
            return true;
        }
        return false;
    }

    public boolean consumeUserFirstFingerprintLoginSetup() {
        if (preferences.getBoolean("PREF_USER_FIRST_FINGERPRINT_LOGIN_SETUP", true)) {
            preferences.edit().putBoolean("PREF_USER_FIRST_FINGERPRINT_LOGIN_SETUP", false).apply();
            return true;
        }
        return false;
    }

    public boolean consumeUserFirstLogin() {
        if (preferences.getBoolean("PREF_USER_FIRST_LOGIN", true)) {
            preferences.edit().putBoolean("PREF_USER_FIRST_LOGIN", false).apply();
            return true;
        }
        return false;
    }

    public boolean consumeUserFirstPinLoginSetup() {
        if (preferences.getBoolean("PREF_USER_FIRST_PIN_LOGIN_SETUP", true)) {
            preferences.edit().putBoolean("PREF_USER_FIRST_PIN_LOGIN_SETUP", false).apply();
            return true;
        }
        return false;
    }

    public boolean isAlreadyInteractedWithBanner() {
        return preferences.getBoolean("PREF_ALREADY_INTERACTED_WITH_BANNER", false);
    }

    public String getActiveLoginType() {
        // Defaults to "ssoPage" when no type is stored, or after setActiveLoginType(null) has
        // removed the key.
        return preferences.getString("PREF_ACTIVE_LOGIN_TYPE", "ssoPage");
    }

    public void setActiveLoginType(String loginType) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null type removes the key instead of storing null, so the getter falls back to its
        // default.
        if (loginType != null) {
            editor.putString("PREF_ACTIVE_LOGIN_TYPE", loginType);
        } else {
            editor.remove("PREF_ACTIVE_LOGIN_TYPE");
        }
        editor.apply();
    }

    /**
     * Returns true only when the stored token changed. Example: with "a" stored, the argument "a"
     * gives false; the argument "b" is stored and gives true; null removes a stored token and
     * gives true; null with nothing stored gives false.
     */
    public boolean updateSessionToken(String sessionToken) {
        if (sessionToken != null) {
            if (!sessionToken.equals(preferences.getString("PREF_SESSION_TOKEN", null))) {
                preferences.edit().putString("PREF_SESSION_TOKEN", sessionToken).apply();
                return true;
            }
        } else if (preferences.getString("PREF_SESSION_TOKEN", null) != null) {
            preferences.edit().remove("PREF_SESSION_TOKEN").apply();
            return true;
        }
        return false;
    }

    public void setAlreadyInteractedWithBanner(boolean interacted) {
        preferences.edit().putBoolean("PREF_ALREADY_INTERACTED_WITH_BANNER", interacted).apply();
    }

    public void setCookieConsentState(String state) {
        preferences.edit().putString("PREF_COOKIE_CONSENT_STATE", state).apply();
    }

    /**
     * Defaults to "undefined" until a state is saved; the consent checks below treat that default
     * as allowed but not enabled.
     */
    public String getCookieConsentState() {
        return preferences.getString("PREF_COOKIE_CONSENT_STATE", "undefined");
    }

    public boolean isCookieConsentEnabledState() {
        return getCookieConsentState().equals("enabled");
    }

    public boolean isCookieConsentAllowedState() {
        // Reads the preference up to twice; any stored value other than these two counts as not
        // allowed.
        return getCookieConsentState().equals("enabled") || getCookieConsentState().equals("undefined");
    }

    public void setDisableChangeYourMind() {
        preferences.edit().putBoolean("PREF_DISABLE_CHANGE_YOUR_MIND", true).apply();
    }

    public boolean isDisableChangeYourMind() {
        return preferences.getBoolean("PREF_DISABLE_CHANGE_YOUR_MIND", false);
    }

    public String getFcmToken() {
        return preferences.getString("PREF_FCM_TOKEN", null);
    }

    public void setFcmToken(String fcmToken) {
        preferences.edit().putString("PREF_FCM_TOKEN", fcmToken).apply();
    }

    public String getGoogleAdvertisingId() {
        return preferences.getString("PREF_GOOGLE_ADVERTISING_ID", null);
    }

    public void setGoogleAdvertisingId(String adId) {
        preferences.edit().putString("PREF_GOOGLE_ADVERTISING_ID", adId).apply();
    }

    public String getGtmUserCountry() {
        return preferences.getString("PREF_GTM_USER_COUNTRY", null);
    }

    public void setGtmUserCountry(String country) {
        preferences.edit().putString("PREF_GTM_USER_COUNTRY", country).apply();
    }

    public String getGtmUserJurisdiction() {
        return preferences.getString("PREF_GTM_USER_JURISDICTION", null);
    }

    public void setGtmUserJurisdiction(String jurisdiction) {
        preferences.edit().putString("PREF_GTM_USER_JURISDICTION", jurisdiction).apply();
    }

    public void setHasAppSessionUpdate(boolean hasUpdate) {
        preferences.edit().putBoolean("PREF_HAS_APP_SESSION_UPDATE", hasUpdate).apply();
    }

    public boolean hasAppSessionUpdate() {
        return preferences.getBoolean("PREF_HAS_APP_SESSION_UPDATE", false);
    }

    public void setInitialUrl(String url) {
        preferences.edit().putString("PREF_INITIAL_URL", url).apply();
    }

    public boolean isFingerprintLogin() {
        // Applies the same rule as the fingerprint case of canShowQuickLogin.
        return getActiveLoginType().equals("fingerprint") && AppState.getBoolean("canShowTouchId");
    }

    public boolean isEvdeDexConversationShown() {
        return preferences.getBoolean("PREF_SHOW_EVDEDEX_CONVERSATION", false);
    }

    public boolean isUnauthEvdeDexConversation() {
        return preferences.getBoolean("PREF_UNAUTH_EVDEDEX_CONVERSATION", false);
    }

    public void setUnauthEvdeDexConversation(boolean active) {
        preferences.edit().putBoolean("PREF_UNAUTH_EVDEDEX_CONVERSATION", active).apply();
    }

    public void setDateLastChangeYourMind(Long date) {
        // The Long is unboxed for putLong, so passing null throws NullPointerException.
        preferences.edit().putLong("PREF_DATE_LAST_CHANGE_YOUR_MIND", date).apply();
    }

    public long getDateLastChangeYourMind() {
        // When nothing is stored, this returns the value from Clock.now() instead of zero.
        return preferences.getLong("PREF_DATE_LAST_CHANGE_YOUR_MIND", Clock.now());
    }

    public void setLocaleCode(String localeCode) {
        preferences.edit().putString("PREF_LOCALE_CODE", localeCode).apply();
    }

    public String getLocaleCode() {
        // Falls back to the language of the device's default Locale, such as "en", when no code is
        // stored.
        return preferences.getString("PREF_LOCALE_CODE", Locale.getDefault().getLanguage());
    }

    public void setPin(String pin) {
        preferences.edit().putString("PREF_PIN", pin).apply();
    }

    public String getPin() {
        return preferences.getString("PREF_PIN", null);
    }

    public String getSessionToken() {
        return preferences.getString("PREF_SESSION_TOKEN", null);
    }

    public void setSessionToken(String sessionToken) {
        preferences.edit().putString("PREF_SESSION_TOKEN", sessionToken).apply();
    }

    public void setEvdeDexConversationShown(boolean shown) {
        preferences.edit().putBoolean("PREF_SHOW_EVDEDEX_CONVERSATION", shown).apply();
    }

    public void setPlayStoreEntry(boolean value) {
        preferences.edit().putBoolean("PREF_PLAY_STORE_ENTRY", value).apply();
    }

    public void setPlayStoreEntryDate(long date) {
        preferences.edit().putLong("PREF_PLAY_STORE_ENTRY_DATE", date).apply();
    }

    public String getUserFirstName() {
        return preferences.getString("PREF_USER_FIRST_NAME", null);
    }

    public void setUserFirstName(String firstName) {
        preferences.edit().putString("PREF_USER_FIRST_NAME", firstName).apply();
    }

    public String getWebRoutingParameters() {
        return preferences.getString("PREF_WEB_ROUTING_PARAMETERS", null);
    }

    public void setWebRoutingParameters(String webRoutingParameters) {
        preferences.edit().putString("PREF_WEB_ROUTING_PARAMETERS", webRoutingParameters).apply();
    }

    public boolean checkAppVersionUpgrade(int newVersionCode) {
        // With Integer.MIN_VALUE as the default, the first call with any other version code counts
        // as an upgrade. Example: with 10 stored, a new code of 12 is stored, flags a session
        // update and returns true; 12 again, or 9, returns false and leaves the stored code
        // unchanged.
        if (newVersionCode > preferences.getInt("PREF_APP_VERSION_CODE", Integer.MIN_VALUE)) {
            preferences.edit().putInt("PREF_APP_VERSION_CODE", newVersionCode).apply();
            setHasAppSessionUpdate(true);
            return true;
        }

        return false;
    }

    public boolean checkNotificationsEnabledChanged() {
        // The current setting is queried from the system through NotificationManagerCompat on each
        // call.
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // The first call only records a baseline and reports no change, so a change is reported
        // only against a value seen earlier.
        if (!preferences.contains("PREF_APP_NOTIFICATIONS_ENABLED")) {
            preferences.edit().putBoolean("PREF_APP_NOTIFICATIONS_ENABLED", enabled).apply();
            return false;
        }

        // The false default is not reached here because contains() was checked above. On a
        // mismatch the new value is stored, so the same change is reported once.
        if (preferences.getBoolean("PREF_APP_NOTIFICATIONS_ENABLED", false) != enabled) {
            preferences.edit().putBoolean("PREF_APP_NOTIFICATIONS_ENABLED", enabled).apply();
            return true;
        }

        return false;
    }
}
