/*
 * Runs MainActivity under Robolectric and calls the WebChromeClient and WebViewClient set on the
 * wrapper's WebView directly, as the host WebView would. It then checks dialogs, started intents,
 * fragments, window flags, evaluated JavaScript and recorded analytics. Each test gets one
 * SiteStandIn. onlineWith and locate run before start(), which runs StartupActivity and builds
 * MainActivity from the intent it starts, and keeps the controller for later pause, resume and
 * newIntent calls. Helpers supply what Robolectric does not: openWindow builds the new-window
 * message, installApp registers a handler for a link scheme, and loaded makes getProgress report
 * 100. RecordingAnalytics is installed as a shadow over the Firebase analytics package.
 */
package com.dalribex.wrapper

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import campaign.Analytics
import com.dalribex.R
import com.dalribex.ui.MainActivity
import com.dalribex.ui.StartupActivity
import com.dalribex.ui.common.widget.CustomSnackbar
import com.dalribex.ui.onlineWith
import com.dalribex.wrapper.BridgeTest.RecordingAnalytics
import com.dalribex.wrapper.js.NativeApi
import com.karumi.dexter.DexterActivity
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import state.AppState
import stubs.SiteStandIn
import testing.waitFor

/**
 * From MainActivity, the navigation jobs as the host WebView drives the clients the app sets on it:
 * JS dialogs, new windows, camera and fullscreen (WrapperChromeClient); bankid, maintenance and
 * current-page requests (BankIdWebViewClient); Back, FLAG_SECURE, links and pushes, location,
 * the session-token broadcast, the connection banner and the rate-us card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class NavigationTest {

    /**
     * One SiteStandIn per test method, since JUnit builds a fresh instance each time; stop()
     * closes it.
     */
    private val site = SiteStandIn().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by start(), and directly in the rooted-device test, so tests can drive pause, resume and
     * newIntent.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun pointAtStandIn() {
        app.onlineWith(site)
        // IT for the loopback caller is each test's starting country; tests change it by calling
        // locate again.
        site.locate("127.0.0.1", "IT")
    }

    @After
    fun stop() {
        site.close()
        AppState.applyUserData(HashMap())
    }

    @Test
    fun jsDialogsAnswerThePageAndVideosGoFullscreen() {
        val (main, page) = start()
        val chrome = shadowOf(page).webChromeClient
        var alerted = false
        // onJsAlert returning true means the app shows its own dialog; the JsResult receiver
        // copies getResult(), which is true once the positive button confirms.
        assertTrue(chrome.onJsAlert(page, page.url, "Stake placed", JsResult { alerted = it.result }))
        assertEquals("Stake placed", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(alerted)
        val confirm = JsResult { }
        // The negative button must cancel the confirm, as Robolectric's JsResult shadow records.
        assertTrue(chrome.onJsConfirm(page, page.url, "Cash out?", confirm))
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())

        val video = View(main)
        var hidden = false
        // The custom view is added to the decor view for fullscreen; hiding it removes the view
        // and calls the callback.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(main.window.decorView, video.parent)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
    }

    @Test
    fun newWindowLinksOpenTheGameMailOrAnExternalTab() {
        val (main, page) = startWithGames()
        // An address given without a scheme becomes an ACTION_SEND intent with that address as the
        // single recipient.
        val email = newWindow(page, "help@sportsexchange.example")
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(listOf("help@sportsexchange.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // An https handler is registered first, so the external link has an activity to resolve
        // to.
        installApp("https")
        assertEquals(Uri.parse("https://news.example/today"), newWindow(page, "https://news.example/today").data)

        val game = site.url("/games/wheel")
        openWindow(page).let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, game) }
        idle()
        val overlay = main.supportFragmentManager.findFragmentByTag(GameWrapperFragment.getTag()) as GameWrapperFragment
        assertEquals(game, shadowOf(overlay.webView).lastLoadedUrl)
    }

    @Test
    fun pageVideoCaptureGetsTheCameraThroughDexter() {
        val (main, page) = start()
        val granted = mutableListOf<String>()
        // A video-capture request from the page starts DexterActivity. The test builds that
        // activity, checks that it asks only for CAMERA, grants the permission and feeds the
        // result back.
        shadowOf(page).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(page.url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { granted += resources }
            override fun deny() = Unit
        })
        idle()
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, asked.component!!.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, asked).setup().get()
        val ask = shadowOf(dexter).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        dexter.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The grant arrives through callbacks, so the list is polled until it fills; only the
        // video capture resource is granted.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), waitFor { granted.takeIf { it.isNotEmpty() } })
    }

    @Test
    fun bankIdAndMaintenanceLinks() {
        val (main, page) = start()
        val client = shadowOf(page).webViewClient
        val bankId = "bankid:///?autostarttoken=7c40b5c9"
        // With no bankid handler, the link is still consumed, and a snackbar shows the not-found
        // details.
        assertTrue(client.shouldOverrideUrlLoading(page, bankId))
        idle()
        assertEquals(main.getString(R.string.bankid_app_not_found_details),
            main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        installApp("bankid")
        assertTrue(client.shouldOverrideUrlLoading(page, bankId))
        // Once a handler exists, the same URL is started as a VIEW intent.
        assertEquals(Uri.parse(bankId), shadowOf(main).nextStartedActivity.data)

        // Until the page says it is ready the wrapper is hidden; a maintenance page shows it.
        val wrapper = wrapper(main)
        assertFalse(wrapper.isAttached)
        // Returning false lets the WebView load the maintenance page itself, and the wrapper
        // fragment is attached on the next looper pass.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://maintenance.sportsexchange.example/"))
        idle()
        assertTrue(wrapper.isAttached)
    }

    @Test
    fun aPinLoginThatCompletesOnThePageIsReportedOnce() {
        val (main, page) = start()
        main.settingsStore.setActiveLoginType("pin")
        // Both settings are made before the page reports success, with the login type set to pin
        // and cookie consent enabled.
        main.settingsStore.setCookieConsentState("enabled")
        val client = shadowOf(page).webViewClient
        val success = site.url("/it/exchange?loginStatus=SUCCESS")
        RecordingAnalytics.events.clear()
        client.onPageFinished(page, success) // not asked for first: no login completed here
        assertEquals(emptyList<Any>(), RecordingAnalytics.events)
        assertFalse(client.shouldOverrideUrlLoading(page, success))
        // After the URL has passed through shouldOverrideUrlLoading and onPageStarted, two
        // finishes give one login_flow and one login_success event, in that order; the repeated
        // finish is not reported.
        client.onPageStarted(page, success, null)
        client.onPageFinished(page, success)
        client.onPageFinished(page, success)
        assertEquals(listOf("login_flow", "login_success"), RecordingAnalytics.events.map { it.first })
    }

    @Test
    fun aRequestForTheShownPageIsCheckedForAnUnallowedJurisdiction() {
        val (main, page) = start()
        // Makes getProgress report 100, so the page counts as loaded when requests for it come in.
        loaded(page)
        val client = shadowOf(page).webViewClient
        val wrapper = wrapper(main)
        // The caller is in the page's jurisdiction: nothing changes (a form posted to the page is checked too).
        client.shouldInterceptRequest(page, request(page.url))
        client.shouldInterceptRequest(page, request(page.url, "POST"))
        // Fifty idle-and-sleep rounds, about a second, give any jurisdiction check time to answer
        // before asserting that the wrapper stayed hidden.
        repeat(50) { idle(); Thread.sleep(20) }
        assertFalse(wrapper.isAttached)
        // Now in a country the page's jurisdiction does not serve: the site flags the page.
        site.locate("127.0.0.1", "GB")
        client.shouldInterceptRequest(page, request(page.url))
        // takeIf turns false into null, so waitFor polls until the wrapper is attached.
        waitFor { wrapper.isAttached.takeIf { it } }
    }

    @Test
    fun backStepsBackInThePageHistoryAndLongPressClearsIt() {
        val (main, page) = start()
        val first = page.url
        // The page moves on to its in-play section.
        shadowOf(page).pushEntryToHistory(first)
        // Two history entries give goBack somewhere to go, so Back returns to first and the
        // activity stays.
        shadowOf(page).pushEntryToHistory(site.url("/it/exchange#in-play"))
        main.onBackPressed()
        assertEquals(first, page.url)
        assertFalse(main.isFinishing)
        // A long press on Back clears the history, so the next Back has nothing to return to and
        // finishes the activity.
        main.onKeyLongPress(android.view.KeyEvent.KEYCODE_BACK, android.view.KeyEvent(0, 0))
        assertTrue(shadowOf(page).wasClearHistoryCalled())
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun accountPagesAreKeptOutOfScreenshots() {
        val (main, page) = start()
        // While paused on an account URL, FLAG_SECURE is set, which keeps the window out of
        // screenshots and recents; resume clears it, and a page outside the account pages leaves
        // it clear on pause.
        page.loadUrl("https://myaccount.wagering.example/summary")
        controller.pause()
        assertTrue(secure(main))
        controller.resume()
        assertFalse(secure(main))
        page.loadUrl(site.url("/it/exchange"))
        controller.pause()
        assertFalse(secure(main))
    }

    @Test
    fun linksThatOpenTheAppReachThePage() {
        // The site's links open the app.
        val siteLink = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sportsexchange.example/exchange/event?id=32")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The manifest's filters resolve the site's https links to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(siteLink, 0)?.activityInfo?.name)
        // A web link that starts the app is loaded instead of the start page, its query kept.
        val link = site.url("/it/exchange?event=42")
        // start(link) skips StartupActivity and builds MainActivity straight from the VIEW intent.
        val (main, page) = start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // startsWith allows text after the link's URL, but the event parameter must survive, for
        // example event=42.
        assertTrue(page.url, page.url.startsWith(link))
        assertEquals("42", Uri.parse(page.url).getQueryParameter("event"))

        val later = site.url("/it/exchange?event=43")
        // newIntent on the running activity loads a later web link in the same WebView.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(later)))
        assertTrue(shadowOf(page).lastLoadedUrl.startsWith(later))

        // Any other link goes to the page's script.
        loaded(page)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalribex://event/44")))
        idle()
        // The link is escaped inside the JavaScript string: each slash is written as \/ in the
        // onDeepLinkReceived call.
        assertEquals("window.wrapper.event.onDeepLinkReceived(\"dalribex:\\/\\/event\\/44\")", shadowOf(page).lastEvaluatedJavascript)
        // Quotes in the link stay inside the script's string.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dalribex://event/45?team=\"A\"")))
        idle()
        assertEquals("window.wrapper.event.onDeepLinkReceived(\"dalribex:\\/\\/event\\/45?team=\\\"A\\\"\")", shadowOf(page).lastEvaluatedJavascript)
        // The wrapper fragment is still added after these deep links.
        assertTrue(wrapper(main).isAdded)
    }

    @Test
    fun openedPushesGoToThePageOrTheBrowserAndAreReported() {
        val (main, page) = start()
        loaded(page)
        controller.newIntent(push("81", "deeplink", "https://www.sportsexchange.example/in-play"))
        idle()
        val script = shadowOf(page).lastEvaluatedJavascript
        // A deeplink push opened while the page is loaded goes to onNotificationReceived as a JSON
        // object with false as its last argument, and the object keeps _mId.
        assertTrue(script, script.startsWith("window.wrapper.event.onNotificationReceived({") && script.endsWith(",false)"))
        assertTrue(script, script.contains("\"_mId\":\"81\""))
        // A push without its message id (nothing to report as opened) still reaches the page.
        controller.newIntent(push("83", "deeplink", "https://www.sportsexchange.example/live").apply { getBundleExtra("EXTRA_ADOBE_PUSH_MESSAGE")!!.remove("_mId") })
        idle()
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("\"_dId\":\"d83\""))

        installApp("https")
        controller.newIntent(push("82", "external", "https://news.example/promo"))
        // An external push opens its marketing_url in another app instead of the page.
        assertEquals(Uri.parse("https://news.example/promo"), shadowOf(main).nextStartedActivity.data)
        // Opens are recorded as _mId:_dId pairs, for example 81:d81.
        assertTrue(Analytics.getInstance().opens.containsAll(listOf("81:d81", "82:d82")))
    }

    /** The page's file input opens the picker; the picked file, or none when the pick is cancelled, goes back to the page. */
    @Test
    fun aFileThePageAsksForIsPickedOrCancelled() {
        val (main, page) = start()
        val chosen = mutableListOf<List<Uri>?>()
        val chrome = shadowOf(page).webChromeClient
        // Each callback adds the picked URIs, or null, to chosen.
        chrome.onShowFileChooser(page, { chosen += it?.toList() }, null)
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).nextStartedActivity.action)
        // The picker's result reaches the wrapper fragment with request code 30; with OK, the data
        // URI goes back to the page.
        wrapper(main).onActivityResult(30, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        chrome.onShowFileChooser(page, { chosen += it?.toList() }, null)
        // A cancelled pick answers the second chooser with null.
        wrapper(main).onActivityResult(30, Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf(listOf(Uri.parse("content://media/1")), null), chosen)
    }

    @Test
    fun anOpenedPushWithoutActionsReachesTheReadyPage() {
        // An opened-push broadcast arriving before MainActivity exists starts StartupActivity. The
        // message is held until the page calls setWebAppReady and is then sent to it.
        app.sendBroadcast(Intent("com.urbanairship.push.OPENED").putExtra("com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE",
            Bundle().apply { putString("_mId", "91"); putString("_dId", "d91") }))
        idle()
        assertEquals(StartupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        site.jurisdictionDown = true // the default page: the games' assets host is named by its jurisdiction
        val (_, page) = start()
        loaded(page)
        (shadowOf(page).getJavascriptInterface("BFWrapper") as NativeApi).setWebAppReady()
        idle()
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("\"_mId\":\"91\""))
    }

    @Test
    fun thePagesLocationRequestIsAnsweredAndInBrazilAsksForTheLocation() {
        val (main, page) = start()
        val chrome = shadowOf(page).webChromeClient
        val answers = mutableListOf<Boolean>()
        // A prompt from the page's own origin is allowed without any runtime permission request.
        chrome.onGeolocationPermissionsShowPrompt(page.url) { _, allow, _ -> answers += allow }
        assertNull(shadowOf(main).lastRequestedPermission)
        // A Brazilian user's jurisdiction answer sets the country (on a device not seen as rooted;
        // RootBeer counts this host as rooted when it finds `su` on its PATH).
        wrapper(main).setCountryCode("BR")
        // With the country set to BR, the same prompt also requests a location permission.
        chrome.onGeolocationPermissionsShowPrompt(page.url) { _, allow, _ -> answers += allow }
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions[0].endsWith("_LOCATION"))
        // A frame of another site on the page is refused.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.elsewhere.example/") { _, allow, _ -> answers += allow }
        assertEquals(listOf(true, true, false), answers)
        // Refused: the rationale's support button says what it opens.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val support = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.location_support_button)
        assertEquals(main.getString(R.string.location_support), (support.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun onARootedDeviceInBrazilTheStoreDialogShowsAndTriesAgain() {
        site.locate("127.0.0.1", "BR")
        // The test-keys build tag, together with a BR caller, leads to the store dialog.
        ShadowBuild.setTags("test-keys")
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        val started = waitFor { shadowOf(app).nextStartedActivity }
        controller = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        val shown = waitFor { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertEquals(controller.get().getString(R.string.play_store_localization_dialog_title),
            shown.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The positive button tries again: a new dialog replaces the one shown, and the WebView
        // has still loaded nothing.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { (ShadowDialog.getLatestDialog() !== shown).takeIf { it } }
        assertNull(shadowOf(wrapper(controller.get()).webView).lastLoadedUrl)
    }

    @Test
    fun aLoggedInPageBroadcastsTheSessionTokenAndOffersFasterLogin() {
        site.jurisdictionDown = true // the default page: the games' assets host is named by its jurisdiction
        val (main, page) = start()
        val api = shadowOf(page).getJavascriptInterface("BFWrapper") as NativeApi
        // A logged-in user with a token and the prompt flags on, then ready: the token is
        // broadcast and the PIN welcome dialog shows.
        api.syncUserData("""{"isLoggedIn":true,"sessionToken":"st-5521","loginPromptEnabled":true,"canShowPinLogin":true}""")
        api.setWebAppReady()
        idle()
        // last picks the latest broadcast with the TOKEN_CHANGED action, so other broadcasts sent
        // earlier do not interfere.
        val broadcast = shadowOf(app).broadcastIntents.last { it.action == "com.dalribex.release.action.TOKEN_CHANGED" }
        assertEquals("st-5521", broadcast.getStringExtra("EXTRA_SESSION_TOKEN"))
        assertEquals(main.getString(R.string.login_pin_welcome_title),
            dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun theBannerShowsWhenTheConnectionGoesAndWhenItComesBack() {
        site.jurisdictionDown = true
        val (main, page) = start()
        (shadowOf(page).getJavascriptInterface("BFWrapper") as NativeApi).setWebAppReady()
        idle()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        val banner = main.findViewById<CustomSnackbar>(R.id.custom_snackbar_internet_connection)
        val message = banner.findViewById<TextView>(R.id.text_internet_connection)
        // Every registered callback is told the network is lost, as the platform would do.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        idle()
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(main.getString(R.string.internet_connection_lost_msg), message.text.toString())
        // The loss shows the banner with the lost text and pauses the WebView.
        assertTrue(shadowOf(page).wasOnPauseCalled())

        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        idle()
        assertEquals(main.getString(R.string.internet_connection_established_msg), message.text.toString())
        assertTrue(shadowOf(page).wasOnResumeCalled())
        // The established message stays for one second, and then the banner hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, banner.visibility)

        // Back and gone again within the second: the lost banner stays.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        idle()
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun theRateUsCardOpensTheStoreOrGoesAway() {
        val (main, _) = start()
        installApp("market")
        val card = main.findViewById<View>(R.id.rma_container)
        // Making the card visible directly lets each button's hiding be checked.
        card.visibility = View.VISIBLE
        card.findViewById<Button>(R.id.rma_rate_us_button).performClick()
        // Rate us opens the package's store page through the market scheme and hides the card; Not
        // now hides it and starts nothing.
        assertEquals("market://details?id=com.dalribex", shadowOf(main).nextStartedActivity.dataString)
        assertEquals(View.GONE, card.visibility)

        card.visibility = View.VISIBLE
        card.findViewById<Button>(R.id.rma_not_now_button).performClick()
        assertEquals(View.GONE, card.visibility)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    private fun start(link: Intent? = null): Pair<MainActivity, WebView> {
        // With a link, the VIEW intent is retargeted at MainActivity and StartupActivity is
        // skipped; otherwise StartupActivity runs and its started intent is used.
        val started = if (link != null) link.setClass(app, MainActivity::class.java) else {
            Robolectric.buildActivity(StartupActivity::class.java).setup()
            waitFor { shadowOf(app).nextStartedActivity }
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        val page = wrapper(controller.get()).webView
        // Returns only after the WebView has loaded some URL.
        waitFor { shadowOf(page).lastLoadedUrl }
        return controller.get() to page
    }

    /** Started on the default page, ready, with the saved games configuration (see UpdateAndGamesTest). */
    private fun startWithGames(): Pair<MainActivity, WebView> {
        site.jurisdictionDown = true
        // The actions map is stored before start, so a launch pattern for /games/ URLs is
        // available.
        app.getSharedPreferences("ConfigurationFilePreference", Context.MODE_PRIVATE).edit()
            .putString("actionsMapKey", """{"launch":[".*/games/.*"]}""").commit()
        val started = start()
        (shadowOf(started.second).getJavascriptInterface("BFWrapper") as NativeApi).setWebAppReady()
        // Polls until GameWrapperFragment treats a /games/ URL as a launch action.
        waitFor { GameWrapperFragment.isHandledAction(site.url("/games/x"), "launch").takeIf { it } }
        return started
    }

    /** The page opens a new window, as the host WebView does: the message carries the window's transport. */
    private fun openWindow(page: WebView): WebView {
        // The message carries the transport as its obj; handleMessage reads back the WebView that
        // the chrome client put into it.
        val transport = page.WebViewTransport()
        var window: WebView? = null
        val target = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { window = transport.webView }
        }
        // onCreateWindow must return true, and idling delivers the message; window stays null if
        // the message is never delivered.
        assertTrue(shadowOf(page).webChromeClient.onCreateWindow(page, false, true, Message.obtain(target, 0, transport)))
        idle()
        return window!!
    }

    private fun newWindow(page: WebView, url: String): Intent {
        val window = openWindow(page)
        assertTrue(shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, url))
        // The intent the new window's client started, or null if it started none.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Builds the extras under EXTRA_ADOBE_PUSH_MESSAGE; _dId is "d" plus the id, for example d81
     * for 81, which the opens check expects.
     */
    private fun push(id: String, type: String, url: String) = Intent().putExtra("EXTRA_ADOBE_PUSH_MESSAGE", Bundle().apply {
        putString("_mId", id); putString("_dId", "d$id"); putString("type", type); putString("marketing_url", url)
    })

    /** Another app on the device opens links of [scheme]. */
    private fun installApp(scheme: String) {
        // A fake component whose filter accepts VIEW with the DEFAULT category for the scheme, so
        // intents with that scheme resolve to it.
        val component = ComponentName("org.example.$scheme", "org.example.$scheme.Open")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme)
        })
    }

    /** The page has loaded: the host WebView reports progress 100 (Robolectric's stays at 0). */
    private fun loaded(page: WebView) {
        // Replaces the WebView's private mProvider with a proxy over the same interfaces:
        // getProgress returns 100, and every other call goes to the real provider, with empty
        // arguments when none are passed.
        val provider = ReflectionHelpers.getField<Any>(page, "mProvider")
        ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(javaClass.classLoader, provider.javaClass.interfaces) { _, m, a ->
            if (m.name == "getProgress") 100 else m.invoke(provider, *(a ?: emptyArray()))
        })
    }

    /**
     * Infix and binds tighter than !=, so this tests the FLAG_SECURE bit of the window flags.
     */
    private fun secure(main: MainActivity) = main.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * The cast throws if no wrapper fragment has that tag.
     */
    private fun wrapper(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("TAG_WRAPPER_FRAGMENT") as WrapperFragment

    /**
     * The latest dialog shown anywhere, cast to the AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /**
     * A main-frame request with no redirect and no gesture, using the given method, for
     * shouldInterceptRequest.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

}
