/*
 * Supplies AppPreferences instances to dependency injection. Each get() resolves a Context and a
 * SharedPreferences from the two providers when it is called, then builds a new AppPreferences, so
 * this class caches no instance.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Provider;

public final class AppPreferencesFactory implements Provider<AppPreferences> {

    private final Provider<Context> contextProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public AppPreferencesFactory(Provider<Context> contextProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
        this.contextProvider = contextProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    public static AppPreferencesFactory create(Provider<Context> contextProvider,
            Provider<SharedPreferences> sharedPreferencesProvider) {
        return new AppPreferencesFactory(contextProvider, sharedPreferencesProvider);
    }

    @Override
    public AppPreferences get() {
        // This factory sits in the same package because the AppPreferences constructor is
        // package-private.
        return new AppPreferences(contextProvider.get(), sharedPreferencesProvider.get());
    }
}
