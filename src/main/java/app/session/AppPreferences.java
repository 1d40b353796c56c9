/*
 * Extends the base preference store with a read of the initial URL, a write of the account id and
 * a fixed session timeout. It keeps its own reference to the same SharedPreferences because the
 * base class field is private.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public final class AppPreferences extends BasePreferences {

    /**
     * Thirty days in seconds: 30 × 86,400 = 2,592,000.
     */
    private static final long SESSION_TIMEOUT = TimeUnit.DAYS.toSeconds(30);

    private final SharedPreferences preferences;

    AppPreferences(Context context, SharedPreferences preferences) {
        super(context, preferences);

        this.preferences = preferences;
    }

    public String getInitialUrl() {
        return preferences.getString("PREF_INITIAL_URL", null);
    }

    public void setAccountId(String accountId) {
        preferences.edit().putString("PREF_ACCOUNT_ID", accountId).apply();
    }

    public long getSessionTimeoutSeconds() {
        return SESSION_TIMEOUT;
    }
}
