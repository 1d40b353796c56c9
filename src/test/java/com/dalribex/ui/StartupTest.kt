/*
 * Each test instance starts its own SiteStandIn in a field, points the app at it before the test
 * and closes it afterwards. start() builds StartupActivity and waits for the intent it launches.
 * It then builds MainActivity from that intent and returns the activity together with the first
 * URL its wrapper WebView loads.
 */
package com.dalribex.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dalribex.wrapper.WrapperFragment
import com.dalribex.wrapper.js.NativeApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SiteStandIn
import testing.waitFor

/**
 * The app started as its users start it: the launcher activity opens MainActivity, whose WebView
 * loads the page the jurisdiction answer names (the stand-in site), or the app's own default page
 * when the jurisdiction check fails. The first test prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val site = SiteStandIn().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStandIn() {
        app.onlineWith(site)
    }

    @After
    fun stop() = site.close()

    @Test
    fun startsAtTheJurisdictionsPage() {
        site.locate("127.0.0.1", "IT")
        val (main, url) = start()
        // The URL is the assertion message, so a failure shows what was loaded.
        assertTrue(url, url == site.url("/it/exchange") + "?platform=android&appVersion=5.4.6")
        val webView = webView(main)
        assertTrue(shadowOf(webView).getJavascriptInterface("BFWrapper") is NativeApi)
        println("First screen: ${main.javaClass.name}\n  WebView loads: $url\n  Visible texts: ${visibleTexts(main.window.decorView)}")
    }

    @Test
    fun startsAtTheDefaultPageWhenTheJurisdictionCheckFails() {
        site.jurisdictionDown = true
        val (_, url) = start()
        assertTrue(url, url == "https://www.sportsexchange.example/exchange?platform=android&appVersion=5.4.6")
    }

    private fun start(): Pair<MainActivity, String> {
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        // StartupActivity may start MainActivity later; waitFor polls until a started intent
        // appears.
        val started = waitFor { shadowOf(app as android.app.Application).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val url = waitFor { shadowOf(webView(main)).lastLoadedUrl }
        return main to url
    }

    private fun webView(main: MainActivity): WebView =
        (main.supportFragmentManager.findFragmentByTag("TAG_WRAPPER_FRAGMENT") as WrapperFragment).webView

    /**
     * Collects non-blank texts depth-first; a hidden view hides its whole subtree, e.g. a visible
     * layout holding a hidden label and a TextView reading Bet gives [Bet].
     */
    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
