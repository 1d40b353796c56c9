/*
 * Makes a Robolectric application look online and points its jurisdiction and update-config URLs
 * at a SiteStandIn, as a setup step before an activity starts.
 */
package com.dalribex.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dalribex.refactor.update.UpdateChecker
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import push.LoginManager
import stubs.SiteStandIn

/** The device is online (its active network reaches the internet) and the app's site settings point at [site]. */
fun Application.onlineWith(site: SiteStandIn) {
    val connectivity = getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Only the active network gets the internet capability; any other network is left as it was.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // commit() writes synchronously, so the URLs are stored before the test builds any activity.
    getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE).edit()
        .putString(LoginManager.PREF_JURISDICTION_URL, site.url("/jurisdiction"))
        .putString(UpdateChecker.PREF_UPDATE_CONFIG_URL, site.url("/update/config.json"))
        .commit()
}
