package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import di.InstanceProvider;

public final class AppPreferencesFactory implements InstanceProvider<AppPreferences> {

    private final InstanceProvider<Context> contextProvider;
    private final InstanceProvider<SharedPreferences> sharedPreferencesProvider;

    public AppPreferencesFactory(InstanceProvider<Context> contextProvider, InstanceProvider<SharedPreferences> sharedPreferencesProvider) {
        this.contextProvider = contextProvider;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    public static AppPreferencesFactory create(InstanceProvider<Context> contextProvider,
            InstanceProvider<SharedPreferences> sharedPreferencesProvider) {
        return new AppPreferencesFactory(contextProvider, sharedPreferencesProvider);
    }

    @Override
    public AppPreferences get() {
        return new AppPreferences(contextProvider.get(), sharedPreferencesProvider.get());
    }
}
