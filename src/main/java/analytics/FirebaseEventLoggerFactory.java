package analytics;

import android.content.Context;

import app.session.AppPreferences;

/**
 * Creates FirebaseEventLogger instances from two sources of dependencies supplied at construction.
 */
public final class FirebaseEventLoggerFactory implements wg.a_2<FirebaseEventLogger> {

    private final wg.a_2<Context> contextProvider;
    private final wg.a_2<AppPreferences> accountProvider;

    public FirebaseEventLoggerFactory(wg.a_2<Context> contextProvider, wg.a_2<AppPreferences> accountProvider) {
        this.contextProvider = contextProvider;
        this.accountProvider = accountProvider;
    }

    public static FirebaseEventLoggerFactory create(wg.a_2<Context> contextProvider, wg.a_2<AppPreferences> accountProvider) {
        return new FirebaseEventLoggerFactory(contextProvider, accountProvider);
    }

    /**
     * Each call reads both sources again and returns a new logger. Nothing is cached here.
     */
    @Override
    public FirebaseEventLogger get() {
        return new FirebaseEventLogger(this.contextProvider.get(), this.accountProvider.get());
    }
}
