/*
 * Supplies FirebaseEventLogger instances through the javax.inject Provider interface. It resolves
 * a Context and AppPreferences from their own providers each time a logger is requested.
 */
package analytics;

import javax.inject.Provider;
import android.content.Context;

import app.session.AppPreferences;

public final class FirebaseEventLoggerFactory implements Provider<FirebaseEventLogger> {

    private final Provider<Context> contextProvider;
    private final Provider<AppPreferences> accountProvider;

    public FirebaseEventLoggerFactory(Provider<Context> contextProvider, Provider<AppPreferences> accountProvider) {
        this.contextProvider = contextProvider;
        this.accountProvider = accountProvider;
    }

    public static FirebaseEventLoggerFactory create(Provider<Context> contextProvider, Provider<AppPreferences> accountProvider) {
        // Equivalent to calling the constructor.
        return new FirebaseEventLoggerFactory(contextProvider, accountProvider);
    }

    @Override
    public FirebaseEventLogger get() {
        // Each call builds a new logger from freshly resolved dependencies, so two calls give two
        // distinct loggers.
        return new FirebaseEventLogger(this.contextProvider.get(), this.accountProvider.get());
    }
}
