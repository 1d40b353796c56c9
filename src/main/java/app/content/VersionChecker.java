package app.content;

import app.consumer.PreferenceStore;
import data.ext.VersionUtils;

/**
 * Compares the running SDK version (the one stored at init) with a required minimum.
 */
public final class VersionChecker {
    private VersionChecker() {
    }

    public static boolean isSupportedVersion(String minVersion) {
        String current = PreferenceStore.getInstance().getString("SDK_VERSION_PREFERENCE_KEY", "appLevelPreferences", "");
        return !VersionUtils.isNewerThan(minVersion, current);
    }
}
