/*
 * Prepares a WebView for a game and overlays a dismiss button that closes the game through the
 * callback. show must run first: it configures the view, installs GameWebViewClient and creates
 * the hidden button, which loadUrl depends on. Each loadUrl call loads the page. Unless the button
 * is already visible, it then anchors the button in the corner named by the URL's
 * dismissButtonPosition parameter, shows it and schedules it to hide after 90 seconds.
 * setVisibility and visibility let callers set and read the button's state directly.
 */
package game.webview

import android.annotation.SuppressLint
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat

class WebViewOverlay(private var webView: WebView?) {
    companion object

    /**
     * Uses the system display density; for example, 40 dp at density 2.75 gives round(110.0) = 110
     * px.
     */
    private fun dpToPx(dp: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        return Math.round(dp * displayMetrics.density)
    }

    private var hideRunnable: Runnable? = null
    private var dismissButton: ImageButton? = null
    /**
     * Throws if read before show has created the button.
     */
    val visibility: Int
        get() = dismissButton!!.visibility

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun show(resourceId: Int, callback: GameWrapperCallback?) {
        webView?.isHorizontalScrollBarEnabled = false
        webView?.isVerticalScrollBarEnabled = false
        // Touches are consumed while the WebView is not fully opaque, so a faded game does not
        // react to input.
        webView?.setOnTouchListener(TransparentTouchListener.instance)
        val webSettings = webView?.settings
        webSettings?.domStorageEnabled = true
        webSettings?.javaScriptCanOpenWindowsAutomatically = true
        webSettings?.javaScriptEnabled = true
        // The mixed content mode and third-party cookie APIs exist from API 21, so older versions
        // only turn on cookies in general.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        webView?.webViewClient = GameWebViewClient()
        dismissButton = ImageButton(webView?.context)
        val image =
            ContextCompat.getDrawable(webView!!.context, resourceId)
        dismissButton?.background = image
        // This 100 by 100 pixel size carries over into loadUrl, which reuses these params.
        dismissButton?.layoutParams = RelativeLayout.LayoutParams(100, 100)
        dismissButton?.visibility = View.INVISIBLE
        dismissButton?.setOnClickListener(DismissClickListener(callback))
    }

    fun loadUrl(url: String, extraHeaders: Map<String, String>) {
        webView?.loadUrl(url, extraHeaders)
        // A visible button keeps its position and its pending hide timer, and only the page
        // changes.
        if (dismissButton?.visibility == View.VISIBLE) return

        // margins
        val x = dpToPx(40)
        val y = dpToPx(43)

        // pick alignment from the query parameter
        val uri = Uri.parse(url)
        // A missing parameter defaults to topRight. An unknown value clears all anchors below and
        // leaves the margins as they were.
        val alignment = uri.getQueryParameter("dismissButtonPosition") ?: "topRight"

        // The button's own params are reused when they are RelativeLayout params, so anchors from an
        // earlier position are cleared below. Otherwise, for example, TOP and BOTTOM could both stay set.
        val params = (dismissButton?.layoutParams as? RelativeLayout.LayoutParams)
            ?: RelativeLayout.LayoutParams(dismissButton!!.layoutParams)
        // Clearing existing anchors
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)

        when (alignment) {
            "topLeft" -> {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                params.setMargins(x, y, 0, 0) // left, top, right, bottom
            }

            "topRight" -> {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.setMargins(0, y, x, 0) // offset from right & top
            }

            "bottomLeft" -> {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                params.setMargins(x, 0, 0, y) // offset from left & bottom
            }

            "bottomRight" -> {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.setMargins(0, 0, x, y)
            }

            else -> {}
        }

        // Once added, the WebView keeps its own params for the button, so these are set only
        // for the first add.
        if (dismissButton?.parent == null) {
            dismissButton?.layoutParams = params
            webView?.addView(dismissButton)
        }
        dismissButton?.visibility = View.VISIBLE
        // Hide the dismiss button again after 1.5 minutes
        dismissButton?.removeCallbacks(hideRunnable)
        hideRunnable = Runnable { dismissButton?.visibility = View.INVISIBLE }
        dismissButton?.postDelayed(hideRunnable, ((60 + 30) * 1000).toLong())
    }

    fun setVisibility(visibility: Int) {
        dismissButton?.visibility = visibility
    }

    private class TransparentTouchListener private constructor() :
        View.OnTouchListener {
        // Consumes the touch while the view is not fully opaque
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Returns true, consuming the event, for any alpha other than exactly 1, including a
            // fully transparent view.
            return view.alpha != 1f
        }

        companion object {
            /**
             * A single instance is shared because the listener holds no per-view state.
             */
            val instance: TransparentTouchListener = TransparentTouchListener()
        }
    }

    private class DismissClickListener(private val callback: GameWrapperCallback?) : View.OnClickListener {
        // Forwards the dismiss click to the callback
        override fun onClick(view: View?) {
            callback?.onClose()
        }
    }
}
