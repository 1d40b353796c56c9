/*
 * Sends named analytics events to the AppsFlyer SDK singleton, passing the Context given at
 * construction with every logEvent call. Each event carries a map of up to five optional
 * positional values, built by buildParams, and purchase events add revenue, content-type and
 * currency entries. Login events stamp the current time from Clock.now() as a decimal string.
 */
package analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import app.content.Clock;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for delivering events to AppsFlyer analytics service.
 */

public final class AppsFlyerTracker {
    private final Context context;
    private final AppsFlyerLib appsFlyer;

    public AppsFlyerTracker(Context context) {
        this.context = context;
        appsFlyer = AppsFlyerLib.getInstance();
    }

    /**
     * Null arguments are skipped, so the map holds only the slots that were given; for example
     * buildParams("a", null, "c", null, null) yields {af_param_1=a, af_param_3=c}. A new mutable
     * HashMap is returned each time, so callers may add more keys to it.
     */
    private Map<String, Object> buildParams(String param1, String param2, String param3, String param4, String param5) {
        Map<String, Object> params = new HashMap<>();
        if (param1 != null) {
            params.put("af_param_1", param1);
        }
        if (param2 != null) {
            params.put("af_param_2", param2);
        }
        if (param3 != null) {
            params.put("af_param_3", param3);
        }
        if (param4 != null) {
            params.put("af_param_4", param4);
        }
        if (param5 != null) {
            params.put("af_param_5", param5);
        }
        return params;
    }

    public void setUserAnonymized(boolean anonymized) {
        appsFlyer.anonymizeUser(anonymized);
    }

    /**
     * Slot 1 holds the caller's login timestamp and slot 2 holds the current Clock.now() value, so
     * both times travel in one event.
     */
    public void logDelayedLogin(String loginTimestamp) {
        appsFlyer.logEvent(
                context,
                "af_delayed_login",
                buildParams(
                        loginTimestamp,
                        Long.toString(Clock.now()),
                        null,
                        null,
                        null
                )
        );
    }

    public void logPurchase(
            double revenue,
            String contentType,
            String currency,
            String param1,
            String param2,
            String param3,
            String param4
    ) {
        // The fourth caller value goes into af_param_5, and af_param_4 is never set for purchases;
        // the fixed af_ keys added below are distinct from the positional ones.
        Map<String, Object> params = buildParams(param1, param2, param3, null, param4);
        params.put("af_revenue", revenue);
        params.put("af_content_type", contentType);
        params.put("af_currency", currency);
        appsFlyer.logEvent(context, "af_purchase", params);
    }

    public void logFirstPurchase(
            double revenue,
            String contentType,
            String currency,
            String param1,
            String param2,
            String param3,
            String param4
    ) {
        // Same map layout as logPurchase, sent under a different event name.
        Map<String, Object> params = buildParams(param1, param2, param3, null, param4);
        params.put("af_revenue", revenue);
        params.put("af_content_type", contentType);
        params.put("af_currency", currency);
        appsFlyer.logEvent(context, "af_first_purchase", params);
    }

    public void logLogin() {
        // Only af_param_1 is set, holding the current time.
        appsFlyer.logEvent(
                context,
                "af_login",
                buildParams(Long.toString(Clock.now()), null, null, null, null)
        );
    }

    public void logRegistration(
            String param1,
            String param2,
            String param3,
            String param4,
            String param5
    ) {
        // All five values map one-to-one onto af_param_1 to af_param_5.
        appsFlyer.logEvent(
                context,
                "af_complete_registration",
                buildParams(param1, param2, param3, param4, param5)
        );
    }
}
