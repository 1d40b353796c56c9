/*
 * Handles navigation inside the game WebView. Each requested URL is logged and checked against the
 * configured home patterns, which close the game, and is then loaded in the same view.
 */
package game.webview

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import logging.Logger

class GameWebViewClient : WebViewClient() {
	private val tag = GameWebViewClient::class.java.simpleName

	override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.info(tag + " shouldOverrideUrlLoading: " + request.url.toString())
		// URLs matching a "home" pattern close the game
		if (MiniGamesManager.matchesUrlPattern(request.url.toString(), "home"))
			MiniGamesManager.handleAction(request.url.toString(), "home")
		// Loading the URL here and returning true keeps every link, home links included, inside
		// this WebView.
		view.loadUrl(request.url.toString())
		return true
	}

	override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
		Logger.info(tag + " onReceivedSslError:  " + error.toString())
		super.onReceivedSslError(view, handler, error)
	}
}
