/*
 * Supplies FacebookEventLogger instances through the javax.inject Provider interface. Each get()
 * builds a new logger, and so a new AppEventsLogger, from the Context the wrapped provider
 * returns.
 */
package analytics;

import android.content.Context;

import javax.inject.Provider;

public final class FacebookEventLoggerFactory implements Provider<FacebookEventLogger> {
    private final Provider<Context> contextProvider;

    public FacebookEventLoggerFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static FacebookEventLoggerFactory create(Provider<Context> contextProvider) {
        return new FacebookEventLoggerFactory(contextProvider);
    }

    @Override
    public FacebookEventLogger get() {
        return new FacebookEventLogger(contextProvider.get());
    }
}
