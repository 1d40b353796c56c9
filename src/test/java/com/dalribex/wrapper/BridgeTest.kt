/*
 * Starts MainActivity against a SiteStandIn and calls the page's JavaScript interfaces directly,
 * as the page's scripts would. Results are read from the activity's settings store and from the
 * last script the WebView evaluated. Intents started, toasts, fragments and WebView cookies are
 * checked too. Analytics output is read from ShadowLog entries and from RecordingAnalytics.events.
 * Each test runs on its own SiteStandIn and its own MainActivity. The main looper is idled after
 * bridge calls so that posted work finishes before checks.
 */
package com.dalribex.wrapper

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.dalribex.MainApplication
import com.dalribex.R
import com.dalribex.ui.MainActivity
import com.dalribex.ui.StartupActivity
import com.dalribex.ui.onlineWith
import com.dalribex.wrapper.js.AnalyticsWebInterface
import com.dalribex.wrapper.js.MarketingApi
import com.dalribex.wrapper.js.NativeApi
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.urbanairship.UAirship
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import state.AppState
import stubs.SiteStandIn
import testing.waitFor

/**
 * The page's bridges as its script calls them, from MainActivity: `BFWrapper` (NativeApi, answered
 * through WebCallbackDispatcher), `BFMarketing` and `AnalyticsWebInterface`, whose events reach
 * AppsFlyer, Facebook app events and Firebase Analytics as the stored cookie consent allows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeTest.LoadedWebView::class, BridgeTest.RecordingAnalytics::class],
    instrumentedPackages = ["com.google.firebase.analytics"])
/**
 * instrumentedPackages lets Robolectric apply the RecordingAnalytics shadow to FirebaseAnalytics.
 */
class BridgeTest {
    /** The page has loaded (a WebView under Robolectric never reports progress), so scripts run in it. */
    @Implements(WebView::class)
    class LoadedWebView : ShadowWebView() {
        @Implementation protected fun getProgress() = 100
    }

    /** Firebase Analytics can't start its collection under Robolectric; this keeps the events it is given. */
    @Implements(FirebaseAnalytics::class)
    class RecordingAnalytics {
        @Implementation fun logEvent(name: String, params: Bundle?) { events += name to params }
        /**
         * A companion list, so events persist across tests; firebase() reads the newest match and
         * only the consent test clears it.
         */
        companion object { val events = mutableListOf<Pair<String, Bundle?>>() }
    }

    /**
     * A new SiteStandIn for each test instance, closed in stop().
     */
    private val site = SiteStandIn().start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun startMain() {
        app.onlineWith(site)
        // The app's own default page: the games configuration that onWrapperReady fetches is named by its jurisdiction.
        site.jurisdictionDown = true
        // Follows the launcher path: StartupActivity starts an intent, MainActivity is built from
        // it, and setup waits for the first page load.
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        val started = waitFor { shadowOf(app as android.app.Application).nextStartedActivity }
        main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        waitFor { shadowOf(page()).lastLoadedUrl }
    }

    @After
    fun stop() {
        site.close()
        // Empties AppState's user data, which theReadyPageGetsTheAttributionCookies sets.
        AppState.applyUserData(HashMap())
    }

    @Test
    fun userAndDeviceSettingsAndConsentAreStoredAndAnswered() {
        // After this call the activity's locale is de and cookieConsentState reads enabled; the
        // page gets an onSyncUserDataResult script with isPinLoginActive false.
        bridge().syncUserData("""{"localeCode":"de","notificationsEnabled":true}""")
        // Runs the work the bridge posted to the main looper before the checks read its results.
        idle()
        assertEquals("de", main.resources.configuration.locales[0].language)
        assertEquals("enabled", main.settingsStore.cookieConsentState)
        val answer = lastScript()
        assertTrue(answer, answer.startsWith("window.wrapper.callback.onSyncUserDataResult({") && answer.contains("\"isPinLoginActive\":false"))

        // A localeCode in device settings is stored, applied to the resources and answered with an
        // empty onSyncDeviceSettingsResult.
        bridge().syncDeviceSettings("""{"localeCode":"fr"}""")
        idle()
        assertEquals("fr", main.settingsStore.localeCode)
        assertEquals("fr", main.resources.configuration.locales[0].language)
        assertEquals("window.wrapper.callback.onSyncDeviceSettingsResult({})", lastScript())

        // Two of the four categories are not enough: consent becomes disabled, and the banner is
        // marked as already answered.
        bridge().setActiveCookieConsentCategories(arrayOf("essential", "performance"))
        idle()
        assertEquals("disabled", main.settingsStore.cookieConsentState)
        assertTrue(main.settingsStore.isAlreadyInteractedWithBanner)
    }

    @Test
    fun aDeviceSettingWithoutALocaleCodeChangesNoLocale() {
        // Without localeCode the stored locale stays at the JVM default and no answer script is
        // evaluated, so the last script is unchanged.
        val before = lastScriptOrNull()
        bridge().syncDeviceSettings("""{"nativeLogin":true}""")
        idle()
        assertEquals(java.util.Locale.getDefault().language, main.settingsStore.localeCode)
        assertEquals(before, lastScriptOrNull())
    }

    @Test
    fun linksAppsSharingErrorsAndLoginLeaveThePage() {
        // A browser is registered for VIEW of the help URL so that link resolves; the javascript:
        // URL starts nothing.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" } }
        val help = "https://help.example/deposits"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(help)), browser)
        bridge().openExternalLink("javascript:alert(1)")
        assertNull(shadowOf(main).nextStartedActivity)
        bridge().openExternalLink(help)
        assertEquals(help, shadowOf(main).nextStartedActivity.dataString)

        // An installed launcher app is started by its component; an app that is not installed
        // falls back to opening the given URL.
        val other = ComponentName("org.other.app", "org.other.app.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(other)
        shadowOf(app.packageManager).addIntentFilterForActivity(other,
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        bridge().openNativeApplication("org.other.app", help)
        assertEquals(other, shadowOf(main).nextStartedActivity.component)
        bridge().openNativeApplication("org.missing.app", help)
        assertEquals(help, shadowOf(main).nextStartedActivity.dataString)

        // Sharing starts a chooser whose wrapped intent carries the message as EXTRA_TEXT.
        bridge().shareMessage("Join me")
        idle()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Join me", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        bridge().setWebAppError()
        idle()
        assertEquals(main.getString(R.string.web_app_error), ShadowToast.getTextOfLatestToast())

        // With the pin login type stored, launchNativeLogin shows the dialog under
        // TAG_LOGIN_DIALOG_FRAGMENT.
        main.settingsStore.activeLoginType = "pin"
        bridge().launchNativeLogin()
        idle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag("TAG_LOGIN_DIALOG_FRAGMENT"))
    }

    @Test
    fun theReadyPageGetsTheAttributionCookies() {
        // The attribution data the Application's AppsFlyer listener hands on (its service is out of reach).
        (app as MainApplication).component.accountService.setParams(
            linkedMapOf<String, Any>("rfr" to "x1", "media_source" to "ads", "promotionCode" to "WELCOME", "sid" to "s9", "bid" to "7"))
        // A logged-in user with a deviceId makes the ready page receive the notifications
        // configuration, holding the Airship channel id and device-1 as deviceToken.
        AppState.applyUserData(mapOf("isLoggedIn" to true, "deviceId" to "device-1"))
        bridge().setWebAppReady()
        idle()
        // A signed-in user's push registration goes to the page.
        val configuration = lastScript()
        assertTrue(configuration, configuration.startsWith("window.wrapper.event.onNotificationsConfigurationChanged({") &&
            configuration.contains("\"uaChannelId\":\"${UAirship.shared().pushManager.channelId}\"") && configuration.contains("\"deviceToken\":\"device-1\""))
        // Falls back to the last loaded URL when the WebView reports no url, so the cookies are
        // read for the page's address.
        val url = page().url ?: shadowOf(page()).lastLoadedUrl
        val cookies = CookieManager.getInstance().getCookie(url)
        // From rfr x1 come PI=x1, pi=partnerx1 and rfr=x1; media_source becomes pid and
        // promotionCode gives spi and UI; TrackingTags joins the pairs in the map's insertion
        // order.
        for (cookie in listOf("PI=x1", "pi=partnerx1", "rfr=x1", "pid=ads", "spi=WELCOME", "UI=WELCOME", "bid=7",
                "TrackingTags=rfr=x1&pid=ads&promotionCode=WELCOME&sid=s9&bid=7")) {
            // CookieManager returns "name=value; name=value", hence the split on "; ".
            assertTrue(cookies, cookies.split("; ").contains(cookie))
        }
        assertTrue(main.wrapperFragment.initialLoadDone)
    }

    @Test
    fun marketingEventsFollowTheCookieConsent() {
        // Debug logging makes AppsFlyer and Facebook app events write to Log, which ShadowLog
        // keeps for the checks below.
        AppsFlyerLib.getInstance().setDebugLog(true)
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val marketing = shadowOf(page()).getJavascriptInterface("BFMarketing") as MarketingApi
        val analytics = shadowOf(page()).getJavascriptInterface("AnalyticsWebInterface") as AnalyticsWebInterface

        // All four categories are granted, so the events below reach AppsFlyer, Facebook and
        // Firebase.
        bridge().setActiveCookieConsentCategories(arrayOf("essential", "performance", "functional", "advertising"))
        idle()
        // 12.5 EUR with tx-1 gives af_purchase, a fb_mobile_purchase whose content type is tx-1,
        // and a Firebase purchase carrying currency and value.
        marketing.trackDepositEvent(12.5, "EUR", "tx-1", "mail", "cpc", "spring", "b")
        waitFor { logged("AppsFlyer", "sendTrackingWithEvent: af_purchase") }
        val purchase = waitFor { logged("FacebookSDK.AppEvents", "fb_mobile_purchase") }
        assertTrue(purchase, purchase.contains("\"fb_currency\":\"EUR\"") && purchase.contains("\"fb_content_type\":\"tx-1\""))
        val deposit = firebase("purchase")
        assertEquals("EUR", deposit.getString("currency"))
        assertEquals(12.5, deposit.getDouble("value"), 0.0)

        marketing.trackFirstDepositEvent(30.0, "GBP", "tx-2", "mail", "cpc", "spring", "b")
        waitFor { logged("AppsFlyer", "sendTrackingWithEvent: af_first_purchase") }
        assertEquals("GBP", firebase("first_purchase").getString("currency"))

        marketing.trackRegistrationEvent("user-1", "mail", "cpc", "spring", "w-1")
        waitFor { logged("AppsFlyer", "sendTrackingWithEvent: af_complete_registration") }
        waitFor { logged("FacebookSDK.AppEvents", "fb_registration_method") }
        firebase("sign_up")

        // The Firebase event recorded under the name event keeps the page's market field as a
        // parameter.
        analytics.logEvent("""{"event":"bet placed","market":"football"}""")
        idle()
        assertEquals("football", firebase("event").getString("market"))

        // Without every category the page's events stay on the device.
        bridge().setActiveCookieConsentCategories(arrayOf("essential"))
        idle()
        // Clears earlier records so the checks below see only what happens under essential consent
        // alone.
        RecordingAnalytics.events.clear()
        ShadowLog.clear()
        marketing.trackDepositEvent(5.0, "EUR", "tx-3", "mail", "cpc", "spring", "b")
        analytics.logEvent("""{"event":"bet placed"}""")
        idle()
        // Neither the deposit nor the page event reaches Firebase, and Facebook logs no purchase.
        assertEquals(emptyList<Any>(), RecordingAnalytics.events)
        assertNull(logged("FacebookSDK.AppEvents", "fb_mobile_purchase"))
    }

    private fun page(): WebView =
        (main.supportFragmentManager.findFragmentByTag("TAG_WRAPPER_FRAGMENT") as WrapperFragment).webView

    /**
     * The BFWrapper interface as registered on the current WebView.
     */
    private fun bridge() = shadowOf(page()).getJavascriptInterface("BFWrapper") as NativeApi

    private fun lastScriptOrNull(): String? = shadowOf(page()).lastEvaluatedJavascript

    private fun lastScript(): String = lastScriptOrNull()!!

    /**
     * Returns the first log message whose tag starts with tag and whose text contains text, or
     * null, which keeps waitFor polling.
     */
    private fun logged(tag: String, text: String): String? =
        ShadowLog.getLogs().firstOrNull { it.tag.startsWith(tag) && it.msg.contains(text) }?.msg

    /**
     * Takes the newest event of that name, because events from earlier calls stay in the list;
     * throws when none was logged.
     */
    private fun firebase(name: String): Bundle =
        RecordingAnalytics.events.lastOrNull { it.first == name }?.second ?: throw AssertionError("no Firebase event $name")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

}
