/*
 * Stand-in for the push message of the Airship push SDK, which no registry reachable here serves.
 * It holds the extras of one push and reads its alert and title under the SDK's extra keys; only
 * the members the app calls are here.
 */
package com.urbanairship.push;

import android.os.Bundle;

import com.urbanairship.actions.ActionValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushMessage {
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_TITLE = "com.urbanairship.title";
    public static final String EXTRA_ACTIONS = "com.urbanairship.actions";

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

    /** The push's actions (a JSON object of name to value under EXTRA_ACTIONS). */
    public Map<String, ActionValue> getActions() {
        Map<String, ActionValue> actions = new HashMap<>();
        String json = pushBundle.getString(EXTRA_ACTIONS);
        if (json == null) return actions;
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                actions.put(key, new ActionValue(object.opt(key)));
            }
        } catch (JSONException e) {
            actions.clear();
        }
        return actions;
    }

    /** The push's extras as one JSON object. */
    public JSONObject toJsonValue() {
        JSONObject object = new JSONObject();
        for (String key : pushBundle.keySet()) {
            try {
                object.put(key, String.valueOf(pushBundle.get(key)));
            } catch (JSONException ignored) {
                // keys are never null
            }
        }
        return object;
    }
}
