/*
 * Shows a web view overlay in a fragment and forwards a few calls to it. Android calls onAttach
 * before onCreate, so the host context is cast to the callback first, and onCreate can then show
 * the new overlay with that callback and a close-button drawable. loadUrl, getWebViewCount and
 * setWebViewOption all act on that overlay, so they need onCreate to have run. The companion
 * helpers pass navigation tracking and URL matching to MiniGamesManager and touch no instance.
 */
package com.dalribex.wrapper

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import com.dalribex.R
import game.webview.GameWrapperCallback
import game.webview.MiniGamesManager
import game.webview.WebViewOverlay
import logging.Logger

class GameWrapperFragment : BaseFragment() {
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    private lateinit var mGameWrapperCallback: GameWrapperCallback
    private lateinit var mGameWrapperWebView: WebViewOverlay

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGameWrapperWebView = WebViewOverlay(webView)
        mGameWrapperWebView.show(R.drawable.xsell_close_button, mGameWrapperCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws ClassCastException when the host does not implement
            // GameWrapperCallback; the exception is only logged, and the field stays unassigned.
            mGameWrapperCallback = context as GameWrapperCallback
        } catch (e: ClassCastException) {
            Logger.error(e)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The !! throws NullPointerException if the base class returns no view.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        view.requestFocus(View.FOCUS_DOWN)
        return view
    }

    fun loadUrl(url: String, headers: MutableMap<String, String>) {
        mGameWrapperWebView.loadUrl(url, headers)
    }

    fun getWebViewCount(): Int {
        // Returns the overlay's visibility value, the same value setWebViewOption writes.
        return mGameWrapperWebView.visibility
    }

    fun setWebViewOption(state: Int) {
        mGameWrapperWebView.setVisibility(state)
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache each time the view is destroyed, so entries keyed by view id are
        // dropped along with their views.
        clearViewCache()
    }

    companion object {
        private val TAG = GameWrapperFragment::class.java.simpleName
        fun getTag() = TAG

        fun newInstance(): GameWrapperFragment {
            return GameWrapperFragment()
        }

        fun trackNavigation(
            oldUrl: String,
            newUrl: String,
            source: String,
            headers: MutableMap<String, String>
        ) {
            MiniGamesManager.onNavigate(oldUrl, newUrl, source, headers)
        }

        fun isHandledAction(url: String, action: String): Boolean =
            MiniGamesManager.matchesUrlPattern(url, action)
    }
}
