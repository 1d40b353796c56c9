/*
 * Base dialog fragment for the PIN login screen that turns presenter outcomes into a result for
 * the host activity. Arguments restored at start supply the web view URL, the initial layout state
 * and a request code; onStartRequest then asks the presenter for a PIN check when the code is 3 or
 * 4. The presenter callbacks showError, onLoginSuccess, onFallback and onRedirect all end in
 * dispatchResult or dispatchStringResult. These send requestCode, layoutState and a flag or string
 * list to the LoginCallback taken from the host context, and three of the four callbacks then
 * close the dialog.
 */
package com.dalribex.login;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import app.login.LoginCallback;
import logging.Logger;
import mvp.BaseMvpFragment;
import util.ActivityHelper;
import util.CookieUtils;

public abstract class BaseLoginFragment extends BaseMvpFragment<PinLoginView, PinLoginPresenter> implements PinLoginView {

    /**
     * Sizes the flag list for the three possible flags that collectFlags can add.
     */
    private static final Integer LIST_CAPACITY = 3;

    /**
     * Set in attachListener from the host context and stays null if the cast fails; every dispatch
     * checks it, so results are then dropped silently.
     */
    protected LoginCallback listener;

    protected String currentWebviewUrl;

    /**
     * Sent with every result; it starts at 1, becomes 0 when a result has no flags and 3 for a
     * string result, and is never reset, so a later result reports the last value set.
     */
    protected int layoutState = 1;

    protected int initialLayoutState;

    /**
     * Read from the arguments; it chooses whether onStartRequest runs the PIN check and which
     * result onFallback sends, and is echoed back in every result.
     */
    protected int requestCode;

    @Override
    public void showError(String htmlMessage) {
        // The message is stored as a cookie for the current web view URL, then the dialog closes
        // with flags [false, true, true]; remergeRequired is true, so the SSO page is not opened.
        CookieUtils.setCookie(currentWebviewUrl, htmlMessage);
        closeWithResult(false, true, true);
    }

    @Override
    public void onStartRequest() {
        super.onStartRequest();
        if (!shouldSkipRequest()) {
            // Only request codes 3 and 4 trigger the PIN check
            if (requestCode == 3 || requestCode == 4) {
                getPresenter().validatePin();
            }
            else {
                Logger.reportNonFatal(new Throwable("Request code not supported: " + requestCode));
            }
        }
    }

    @Override
    public void restoreArguments(Bundle savedInstanceState) {
        super.restoreArguments(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            currentWebviewUrl = arguments.getString("KEY_CURRENT_WEBVIEW_URL");
            initialLayoutState = arguments.getInt("KEY_INITIAL_LAYOUT_STATE");
            requestCode = arguments.getInt("KEY_REQUEST_CODE");
        }
        // Bundle.getInt returns 0 for a missing key, and the field stays 0 with no arguments, so
        // in both cases the silent PIN check runs without showing a dialog.
        if (initialLayoutState == 0) {
            setShowsDialog(false);
        }
    }

    @Override
    public void attachListener(@NotNull Context context) {
        super.attachListener(context);
        try {
            // If the host does not implement LoginCallback the cast fails and is only logged,
            // leaving listener unchanged.
            listener = (LoginCallback) context;
        }
        catch (ClassCastException e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onLoginSuccess() {
        // Sends the single flag [true] and leaves the dialog open; because the value is true, the
        // SSO page is not opened.
        dispatchSingleResult(true, false);
    }

    /**
     * Adds the flags in argument order and skips nulls, so (null, null, true) gives [true] and
     * three nulls give an empty list.
     */
    private List<Boolean> collectFlags(Boolean success, Boolean invalidSessionDetected, Boolean remergeRequired) {
        List<Boolean> flags = new ArrayList<>(LIST_CAPACITY);
        if (success != null) {
            flags.add(success);
        }
        if (invalidSessionDetected != null) {
            flags.add(invalidSessionDetected);
        }
        if (remergeRequired != null) {
            flags.add(remergeRequired);
        }
        return flags;
    }

    protected void closeWithResult(Boolean success, Boolean invalidSessionDetected, Boolean remergeRequired) {
        dispatchResult(success, invalidSessionDetected, remergeRequired, true);
    }

    /**
     * The SSO page opens before the listener is called, and dismissal comes last, only when
     * dismissDialog is true.
     */
    protected void dispatchResult(Boolean success, Boolean invalidSessionDetected, Boolean remergeRequired, boolean dismissDialog) {
        // An explicit false remerge flag opens the SSO page
        if (remergeRequired != null && !remergeRequired) {
            openPage("ssoPage");
        }
        List<Boolean> flags = collectFlags(success, invalidSessionDetected, remergeRequired);
        // Happens only when all three flags are null; layoutState then stays 0 for later results.
        if (flags.isEmpty()) {
            layoutState = 0;
        }
        if (listener != null) {
            listener.onLoginResult(requestCode, layoutState, flags);
        }
        if (dismissDialog) {
            dismissDialog();
        }
    }

    /**
     * Passes the value as remergeRequired alone, so a false value also opens the SSO page; for
     * example, false gives flags [false] plus the SSO page.
     */
    protected void dispatchSingleResult(Boolean result, boolean dismissDialog) {
        dispatchResult(null, null, result, dismissDialog);
    }

    protected void dispatchStringResult(String result) {
        // State 3 tells the listener that the list holds a URL string rather than flags.
        layoutState = 3;
        List<String> stringResult = new ArrayList<>(1);
        stringResult.add(result);
        if (listener != null) {
            listener.onLoginResult(requestCode, layoutState, stringResult);
        }
        dismissDialog();
    }

    @Override
    public void onRedirect(String url, List<String> cookieList) {
        // Every redirect cookie is stored under the redirect URL before that URL is handed to the
        // listener.
        for (String cookie : cookieList) {
            CookieUtils.setCookie(url, cookie);
        }
        dispatchStringResult(url);
    }

    protected void openPage(String page) {
        getNavigator().navigateTo(page);
    }

    @Override
    public void dismissDialog() {
        // The keyboard is hidden even when the activity is finishing; in that case nothing else
        // runs, and neither the window nor the dialog is touched.
        ActivityHelper.hideKeyboard(requireActivity());
        if (requireActivity().isFinishing()) {
            return;
        }
        Window window = requireActivity().getWindow();
        if (window != null) {
            // Resets the soft input mode to 0, the unspecified state and adjustment.
            window.setSoftInputMode(0);
        }
        super.dismissDialog();
    }

    @Override
    public void onFallback() {
        // With request code 4 the result is [true, false, false] and the SSO page opens because
        // remergeRequired is false; any other code sends [false], which also opens the SSO page,
        // and both paths dismiss the dialog.
        if (requestCode == 4) {
            dispatchResult(true, false, false, true);
        }
        else {
            dispatchSingleResult(false, true);
        }
    }
}
