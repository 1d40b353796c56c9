/*
 * Routes analytics, login and purchase events to three loggers, and checks the cookie consent
 * state in AppPreferences at the moment of each call. There are two gates: the enabled check
 * passes only for the stored state "enabled", while the allowed check also passes for "undefined",
 * which is the default before any state is saved. Purchase and registration tracking switch on the
 * raw state instead: they send every call when the state is enabled and only the tracker call when
 * it is undefined. AuthFacadeInjector fills the three logger fields after construction, so the
 * logging and setter methods need them set first.
 */
package app.session;

import analytics.AppsFlyerTracker;
import analytics.FacebookEventLogger;
import analytics.FirebaseEventLogger;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Forwards tracking events to third-party loggers depending on the cookie consent state.
 */
public final class AuthFacade {

    /**
     * Consent is read through this reference on every call and is not cached here, so a change
     * saved through setCookieConsentState applies to the next event.
     */
    private final AppPreferences preferences;

    /**
     * Package-private so that AuthFacadeInjector can assign it; null until that happens.
     */
    AppsFlyerTracker tracker;
    FacebookEventLogger analytics;
    FirebaseEventLogger liveChat;

    public AuthFacade(AppPreferences preferences) {
        this.preferences = preferences;
    }

    private String getCookieConsentState() {
        return preferences.getCookieConsentState();
    }

    private boolean isCookieConsentEnabled() {
        return preferences.isCookieConsentEnabledState();
    }

    /**
     * True for "enabled" and also for "undefined", so events behind this gate still flow before
     * the user has made a choice.
     */
    private boolean isCookieConsentAllowed() {
        return preferences.isCookieConsentAllowedState();
    }

    public void setVersionName(String versionName) {
        liveChat.setVersionName(versionName);
    }

    /**
     * Passes the flag straight to setUserAnonymized, with no consent check.
     */
    public void setTrackerEnabled(boolean enabled) {
        tracker.setUserAnonymized(enabled);
    }

    public void setLiveChatEnabled(boolean enabled) {
        liveChat.setCollectionEnabled(enabled);
    }

    public void logLoginEvent(@NonNull String naPage, @NonNull String naPointer, @NonNull String naElementGroup, @NonNull String naElement,
                              @NonNull String naPosition, @NonNull String naChannel, @NonNull String naContainer, String naFormSubmit) {
        if (isCookieConsentEnabled()) {
            liveChat.logAdobePushNotificationClick(naPage, naPointer, naElementGroup, naElement, naPosition, naChannel, naContainer, naFormSubmit);
        }
    }

    // Logs the first launch only once, when consent is enabled.
    public void startOnboarding() {
        // consumeAppFirstRun runs first and clears the first-run flag even when consent is off, so
        // a first launch that happens without consent is not reported later.
        if (preferences.consumeAppFirstRun() && isCookieConsentEnabled() && isCookieConsentEnabled()) {
            analytics.logAppInstallFirstLaunch();
            liveChat.logAppInstallFirstLaunch();
        }
    }

    public void stopSession() {
        if (isCookieConsentEnabled()) {
            analytics.logAppLaunch();
            liveChat.logAppLaunch();
        }
    }

    public void logScreen(@NonNull String naPage, @NonNull String naPointer, @NonNull String naElementGroup) {
        if (isCookieConsentEnabled()) {
            liveChat.logChromeTabsOpen(naPage, naPointer, naElementGroup);
        }
    }

    public void setPageName(String pageName) {
        // Uses the allowed gate, so page names reach the tracker while consent is still undefined.
        if (isCookieConsentAllowed()) {
            tracker.logDelayedLogin(pageName);
        }
    }

    public void trackEvent(double revenue, String transactionId, String paymentType, String methodId, String gatewayId, String jurisdiction, String currency) {
        // Example: the state "undefined" sends only tracker.logPurchase, and the state "enabled"
        // sends all three calls. Any other stored state matches no case, so nothing is logged.
        switch (getCookieConsentState()) {
            case "enabled":
                tracker.logPurchase(revenue, transactionId, paymentType, methodId, gatewayId, jurisdiction, currency);
                analytics.logPurchase(revenue, transactionId, paymentType);
                liveChat.logDeposit(revenue, transactionId, paymentType);
                break;
            case "undefined":
                tracker.logPurchase(revenue, transactionId, paymentType, methodId, gatewayId, jurisdiction, currency);
                break;
        }
    }

    public void trackEventIfAllowed(double revenue, String transactionId, String paymentType, String methodId, String gatewayId, String jurisdiction, String currency) {
        // Uses the broader allowed gate, so first purchases reach both loggers while consent is
        // still undefined.
        if (isCookieConsentAllowed()) {
            tracker.logFirstPurchase(revenue, transactionId, paymentType, methodId, gatewayId, jurisdiction, currency);
            liveChat.logFirstDeposit(revenue, transactionId, paymentType);
        }
    }

    public void logChatEvent(String naPage, String naPointer, String naElementGroup) {
        if (isCookieConsentEnabled()) {
            liveChat.logNoOp(naPage, naPointer, naElementGroup);
        }
    }

    public void logEvent(String eventAction, String eventLabel, String eventCategory) {
        logEventWithDetails(eventAction, eventLabel, null, eventCategory);
    }

    public void logEventWithDetails(String eventAction, String eventLabel, String eventCategory, String step) {
        // A switch on a null eventAction throws NullPointerException. The three login-success
        // actions share one branch behind the allowed check; every other action goes to
        // logLoginFlow, and only when consent is enabled.
        switch (eventAction) {
            case "pin - login success":
                // fall through
            case "fingerprint - login success":
                // fall through
            case "password - login success":
                if (isCookieConsentAllowed()) {
                    tracker.logLogin();
                    liveChat.logLogin();
                }
                break;
            default:
                if (isCookieConsentEnabled()) {
                    liveChat.logLoginFlow(eventAction, eventLabel, eventCategory, step);
                }
        }
    }

    public void logBundle(Bundle bundle) {
        if (isCookieConsentEnabled()) {
            liveChat.logWebReceivedEvent(bundle);
        }
    }

    public void logCustomEvent(String eventName, String naPage, String naPointer, String naElementGroup, String info) {
        if (isCookieConsentEnabled()) {
            liveChat.logNativeMessaging(eventName, naPage, naPointer, naElementGroup, info);
        }
    }

    public void logMessage(String naPage, String naPointer) {
        if (isCookieConsentEnabled()) {
            liveChat.logOpenScreen(naPage, naPointer);
        }
    }

    public void logChatMessage(@NonNull String naPage, @NonNull String naPointer, @NonNull String naElementGroup) {
        if (isCookieConsentEnabled()) {
            liveChat.logRateMyAppDialog(naPage, naPointer, naElementGroup);
        }
    }

    public void trackEventWithParams(String transactionId, String depositType, String userCurrency, String userJurisdiction, String eventCategory) {
        // Follows the same pattern as trackEvent: all three registration calls for "enabled", only
        // the tracker's call for "undefined", and none for any other state.
        switch (getCookieConsentState()) {
            case "enabled":
                tracker.logRegistration(transactionId, depositType, userCurrency, userJurisdiction, eventCategory);
                analytics.logRegistration();
                liveChat.logRegistration();
                break;
            case "undefined":
                tracker.logRegistration(transactionId, depositType, userCurrency, userJurisdiction, eventCategory);
                break;
        }
    }

    public void logUserEvent(@NonNull String naPage, @NonNull String naPointer, @NonNull String naElementGroup, @NonNull String naElement,
                             @NonNull String naPosition, @NonNull String naChannel, String naContainer, String naFormSubmit) {
        if (isCookieConsentEnabled()) {
            liveChat.logUaPushNotificationClick(naPage, naPointer, naElementGroup, naElement, naPosition, naChannel, naContainer, naFormSubmit);
        }
    }
}
