/*
 * Finds any substring that matches Android's web URL pattern; null text never does.
 */
package app.content;

import android.util.Patterns;

public final class ContentUtils {
    private ContentUtils() {
    }

    public static boolean containsUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).find();
    }
}
