package app.content;

import core.AppContext;
import data.ext.VersionUtils;

/**
 * Compares the running SDK version (the one the SDK was initialized with) with a required minimum.
 */
public final class VersionChecker {
    private VersionChecker() {
    }

    public static boolean isSupportedVersion(String minVersion) {
        String current = AppContext.instance.getAccountInfo() == null ? "" : AppContext.instance.getAccountInfo().getDefault();
        return !VersionUtils.isNewerThan(minVersion, current);
    }
}
