package com.dalribex.wrapper

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.dalribex.R
import com.dalribex.refactor.update.ForceUpdateFragment
import com.dalribex.ui.MainActivity
import com.dalribex.ui.StartupActivity
import com.dalribex.ui.onlineWith
import com.dalribex.wrapper.js.NativeApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import stubs.SiteStandIn
import testing.waitFor

/** From MainActivity: the forced update, the mini-games overlay and the location rationale's support page. */
@RunWith(RobolectricTestRunner::class)
class UpdateAndGamesTest {
    private val site = SiteStandIn().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStandIn() {
        app.onlineWith(site)
    }

    @After
    fun stop() = site.close()

    @Test
    fun anOldVersionGetsTheUpdateScreenAndACurrentOneThePage() {
        // The two requirements are one apart, which puts the boundary between them: the higher one
        // must give the update fragment and no loaded page URL, and the lower one the page and no
        // update fragment.
        site.requireVersion("com.dalribex", 50407)
        val old = start()
        // The as? cast gives null until a ForceUpdateFragment is attached, so the block stays
        // empty while the app is still checking.
        waitFor { old.supportFragmentManager.findFragmentByTag("TAG_UPDATE_FRAGMENT") as? ForceUpdateFragment }
        assertNull(shadowOf(webView(old)).lastLoadedUrl)

        site.requireVersion("com.dalribex", 50406)
        val current = start()
        waitFor { shadowOf(webView(current)).lastLoadedUrl }
        assertNull(current.supportFragmentManager.findFragmentByTag("TAG_UPDATE_FRAGMENT"))
    }

    @Test
    fun aGameLinkOpensTheOverlayAndTheHomeLinkClosesIt() {
        val (main, overlay) = startGame()
        val gameView = overlay.webView
        val level = site.url("/games/wheel/level/2")
        // True means the overlay's client handles the level link itself and loads it into the same
        // overlay view.
        assertTrue(shadowOf(gameView).webViewClient.shouldOverrideUrlLoading(gameView, request(level)))
        assertEquals(level, shadowOf(gameView).lastLoadedUrl)
        assertNotNull(main.supportFragmentManager.findFragmentByTag(GameWrapperFragment.getTag()))

        val home = request(site.url("/lobby/home"))
        // The home pattern's action removes the overlay; idling the main looper lets that pending
        // fragment change run before the check.
        shadowOf(gameView).webViewClient.shouldOverrideUrlLoading(gameView, home)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.supportFragmentManager.findFragmentByTag(GameWrapperFragment.getTag()))
    }

    @Test
    fun backClosesTheGameOverlay() {
        val (main, _) = startGame()
        // Back must remove only the overlay, so the activity must not be finishing afterwards.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.supportFragmentManager.findFragmentByTag(GameWrapperFragment.getTag()))
        assertFalse(main.isFinishing)
    }

    @Test
    fun theRationalesContactButtonOpensThePlainWebPage() {
        val main = start()
        // A denied fine-location result under request code 100 is what brings up the rationale
        // dialog read through ShadowDialog.
        main.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.location_support_button).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        val url = started.getStringExtra("url")!!
        // Building the captured intent into a real WebViewActivity checks that its webview loads
        // exactly the url extra the button passed.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    /**
     * Opens a game link of the default page. The games configuration comes from the assets host that the page's
     * jurisdiction (the authority's last label) names: the default page's, since a stand-in page's authority ends
     * in its port; the app fetches it when the page is ready, and the site stand-in serves it.
     */
    private fun startGame(): Pair<MainActivity, GameWrapperFragment> {
        // Both settings must be in place before start, because the configuration is fetched while
        // the app runs.
        site.jurisdictionDown = true
        site.serveGames("""{"gameActions":[{"action":"launch","patterns":[".*/games/.*"]},{"action":"home","patterns":[".*/lobby/home"]}]}""")
        val main = start()
        val page = webView(main)
        waitFor { shadowOf(page).lastLoadedUrl }
        // The page tells the app it is ready, as its script does through the bridge.
        (shadowOf(page).getJavascriptInterface("BFWrapper") as NativeApi).setWebAppReady()
        val game = site.url("/games/wheel")
        // isHandledAction stays false until the fetched configuration has arrived, and takeIf
        // turns false into null so the wait goes on.
        waitFor { GameWrapperFragment.isHandledAction(game, "launch").takeIf { it } }

        // This uses the String overload of shouldOverrideUrlLoading, while the overlay tests pass
        // a WebResourceRequest.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, game))
        shadowOf(Looper.getMainLooper()).idle()
        val overlay = main.supportFragmentManager.findFragmentByTag(GameWrapperFragment.getTag()) as GameWrapperFragment
        assertEquals(game, shadowOf(overlay.webView).lastLoadedUrl)
        return main to overlay
    }

    private fun start(): MainActivity {
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        // StartupActivity starts MainActivity through the application, so that intent is captured
        // and reused to keep its extras.
        val started = waitFor { shadowOf(app as android.app.Application).nextStartedActivity }
        return Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
    }

    /**
     * The cast fails if the wrapper fragment is not attached yet, so callers wait for the activity
     * first.
     */
    private fun webView(main: MainActivity): WebView =
        (main.supportFragmentManager.findFragmentByTag("TAG_WRAPPER_FRAGMENT") as WrapperFragment).webView

    /**
     * A main-frame GET with a gesture and no headers, enough for the request overload; only getUrl
     * carries test data.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

}
