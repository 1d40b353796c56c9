/*
 * Hosts the web content screen: it sets the WebView up for scripting, storage, multiple windows,
 * third-party cookies and file upload, exposes up to three script interfaces to the page, and
 * installs a chrome client that also handles geolocation prompts and file choosers. The first page
 * goes through loadInitialUrl, which checks reachability and then adds a query suffix and headers,
 * while later loads use loadUrl2 or reloadPage. The host activity is captured in onAttach and
 * passed to the chrome client for window routing. A pending upload callback is kept between
 * onShowFileChooser and onActivityResult, matched by request code 30.
 */
package com.dalribex.wrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.BaseFragment;

import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.js.AnalyticsWebInterface;
import com.dalribex.wrapper.js.MarketingApi;
import com.dalribex.wrapper.js.NativeApi;
import com.dalribex.wrapper.js.WebCallbackDispatcher;

import logging.Logger;

import app.session.AuthFacade;

import util.NetworkReachability;
import util.WebViewHeaders;
import util.WindowUtils;

import app.security.BankIdWebViewClient;
import web.WrapperHost;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class WrapperFragment extends BaseFragment {

    /**
     * Created in onActivityCreated and null before that.
     */
    private WebCallbackDispatcher bridge;
    /**
     * Upload callback from the page, held from the chooser launch until onActivityResult answers
     * it; only one is held at a time.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WrapperHost host;
    /**
     * URL saved in onPause, returned by getCurrentUrl when no WebView exists.
     */
    private String lastUrl = null;
    private String pendingUrl = null;
    /**
     * Checked by loadInitialUrl but changed only through setInitialLoadDone.
     */
    private boolean initialLoadDone = false;
    private String currentUrl = "";
    /**
     * A value of "br", in any letter case, makes geolocation prompts also request the app's
     * location permissions.
     */
    private String countryCode = null;
    private AuthFacade appComponent;

    public WrapperFragment(AuthFacade appComponent) {
        this.appComponent = appComponent;
    }

    /**
     * Requests coarse and then fine location separately, each only if not yet granted; both use
     * request code 100, the code onRequestPermissionsResult checks.
     */
    private void requestLocationPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permissionLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION} ,100);
        }
        permissionLocation = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionLocation != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},100);
        }
    }

    // Consumes the touch and performs a click while the view is not fully opaque.
    private static boolean handleTouch(final View v, final MotionEvent e) {
        // At full opacity the touch is not consumed and the WebView handles it normally.
        boolean reject = v.getAlpha() != 1.0f;
        if (reject) {
            v.performClick();
        }
        return reject;
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static WrapperFragment newInstance(AuthFacade appComponent) {
        WrapperFragment fragment = new WrapperFragment(appComponent);

        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Looks only at the first result of request code 100 and takes no further step for either
        // outcome.
        if( requestCode == 100 && grantResults.length > 0) {
            int permission = grantResults[0];
            switch (permission) {
                case PackageManager.PERMISSION_GRANTED:
                    break;
            }
        }

    }

    public String getCurrentUrl() {
        WebView webView = getWebView();
        // Falls back to the URL saved in onPause when the WebView is gone.
        return webView == null ? lastUrl : webView.getUrl();
    }

    public WebCallbackDispatcher getBridge() {
        return bridge;
    }

    public Boolean getInitialLoadDone() {
        return initialLoadDone;
    }

    public WrapperHost getWrapperHost() { return host; }

    /**
     * Loads the URL as given, without the suffix and headers loadInitialUrl adds.
     */
    public void loadUrl2(String url) {
        Logger.info("WebView: Loading new URL: %s", url);

        WebView mWebView = getWebView();
        mWebView.loadUrl(url);
    }

    public void loadInitialUrl(final String url) {
        // The flag is not set here, so without a call to setInitialLoadDone a later call would
        // load again.
        if (!isWebViewAvailable() || initialLoadDone) {
            return;
        }

        currentUrl = url;

        // An unreachable host logs an error and shows the connection error only if the activity
        // has window focus; the pending URL is then left as it was.
        if (!NetworkReachability.isHostReachable(url)) {
            Logger.error("WebView: Failed to load URL: %s", url);
            if (requireActivity().hasWindowFocus()) {
                WindowUtils.showConnectionError(requireActivity());
            }

            return;
        }

        String suffix = WebViewHeaders.buildQuerySuffix(Objects.requireNonNull(requireContext()));
        String serializedUrl = url.concat(url.contains("?") ? "&" + suffix.substring(1) : suffix);
        Logger.info("WebView: Loading initial URL: %s", serializedUrl);

        getWebView().loadUrl(serializedUrl, WebViewHeaders.buildHeaders(Objects.requireNonNull(requireContext())));
        // Sets the pending URL to an empty string, not null, once the load has been issued.
        setPendingUrl("");
    }

    /**
     * Reloads the current page on the WebView.
     */
    public void reloadPage() {
        WebView view =  getWebView();
        if( view == null ) {
            return;
        }
        view.reload();
    }

    public void setCountryCode(String countryCode){
        this.countryCode = countryCode;
    }

    public void setPendingUrl(String url) {
        pendingUrl = url;
    }

    public void setInitialLoadDone(boolean initialLoadDone) {
        this.initialLoadDone = initialLoadDone;
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onActivityCreated(Bundle state) {
        // The bridge is created before NativeApi, which is built with it.
        super.onActivityCreated(state);

        getWebView().setHorizontalScrollBarEnabled(false);
        getWebView().setVerticalScrollBarEnabled(false);
        getWebView().getSettings().setGeolocationEnabled(true);
        getWebView().getSettings().setDatabaseEnabled(true);

        getWebView().setOnTouchListener((v, e) -> handleTouch(v, e));

        bridge = new WebCallbackDispatcher(this);

        // Renders the WebView on a hardware layer.
        getWebView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

        int version = android.os.Build.VERSION.SDK_INT;
        // Below API 17 the analytics interface is skipped and a warning logged; the other two
        // interfaces are always added.
        if (version >= 17) {
            getWebView().addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        } else {
            Log.w("TAG_WRAPPER_FRAGMENT", "Not adding JavaScriptInterface, API Version: " + version);
        }
        getWebView().addJavascriptInterface(new MarketingApi(this), "BFMarketing");
        getWebView().addJavascriptInterface(new NativeApi(this, bridge), "BFWrapper");

        final WebSettings webSettings = getWebView().getSettings();

        final String userAgent = webSettings.getUserAgentString();
        // Appends a wrapper tag to WebView's default user agent, keeping the original string in
        // front.
        webSettings.setUserAgentString(userAgent + "; BetfairWrapper (EMS; Android; API/2)");

        Logger.info("WebView: User-Agent: %s.", webSettings.getUserAgentString());

        webSettings.setDomStorageEnabled(true);
        // Together with multiple window support this sends window.open calls to the chrome
        // client's onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        final CookieManager cookieManager = CookieManager.getInstance();
        // Lets pages in this WebView set and send third-party cookies.
        cookieManager.setAcceptThirdPartyCookies(getWebView(), true);

        // Create a client which will take care of getting events from the WebView and passing
        // it on to the containing activity.
        getWebView().setWebChromeClient(new WrapperChromeClient(getActivity(), getContext(), host, appComponent, getWebView()) {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(MainActivity.class.getName(), "onGeolocationPermissionsShowPrompt");
                // The permission request does not wait for the answer; the callback below is
                // invoked straight away.
                if(countryCode != null && countryCode.toLowerCase().equals("br")) {
                    requestLocationPermissions();
                }
                // Only the shown page's own origin gets the location.
                Uri page = Uri.parse(getCurrentUrl());
                Uri asking = Uri.parse(origin);
                callback.invoke(origin, page.getHost() != null && page.getHost().equals(asking.getHost())
                        && Objects.equals(page.getScheme(), asking.getScheme()), false);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // An earlier chooser still waiting is answered with null first, so no callback is
                // left unanswered.
                if(WrapperFragment.this.filePathCallback != null) {
                    WrapperFragment.this.filePathCallback.onReceiveValue(null);
                }
                WrapperFragment.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Request code 30 ties the picked file back to this callback in onActivityResult.
                startActivityForResult(intent, 30);
                return true;
            }
        });

        getWebView().setWebViewClient(new BankIdWebViewClient(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 30 && filePathCallback != null) {
            // A cancelled pick, missing data or missing data string gives null, meaning nothing
            // was chosen; otherwise the single picked URI is passed.
            Uri[] uris = resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null ? new Uri[]{Uri.parse(data.getDataString())} : null;
            filePathCallback.onReceiveValue(uris);
            // Cleared so the next chooser does not answer this callback twice.
            filePathCallback = null;
        }
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        try {
            // If the context is not a WrapperHost the exception is logged and host stays null, and
            // the chrome client then gets null for routing.
            host = (WrapperHost) context;
        } catch (final ClassCastException e) {
            Logger.logException(e);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.requestFocus(View.FOCUS_DOWN);
        return rootView;
    }

    @Override
    public void onPause() {
        // Saves the URL before pausing so getCurrentUrl can still return it once the WebView is
        // gone.
        lastUrl = getWebView().getUrl();
        super.onPause();
    }

    /**
     * Public no-argument constructor that Android uses when it re-creates the fragment;
     * appComponent stays null in that case.
     */
    public WrapperFragment() {}
}
