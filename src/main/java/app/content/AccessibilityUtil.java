/*
 * Reports whether touch exploration is on, which is the mode TalkBack turns on, by asking the
 * system accessibility service; any other service that turns on touch exploration also makes it
 * return true.
 */
package app.content;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtil {
    public static boolean isTalkBackEnabled(Context context) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean touchExplorationEnabled = accessibilityManager.isTouchExplorationEnabled();

        return touchExplorationEnabled;
    }
}
