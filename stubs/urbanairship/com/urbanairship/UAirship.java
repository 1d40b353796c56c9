/*
 * Stand-in for the entry of the Airship push SDK, which no registry reachable here serves: it is
 * taken off by the Application, keeps the app's context, a channel id for this installation (made
 * on first take-off and kept in the preferences), the named user the app sets and the config's
 * app key; only the members the app calls are here.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UAirship {
    private static UAirship shared;
    private static Context applicationContext;

    private final NamedUser namedUser = new NamedUser();
    private final PushManager pushManager;
    private final AirshipConfigOptions configOptions;

    private UAirship(String channelId, String appKey) {
        pushManager = new PushManager(channelId);
        configOptions = new AirshipConfigOptions(appKey);
    }

    public static synchronized void takeOff(Application application) {
        applicationContext = application.getApplicationContext();
        SharedPreferences prefs = application.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE);
        String channelId = prefs.getString("channel_id", null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            prefs.edit().putString("channel_id", channelId).apply();
        }
        shared = new UAirship(channelId, application.getPackageName());
    }

    public static synchronized UAirship shared() {
        if (shared == null) throw new IllegalStateException("Take off must be called before shared()");
        return shared;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }

    public static final class NamedUser {
        private String id;

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static final class PushManager {
        private final String channelId;

        PushManager(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelId() {
            return channelId;
        }
    }

    public static final class AirshipConfigOptions {
        public final String appKey;

        AirshipConfigOptions(String appKey) {
            this.appKey = appKey;
        }
    }
}
