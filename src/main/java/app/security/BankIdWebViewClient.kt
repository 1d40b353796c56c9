/*
 * Steers navigation in the wrapper's WebView: bankid URLs open an external app, launch actions go
 * to the host, and openMessenger URLs are consumed after setting EvdeDexSession.sdkVersionCode
 * from the ssoid cookie. pageState tracks a loginStatus=SUCCESS URL through
 * shouldOverrideUrlLoading, onPageStarted and onPageFinished, so onAppResumed fires only once all
 * three have seen it in that order. Intercepted requests are relayed to the host on the UI thread.
 */
package app.security

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.auth.EvdeDexSession
import com.dalribex.R
import com.dalribex.wrapper.GameWrapperFragment
import com.dalribex.wrapper.WrapperActivity
import com.dalribex.wrapper.WrapperFragment
import util.CookieUtils
import util.DeepLinkUtils

class BankIdWebViewClient(mWrapperFragment: WrapperFragment) : WebViewClient() {

    companion object {
        private fun dispatchRequestIfCurrent(client: BankIdWebViewClient, request: WebResourceRequest, view: WebView) {
            // WebView.getUrl must be called on the UI thread. A request is forwarded only when it
            // targets the page already shown and no load is in progress.
            if (!client.wrapperFragment.isPageLoading() && request.url.toString() == view.url) {
                client.wrapperCallbacks.interceptRequest(request)
            }
        }
    }

    private val wrapperFragment = mWrapperFragment
    private val wrapperCallbacks = mWrapperFragment.wrapperHost

    // Login flow state: 0 idle, 1 success URL requested, 2 success page started
    private var pageState = 0

    /**
     * The scheme match ignores case, and a URL without a scheme gives false.
     */
    private fun isBankIdUri(uri: Uri): Boolean =
            uri.scheme?.equals("bankid", true) ?: false

    private fun isLoginSuccess(url: String) : Boolean {
        val sanitizer = UrlQuerySanitizer(url)
        val loginStatus = sanitizer.getValue("loginStatus")

        // The match is case-sensitive, so "success" does not count.
        return loginStatus != null && loginStatus == "SUCCESS"
    }

    private fun isOpenMessenger(url: String) : Boolean {
        val sanitizer = UrlQuerySanitizer(url)
        val openMessenger = sanitizer.getValue("openMessenger")
        return openMessenger != null && openMessenger == true.toString()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        // Handle BANKID uri
        if (isBankIdUri(uri)) {
            openBankIdApp(view, url)
            return true
        }
        // Handle game launch
        if (GameWrapperFragment.isHandledAction(url, "launch")) {
            wrapperCallbacks.launchUrl(url)
            return true
        }
        // Handle login status change
        if (isLoginSuccess(url) && pageState == 0) {
            pageState = 1
        }
        // Login detection does not return, so the same URL can still be consumed here or loaded
        // normally.
        if (isOpenMessenger(url)) {
            handleSsoId(url)
            view.goBack()
            return true
        }
        //handle maintenance
        val host = Uri.parse(url).host
        if (host != null && host.startsWith("maintenance")) {
            wrapperCallbacks.onStartShowUi()
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    private fun openBankIdApp(view: WebView, url: String) {
        // The view's context must be a WrapperActivity, or the cast throws.
        val wrapperActivity = view.context as WrapperActivity

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (DeepLinkUtils.canHandle(wrapperActivity, intent)) {
            wrapperActivity.startActivity(intent)
        } else {
            wrapperCallbacks.showSnackbar(R.string.bankid_app_not_found_details)
        }
    }

    private fun handleSsoId(url: String) {
        val ssoCookie = CookieUtils.getCookie(url, "ssoid")
        // A missing cookie sets 20, which onPageFinished later checks before it sends
        // UNAUTHENTICATED; a present cookie sets 23 and stops GeoComply.
        if (ssoCookie == null)
        {
            EvdeDexSession.sdkVersionCode = 20
        }
        else
        {
            EvdeDexSession.sdkVersionCode = 23;
            wrapperCallbacks.stopGeoComply()
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The default WebViewClient handling cancels the load on any SSL error.
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // This callback runs off the UI thread; with no attached activity, nothing is relayed.
        wrapperFragment.activity?.let {
            it.runOnUiThread { dispatchRequestIfCurrent(this, request, view) }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (isLoginSuccess(url) && pageState == 1) {
            pageState = 2
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Going from 2 back to 0 lets a later login fire onAppResumed again.
        if (isLoginSuccess(url) && pageState == 2) {
            pageState = 0
            wrapperCallbacks.onAppResumed()
        }
        if (url == EvdeDexSession.currentUrl &&
                EvdeDexSession.sdkVersionCode == 20) {
            // Moving past 20 means the error is sent only once until handleSsoId sets 20 again.
            EvdeDexSession.sdkVersionCode = 21
            wrapperFragment.getBridge().sendOpenMessengerError("UNAUTHENTICATED")
        }
    }
}
