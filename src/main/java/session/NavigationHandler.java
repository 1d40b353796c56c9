package session;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Build;

/**
 * The app's identity towards the messaging server: app id and SDK version, sent as the socket's
 * Client-Properties header.
 */
public class NavigationHandler {
    private String appId;
    private String sdkVersion;

    public NavigationHandler() {
    }

    public NavigationHandler(String appId, String sdkVersion) {
        this.appId = appId;
        this.sdkVersion = sdkVersion;
    }

    public String getClientProperties() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("appId", appId);
            properties.put("sdkVersion", sdkVersion);
            properties.put("os", "ANDROID");
            properties.put("osVersion", Build.VERSION.RELEASE);
            properties.put("deviceModel", Build.MODEL);
        } catch (JSONException ignored) {
            // keys are plain strings
        }
        return properties.toString();
    }

    public void reset() {
        appId = null;
        sdkVersion = null;
    }
}
