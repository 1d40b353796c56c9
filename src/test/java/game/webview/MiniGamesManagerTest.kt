package game.webview

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MiniGamesManagerTest {

    private class GameHost(base: Context) : ContextWrapper(base), GameWrapperCallback {
        var closed = false
        override fun onClose() { closed = true }
        override fun launchGame(previousUrl: String, url: String, extraHeaders: Map<String, String>) {}
    }

    private class Request(private val uri: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(uri)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun fetchedHomePatternClosesTheGame() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(
            """{"gameActions":[{"action":"home","patterns":["https://games\\.example/home.*"]}]}"""))
        val host = GameHost(RuntimeEnvironment.getApplication())

        MiniGamesManager(host, server.url("/").toString()).fetchConfig()
        assertEquals("/sportsbookWrapper/android/miniGamesConfig.json", server.takeRequest().path)
        val deadline = System.currentTimeMillis() + 5000
        while (!MiniGamesManager.matchesUrlPattern("https://games.example/home", "home") && System.currentTimeMillis() < deadline) Thread.sleep(20)

        GameWebViewClient().shouldOverrideUrlLoading(WebView(host), Request("https://games.example/level/2"))
        assertFalse(host.closed)
        GameWebViewClient().shouldOverrideUrlLoading(WebView(host), Request("https://games.example/home?from=game"))
        assertTrue(host.closed)
        server.shutdown()
    }
}
