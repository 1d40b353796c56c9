/*
 * Wraps one private SharedPreferences file with typed getters and setters whose keys carry a scope
 * prefix. Every call goes through scoped, so a read finds a write only when both use the same key
 * and scope pair. Writes use apply, which updates the in-memory values at once and saves to disk
 * in the background.
 */
package app.consumer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import core.AppContext;

/**
 * Values kept in SharedPreferences under a key and a scope: a brand id, or "appLevelPreferences"
 * for values shared by all brands. The same key in two scopes holds two values.
 */
public class PreferenceStore {

    private static final String FILE = "engine_preferences";
    private static PreferenceStore instance;

    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * A lazy singleton, synchronized so only one instance opens the file; it takes its context
     * from AppContext.
     */
    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore(AppContext.instance.getContext());
        }
        return instance;
    }

    /**
     * The scope comes first, then a bar: key "token" in scope "brand1" is stored as
     * "brand1|token", and in appLevelPreferences as "appLevelPreferences|token".
     */
    private static String scoped(String key, String scope) {
        return scope + "|" + key;
    }

    public String getString(String key, String scope, String defaultValue) {
        return prefs.getString(scoped(key, scope), defaultValue);
    }

    public void putString(String key, String scope, String value) {
        prefs.edit().putString(scoped(key, scope), value).apply();
    }

    public boolean getBoolean(String key, String scope, boolean defaultValue) {
        return prefs.getBoolean(scoped(key, scope), defaultValue);
    }

    public void putBoolean(String key, String scope, boolean value) {
        prefs.edit().putBoolean(scoped(key, scope), value).apply();
    }

    public int getInt(String key, String scope, int defaultValue) {
        return prefs.getInt(scoped(key, scope), defaultValue);
    }

    public long getLong(String key, String scope, long defaultValue) {
        return prefs.getLong(scoped(key, scope), defaultValue);
    }

    public void putLong(String key, String scope, long value) {
        prefs.edit().putLong(scoped(key, scope), value).apply();
    }

    /** Returns a copy, which the caller may change and store back. */
    public Set<String> getStringSet(String key, String scope, Set<String> defaultValue) {
        // The null default here tells a missing key apart from a stored set.
        Set<String> stored = prefs.getStringSet(scoped(key, scope), null);
        return stored == null ? defaultValue : new HashSet<>(stored);
    }

    public void putStringSet(String key, String scope, Set<String> value) {
        // Stores a copy, so later changes to the caller's set do not touch the saved one.
        prefs.edit().putStringSet(scoped(key, scope), value == null ? null : new HashSet<>(value)).apply();
    }

    public void remove(String key, String scope) {
        prefs.edit().remove(scoped(key, scope)).apply();
    }
}
