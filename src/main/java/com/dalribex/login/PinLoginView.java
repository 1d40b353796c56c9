/*
 * Callbacks through which the presenter reports PIN check, login, redirect and error outcomes to
 * the screen.
 */
package com.dalribex.login;

import java.util.List;

interface PinLoginView {

    void showError(String htmlMessage);

    void onGenericError();

    void onRedirect(String url, List<String> cookieList);

    void onLoginSuccess();

    void onFallback();

    void onLoginError(String errorType);

}
