/*
 * Supplies the WebView's chrome callbacks for the wrapper screen: JavaScript alert and confirm
 * calls become native dialogs, a page asking for video capture starts a runtime camera permission
 * check whose outcome grants or denies the web request, and fullscreen video is shown by laying
 * the page's custom view over the activity's decor view. Requests to open a new window are served
 * by a throwaway WebView that catches the first URL it is told to load, logs it, and routes it to
 * the host, an email intent or an external tab. Showing and hiding the custom view share the saved
 * orientation and system UI state, so a hide relies on a prior show.
 */
package com.dalribex.wrapper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalribex.MainApplication;

import browser.ExternalLinkOpener;

import com.dalribex.R;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;

import app.dialog.ActivityDialogBuilder;

import dialogs.Dialog2;
import dialogs.JsResultCallback;

import app.session.AuthFacade;

import util.CustomTabsLauncher;

import web.WrapperHost;

// Class for handling JavaScript alerts, etc.
class WrapperChromeClient extends WebChromeClient {

    private final Activity activity;
    private final Context context;
    private final WrapperHost host;
    /**
     * Fullscreen view handed over by the page; non-null exactly while it is attached to the decor
     * view.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation and system UI flags in force before the custom view appeared, put back by
     * onHideCustomView.
     */
    private int savedOrientation;
    private int savedSystemUiVisibility;
    /**
     * Read only for the current page URL, which openExternalTab logs as the referer.
     */
    private WebView webView = null;
    /**
     * Facade given by the creator; it logs the tab-open event, while the screen view goes through
     * the one looked up from the application.
     */
    private final AuthFacade appComponent;

    /**
     * webView may be null, in which case openExternalTab logs an empty referer.
     */
    WrapperChromeClient(final Activity activity, final Context context, WrapperHost host, AuthFacade appComponent, WebView webView) {
        this.activity = activity;
        this.context = context;
        this.host = host;
        this.appComponent = appComponent;
        this.webView = webView;
    }

    /**
     * Casts the application context to MainApplication, so it throws ClassCastException for any
     * other application class.
     */
    private AuthFacade getAppComponent(Activity activity) {
        MainApplication application = (MainApplication) activity.getApplicationContext();
        return application.getComponent().getAuthService();
    }

    /**
     * Acknowledges a JavaScript alert; the dialog arguments only match the builder's positive
     * callback so the lambda can forward them.
     */
    private static void confirmJsResult(final JsResult jsResult, final Dialog2 dialog2, final JsResultCallback jsResultCallback) {
        jsResult.confirm();
    }

    private static void confirmJsResultOnDismiss(final JsResult jsResult, final Dialog2 dialog2, final JsResultCallback jsResultCallback) {
        jsResult.confirm();
    }

    /**
     * Cancelling the result makes the page's confirm() return false.
     */
    private static void cancelJsResult(final JsResult jsResult, final Dialog2 dialog2, final JsResultCallback jsResultCallback) {
        jsResult.cancel();
    }

    /**
     * Records a URL leaving the WebView as one event with the current page as referer and one
     * screen view labelled by a string resource.
     */
    private void openExternalTab(final Activity self, final String url) {
        AuthFacade appComponent = getAppComponent(self);
        String referer = "";
        if( this.webView != null ){
            referer = this.webView.getUrl();
        }
        this.appComponent.logEvent("tab open", url, referer);
        String label = this.activity.getString(R.string.ga_chrome_tab_label);
        appComponent.logScreen("opened", label, url);

    }

    /**
     * Returns a new 10 by 10 ARGB bitmap, whose pixels start fully transparent, as the poster for
     * videos that have none.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returning true tells WebView a window is supplied; the transport in resultMsg must get a
     * WebView and the message must be sent, or window.open gets nothing back.
     */
    @Override
    public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {
        // Links opened in a new window are handed to the host or opened externally.
        final WebView tempWebView = new WebView(this.activity);

        // The temporary view never displays content: its first navigation is intercepted and the
        // view is destroyed.
        tempWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Destruction is posted to the main looper instead of run here, because the view
                // is still inside its own callback.
                new Handler(Looper.getMainLooper()).post(view::destroy);
                if(url == null) {
                    return true;
                }

                // Each non-null URL is logged before it is routed.
                openExternalTab(activity, url);
                // URLs the game fragment treats as a launch action go back to the host to load in
                // the app.
                if(GameWrapperFragment.Companion.isHandledAction(url, "launch")) {
                    host.launchUrl(url);
                } else {
                    ExternalLinkOpener opener = CustomTabsLauncher.forActivity(activity);
                    // Work around for mailing links
                    String address = url.startsWith("mailto:") ? url.substring("mailto:".length()) : url;
                    if(Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
                        context.startActivity(emailIntent);
                    } else {
                        opener.open(context, Uri.parse(url));
                    }
                }
                return true;
            }
        });

        // resultMsg.obj carries the WebViewTransport that WebView expects to be filled for this
        // request.
        final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tempWebView);

        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Undoes onShowCustomView: removes the view, restores the saved UI flags and orientation, then
     * tells WebView the fullscreen view is gone; it depends on the callback saved by that show.
     */
    @Override
    public void onHideCustomView() {
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

        decor.removeView(customView);
        customView = null;
        activity.getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
        activity.setRequestedOrientation(savedOrientation);
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    /**
     * Returning true tells WebView the prompt is handled here; the page waits until OK confirms
     * the result, and cancelable(false) keeps back or outside taps from leaving it unanswered.
     */
    @Override
    public boolean onJsAlert(final WebView webView, final String url, final String message, final JsResult jsResult) {
        new ActivityDialogBuilder((Activity) webView.getContext()).configure()
                .content(message)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .onPositive((dialog, jsResultCallback) -> confirmJsResult(jsResult, dialog, jsResultCallback))
                .show();

        return true;
    }

    /**
     * OK confirms and Cancel cancels, so the page's confirm() returns true or false respectively.
     */
    @Override
    public boolean onJsConfirm(final WebView webView, final String url, final String message, final JsResult jsResult) {
        new ActivityDialogBuilder((Activity) webView.getContext()).configure()
                .content(message)
                .cancelable(false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, jsResultCallback) -> confirmJsResultOnDismiss(jsResult, dialog, jsResultCallback))
                .onNegative((dialog, jsResultCallback) -> cancelJsResult(jsResult, dialog, jsResultCallback))
                .show();

        return true;
    }

    /**
     * Any request that does not list video capture, such as audio alone, is denied at once; when
     * it does, only video capture can be granted later.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {

        // ask for the camera permission when the page requests video capture
        String[] requestedResources = request.getResources();
        boolean videoRequested = false;
        for (String r : requestedResources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                requestCameraPermission(request);
                videoRequested = true;
            }
        }
        if (!videoRequested) {
            request.deny();
        }
    }

    /**
     * Runs a Dexter check for the camera and feeds its result into the web request; on denial a
     * snackbar on the content view also offers a button to open settings.
     */
    private void requestCameraPermission(PermissionRequest request) {
            PermissionRequest permissionsRequest = request;
            SnackbarOnDeniedPermissionListener snackbarPermissionListener = SnackbarOnDeniedPermissionListener.Builder.with(activity.findViewById(android.R.id.content), R.string.msg_error_camera_access)
                    .withOpenSettingsButton(R.string.action_settings)
                    .withCallback(new Snackbar.Callback() {
                    }).build();

            PermissionListener permissionListener = new PermissionListener() {
                private void grantPermission(PermissionRequest request) {
                    request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                }

                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // Both grant and deny are answered on the UI thread through runOnUiThread.
                    activity.runOnUiThread(() -> grantPermission(permissionsRequest));
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    activity.runOnUiThread(() -> permissionsRequest.deny());
                }

                @Override
                public void onPermissionRationaleShouldBeShown(com.karumi.dexter.listener.PermissionRequest permission, PermissionToken token) {
                    // Goes straight on to the system dialog without showing any rationale first.
                    token.continuePermissionRequest();
                }
            };

            Dexter.withContext(activity)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new CompositePermissionListener(permissionListener, snackbarPermissionListener))
                    .check();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // a custom view is already showing: hide it instead of showing the new one
        if (customView != null) {
            onHideCustomView();
            return;
        }
        // State is saved before the view is added so onHideCustomView can restore exactly what was
        // there.
        customView = view;
        savedSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        savedOrientation = activity.getRequestedOrientation();
        customViewCallback = callback;
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Applies a fixed set of system UI flags while the custom view covers the screen.
        activity.getWindow().getDecorView().setSystemUiVisibility(5894);
        // Lets the user rotate freely while the fullscreen view is up.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
