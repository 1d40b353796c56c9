/*
 * Lets page JavaScript pass a flat JSON object that is converted into a Bundle of string values
 * and handed to the wrapper host on the UI thread. logEvent converts first, then posts sendBundle
 * to the activity.
 */
package com.dalribex.wrapper.js;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.dalribex.wrapper.WrapperFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import web.WrapperHost;

public class AnalyticsWebInterface {

    private final WrapperHost analytics;
    private Activity activity;

    public AnalyticsWebInterface(WrapperFragment fragment) {
        this.activity = fragment.getActivity();
        this.analytics = fragment.getWrapperHost();
    }

    /**
     * Each value is read with getAsString, so a nested object or array throws. Any exception ends
     * the loop and returns the Bundle as filled so far; unparseable input gives an empty Bundle.
     */
    public static Bundle toBundle(String json) {
        Bundle result = new Bundle();
        try {
            JsonObject o = new JsonParser().parse(json).getAsJsonObject();
            for(Map.Entry<String, JsonElement> entry : o.entrySet()){
                result.putString(entry.getKey(), entry.getValue().getAsString());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @JavascriptInterface
    public void logEvent(String json) {
        final Bundle bundle = toBundle(json);

        // JavaScript interface methods run on a background thread, so the host call is posted to
        // the UI thread.
        activity.runOnUiThread(() -> sendBundle(bundle));
    }

    private void sendBundle(Bundle bundle) {
        analytics.saveNotificationState(bundle);
    }
}
