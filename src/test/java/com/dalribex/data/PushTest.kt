/*
 * Delivers pushes into MainApplication as the platform would and checks what the app does with
 * them. FCM data messages go through a FcmMessagingService built by Robolectric. Airship opens and
 * package replacement arrive as broadcasts, and the main looper is idled so receivers run. Results
 * are read from the shadow NotificationManager, from Analytics.opens, from the stored last push
 * message and from the next activity the application started. The open test also starts
 * MainActivity from the notification's intent and follows its WebView to the marketing URL.
 */
package com.dalribex.data

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import campaign.Analytics
import com.dalribex.MainApplication
import com.dalribex.data.service.FcmMessagingService
import com.dalribex.refactor.update.UpdateChecker
import com.dalribex.ui.MainActivity
import com.dalribex.ui.StartupActivity
import com.dalribex.wrapper.WrapperFragment
import com.dalribex.wrapper.js.NativeApi
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import push.LoginManager
import stubs.SiteStandIn
import testing.waitFor

/** Pushes as the FCM service, the Airship open receiver and the update receiver get them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * A getter, so each use reads the current shadow of the NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun sportsPushPostsNotificationAndBadge() {
        // From FRN1 and FRN2 the app builds the text "Kick-off: Arsenal v Chelsea", which is
        // expected under both notification ids 1000 and 1003.
        receive(mapOf("payload" to """{"badge":3}""", "TYPE" to "N_KO", "FRN1" to "Arsenal", "FRN2" to "Chelsea"))
        assertEquals(listOf("Kick-off: Arsenal v Chelsea", "Kick-off: Arsenal v Chelsea"),
            listOf(1000, 1003).map { text(notifications.getNotification(it)) })
    }

    @Test
    fun marketingPushPostsItsNotification() {
        assertEquals("Bet builder is back", text(receiveMarketingPush()))
    }

    @Test
    fun openingMarketingNotificationLoadsItsPage() {
        // The intent inside the notification's PendingIntent is the one used to build
        // MainActivity, as tapping the notification would.
        val opened = shadowOf(receiveMarketingPush().contentIntent).savedIntent
        SiteStandIn().start().use { site ->
            site.jurisdictionDown = true // the default page, whose host names a jurisdiction
            // Makes the active network report internet and points the jurisdiction and
            // update-config settings at the SiteStandIn, the same settings Application.onlineWith
            // writes.
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val online = ShadowNetworkCapabilities.newInstance()
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
            app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(LoginManager.PREF_JURISDICTION_URL, site.url("/jurisdiction"))
                .putString(UpdateChecker.PREF_UPDATE_CONFIG_URL, site.url("/update/config.json")).commit()
            val main = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
            val webView = (main.supportFragmentManager.findFragmentByTag("TAG_WRAPPER_FRAGMENT") as WrapperFragment).webView
            // The first load must happen before setWebAppReady; after it the WebView goes on to
            // the push's marketing_url.
            waitFor { shadowOf(webView).lastLoadedUrl }
            (shadowOf(webView).getJavascriptInterface("BFWrapper") as NativeApi).setWebAppReady()
            assertEquals("https://www.sportsexchange.example/promo", waitFor {
                shadowOf(webView).lastLoadedUrl.takeIf { it.endsWith("/promo") } })
        }
        // An open is recorded as the message id and the delivery id joined by a colon, here 71 and
        // d71.
        assert(Analytics.getInstance().opens.contains("71:d71"))
    }

    @Test
    fun airshipOpenIsStoredReportedAndStartsTheApp() {
        // The bundle is kept as the last push message, reported as 72:d72 and the app is started
        // at StartupActivity.
        open(Bundle().apply { putString("_mId", "72"); putString("_dId", "d72") })
        assertEquals("72", app.component.navigation.lastPushMessage.pushBundle.getString("_mId"))
        assert(Analytics.getInstance().opens.contains("72:d72"))
        assertEquals(StartupActivity::class.java.name, shadowOf(app as Application).nextStartedActivity.component!!.className)
    }

    @Test
    fun airshipOpenWithoutMessageIdIsStoredButNotReported() {
        // With no _mId the bundle is still kept, but no Analytics open ending in :d73 is recorded.
        open(Bundle().apply { putString("_dId", "d73") })
        assertEquals("d73", app.component.navigation.lastPushMessage.pushBundle.getString("_dId"))
        assertFalse(Analytics.getInstance().opens.any { it.endsWith(":d73") })
    }

    @Test
    fun packageReplacedRestartsAtStartup() {
        // The app's receiver for its own package replacement runs once the main looper is idled
        // and starts StartupActivity.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StartupActivity::class.java.name, shadowOf(app as Application).nextStartedActivity.component!!.className)
    }

    /**
     * create() runs the service's onCreate before the message is handed to onMessageReceived.
     */
    private fun receive(data: Map<String, String>) =
        Robolectric.buildService(FcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(data).build())

    private fun receiveMarketingPush(): Notification {
        receive(mapOf("_mId" to "71", "_dId" to "d71", "_msg" to "Bet builder is back", "type" to "internal",
            "marketing_url" to "https://www.sportsexchange.example/promo"))
        // The notification is posted under id 71, the number given as _mId; waitFor polls until it
        // exists.
        return waitFor { notifications.getNotification(71) }
    }

    private fun open(push: Bundle) {
        app.sendBroadcast(Intent("com.urbanairship.push.OPENED").putExtra("com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE", push))
        // The broadcast is only delivered when the main looper runs, so the checks after open see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the body text from the notification's extras, where both pushes put their message.
     */
    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

}
