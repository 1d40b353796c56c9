package app.session;

import analytics.FacebookEventLogger;
import analytics.AppsFlyerTracker;
import analytics.FirebaseEventLogger;
import di.InstanceProvider;

public final class AuthFacadeFactory implements InstanceProvider<AuthFacade> {

    private final InstanceProvider<AppPreferences> preferencesProvider;
    private final InstanceProvider<AppsFlyerTracker> trackerProvider;
    private final InstanceProvider<FacebookEventLogger> analyticsProvider;
    private final InstanceProvider<FirebaseEventLogger> liveChatProvider;

    public AuthFacadeFactory(InstanceProvider<AppPreferences> preferencesProvider, InstanceProvider<AppsFlyerTracker> trackerProvider,
                             InstanceProvider<FacebookEventLogger> analyticsProvider, InstanceProvider<FirebaseEventLogger> liveChatProvider) {
        this.preferencesProvider = preferencesProvider;
        this.trackerProvider = trackerProvider;
        this.analyticsProvider = analyticsProvider;
        this.liveChatProvider = liveChatProvider;
    }

    public static AuthFacadeFactory create(InstanceProvider<AppPreferences> preferencesProvider, InstanceProvider<AppsFlyerTracker> trackerProvider,
                                           InstanceProvider<FacebookEventLogger> analyticsProvider, InstanceProvider<FirebaseEventLogger> liveChatProvider) {
        return new AuthFacadeFactory(preferencesProvider, trackerProvider, analyticsProvider, liveChatProvider);
    }

    @Override
    public AuthFacade get() {
        AuthFacade instance = new AuthFacade(preferencesProvider.get());
        AuthFacadeInjector.injectTracker(instance, trackerProvider.get());
        AuthFacadeInjector.injectAnalytics(instance, analyticsProvider.get());
        AuthFacadeInjector.injectLiveChat(instance, liveChatProvider.get());
        return instance;
    }
}
