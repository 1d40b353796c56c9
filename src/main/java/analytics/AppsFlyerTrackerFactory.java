/*
 * Supplies AppsFlyerTracker instances through the javax.inject Provider interface. Each get()
 * builds a new tracker from whatever Context the wrapped provider returns at that moment, so
 * nothing is cached.
 */
package analytics;

import android.content.Context;

import javax.inject.Provider;

public final class AppsFlyerTrackerFactory implements Provider<AppsFlyerTracker> {
    private final Provider<Context> contextProvider;

    public AppsFlyerTrackerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static AppsFlyerTrackerFactory create(Provider<Context> contextProvider) {
        return new AppsFlyerTrackerFactory(contextProvider);
    }

    @Override
    public AppsFlyerTracker get() {
        return new AppsFlyerTracker(contextProvider.get());
    }
}
