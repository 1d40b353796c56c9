/*
 * Stand-in for the listener type of the Xiaomi GetApps install-referrer SDK, which no registry
 * reachable here serves. AppsFlyer uses the SDK only when its client class is present (it is not),
 * but the JVM's verifier needs this type to load AppsFlyer's referrer code.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
