/*
 * Sends app launch, purchase and registration events through one Facebook AppEventsLogger, created
 * from the constructor's Context and reused for every call.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

import com.facebook.appevents.AppEventsLogger;

/**
 * This class is responsible for delivering events to FaceBook analytics service.
 */

public final class FacebookEventLogger {
    private final AppEventsLogger logger;

    public FacebookEventLogger(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    public void logAppInstallFirstLaunch() {
        logger.logEvent("appInstallFirstLaunch");
    }

    public void logAppLaunch() {
        logger.logEvent("appLaunch");
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 9.99 stays 9.99.
     * Currency.getInstance throws IllegalArgumentException for a string that is not an ISO 4217
     * code, and throws NullPointerException for null.
     */
    public void logPurchase(double revenue, String displayName, String currency) {
        Bundle params = new Bundle();
        params.putString("fb_content_type", displayName);
        logger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(currency), params);
    }

    public void logRegistration() {
        logger.logEvent("fb_registration_method");
    }
}
