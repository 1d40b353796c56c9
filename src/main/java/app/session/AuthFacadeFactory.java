/*
 * Builds AuthFacade instances for dependency injection. Each get() creates a new facade, passes
 * preferences to its constructor, then assigns the three logger fields through AuthFacadeInjector
 * before returning it. The providers are resolved when get() is called, not when the factory is
 * created.
 */
package app.session;

import analytics.FacebookEventLogger;
import analytics.AppsFlyerTracker;
import analytics.FirebaseEventLogger;
import javax.inject.Provider;

public final class AuthFacadeFactory implements Provider<AuthFacade> {

    private final Provider<AppPreferences> preferencesProvider;
    private final Provider<AppsFlyerTracker> trackerProvider;
    private final Provider<FacebookEventLogger> analyticsProvider;
    private final Provider<FirebaseEventLogger> liveChatProvider;

    public AuthFacadeFactory(Provider<AppPreferences> preferencesProvider, Provider<AppsFlyerTracker> trackerProvider,
                             Provider<FacebookEventLogger> analyticsProvider, Provider<FirebaseEventLogger> liveChatProvider) {
        this.preferencesProvider = preferencesProvider;
        this.trackerProvider = trackerProvider;
        this.analyticsProvider = analyticsProvider;
        this.liveChatProvider = liveChatProvider;
    }

    public static AuthFacadeFactory create(Provider<AppPreferences> preferencesProvider, Provider<AppsFlyerTracker> trackerProvider,
                                           Provider<FacebookEventLogger> analyticsProvider, Provider<FirebaseEventLogger> liveChatProvider) {
        return new AuthFacadeFactory(preferencesProvider, trackerProvider, analyticsProvider, liveChatProvider);
    }

    @Override
    public AuthFacade get() {
        // All three injections happen before the instance is returned, so a facade obtained from
        // get() has its logger fields set to whatever the providers returned.
        AuthFacade instance = new AuthFacade(preferencesProvider.get());
        AuthFacadeInjector.injectTracker(instance, trackerProvider.get());
        AuthFacadeInjector.injectAnalytics(instance, analyticsProvider.get());
        AuthFacadeInjector.injectLiveChat(instance, liveChatProvider.get());
        return instance;
    }
}
