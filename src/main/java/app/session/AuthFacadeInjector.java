/*
 * Static setters that assign the package-private logger fields of AuthFacade, so this class must
 * share its package. Each call overwrites the value the field held before.
 */
package app.session;

import analytics.AppsFlyerTracker;
import analytics.FacebookEventLogger;
import analytics.FirebaseEventLogger;

public final class AuthFacadeInjector {

    public static void injectTracker(AuthFacade instance, AppsFlyerTracker tracker) {
        instance.tracker = tracker;
    }

    public static void injectAnalytics(AuthFacade instance, FacebookEventLogger analytics) {
        instance.analytics = analytics;
    }

    public static void injectLiveChat(AuthFacade instance, FirebaseEventLogger liveChat) {
        instance.liveChat = liveChat;
    }
}
