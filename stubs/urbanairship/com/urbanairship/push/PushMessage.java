/*
 * Stand-in for the push message of the Airship push SDK, which no registry reachable here serves.
 * It holds the extras of one push and reads its alert and title under the SDK's extra keys; only
 * the members the app calls are here.
 */
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_TITLE = "com.urbanairship.title";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public String getTitle() {
        return pushBundle.getString(EXTRA_TITLE);
    }
}
