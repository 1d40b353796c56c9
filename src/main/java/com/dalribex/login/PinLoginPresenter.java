/*
 * Presenter that talks to the PIN login and authentication endpoints through Retrofit and reports
 * each outcome to the attached PinLoginView. loginWithPin posts the PIN and redirect data; after a
 * redirect without a PIN_DELETED code it resubmits with GET, and a GET redirect hands the Location
 * URL and cookies to onRedirect. authenticate checks a PIN, and validatePin runs a check without a
 * PIN that always ends in onFallback. Every payload carries userName as the session token plus the
 * device id, so userName should be set before any call. View callbacks are skipped once the view
 * has detached.
 */
package com.dalribex.login;

import com.dalribex.login.model.AuthenticationDetails;
import com.dalribex.login.model.PinHashData;
import com.dalribex.network.UnexpectedResponseException;
import com.dalribex.network.UnexpectedStatusException;

import api.AuthenticationApi;
import api.PinLoginApi;

import state.AppState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import logging.Logger;

import mvp.BasePresenter;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import app.web.SessionStore;

public final class PinLoginPresenter extends BasePresenter<PinLoginView> {

    // Captures the error code value embedded in a response body
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("errorCode(?:.*?)value(?:.*?)(\\w+)", Pattern.DOTALL);

    private final AuthenticationApi authApi;

    private final PinLoginApi pinLoginApi;

    SessionStore session;

    /**
     * Read when each payload is built and sent as its session token; it is set through
     * PinLoginPresenter_MembersInjector.
     */
    String userName;

    /**
     * Both API interfaces come from the same Retrofit instance, so they share its base URL and
     * HTTP client.
     */
    PinLoginPresenter(Retrofit serviceFactory) {
        authApi = serviceFactory.create(AuthenticationApi.class);
        pinLoginApi = serviceFactory.create(PinLoginApi.class);
    }

    /**
     * method is "POST" on the first attempt and "GET" on the retry; each call builds a fresh
     * payload from the same pin and url.
     */
    private void submitPinLogin(String pin, final String url, final String method) {
        PinHashData pinHashData = new PinHashData.Builder()
            .pin(pin)
            .sessionToken(userName)
            .applicationId("com.betfair.exchange")
            .product("ExchangeAndroidWrapper")
            .redirectMethod(method)
            .redirectUrl(url)
            .deviceIdentifier(AppState.getDeviceId())
            .build();

        pinLoginApi.submit(pinHashData.toFieldMap()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                try {
                    if (!response.isSuccessful()) {
                        // A 302 is treated as a step in the redirect flow rather than a failure;
                        // any other non-2xx code is thrown as an unexpected response.
                        if (response.code() == 302) {
                            switch (method) {
                                case "GET":
                                    followRedirect(response);
                                    break;
                                case "POST":
                                    // Reading the error code consumes and closes the body, so the
                                    // body is not read again on this path.
                                    String errorCode = parseErrorCode(response);
                                    if (errorCode != null && errorCode.equals("PIN_DELETED")) {
                                        handleErrorCode(response, errorCode);
                                    }
                                    else {
                                        // Retries the same pin and URL with GET; the next 302 then
                                        // goes to followRedirect instead of parsing again.
                                        submitPinLogin(pin, url, "GET");
                                    }
                                    break;
                                default:
                                    Logger.reportNonFatal(new Throwable("Redirect method not supported: " + method));
                            }
                        }
                        else {
                            throw new UnexpectedResponseException(response);
                        }
                    }
                    else {
                        // A 2xx response is judged by its parsed code; for example, a body
                        // containing errorCode with value INCORRECT_PIN ends in
                        // onLoginError("INCORRECT_PIN").
                        handleErrorCode(response, parseErrorCode(response));
                    }
                }
                catch (IOException e) {
                    Logger.reportNonFatal(e);
                    // Any IOException while handling the response becomes a generic error on the
                    // view.
                    notifyLoginResult(false, null, null);
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable throwable) {
                Logger.logError(throwable);
                notifyLoginResult(false, null, null);
            }

            // Looks in three places in order: a match in the body, an errorCode query parameter on
            // the request URL, then, for a 302, a Location header mentioning PIN_DELETED; if none
            // matches it returns "OK".
            private String parseErrorCode(@NotNull Response<ResponseBody> response) throws IOException {
                if (response.body() != null) {
                    // string() reads the whole body, which can be read only once, so it is closed
                    // right after.
                    Matcher matcher = ERROR_CODE_PATTERN.matcher(response.body().string());
                    response.body().close();
                    if (matcher.find()) {
                        // For a body like "errorCode":{"value":"INVALID_PIN"} the lazy gaps skip
                        // the quotes and colons, and group 1 is INVALID_PIN.
                        return matcher.group(1);
                    }
                }
                final String betfairSsoLoginErrorKey = "errorCode";
                // raw().request() is the request that produced this response, so a URL ending in
                // ?errorCode=INVALID_PIN gives "INVALID_PIN".
                String errorCodeParam = response.raw().request().url().queryParameter(betfairSsoLoginErrorKey);
                if (errorCodeParam != null) {
                    return errorCodeParam;
                }
                final String OK = "OK";
                if (response.code() == 302) {
                    for (String header : response.raw().headers().values("Location")) {
                        if (header.contains("PIN_DELETED")) {
                            return "PIN_DELETED";
                        }
                    }
                }
                // No code found anywhere counts as success.
                return OK;
            }

            // Returns the whole header value of the first Set-Cookie that starts with "ssoid", or
            // null when there is none.
            private String findSsoCookie(@NotNull Response<ResponseBody> response) {
                String ssoCookiePrefix = "ssoid";
                String sessionCookie = null;
                for (String cookie : response.headers().values("Set-Cookie")) {
                    if (cookie.startsWith(ssoCookiePrefix)) {
                        sessionCookie = cookie;
                        break;
                    }
                }
                return sessionCookie;
            }

            private void handleErrorCode(@NotNull Response<ResponseBody> response, String errorCode) throws UnexpectedStatusException {
                final String OK = "OK";
                // "OK" needs a session cookie and reports it; each listed code is reported as a
                // login error; any other code throws UnexpectedStatusException.
                switch (errorCode) {
                    case OK:
                        String sessionCookie = findSsoCookie(response);
                        if (sessionCookie == null) {
                            throw new UnexpectedStatusException("SESSION_COOKIE_HEADER_NOT_FOUND");
                        }
                        // The cookie travels as errorMessage and reaches the view through
                        // showError.
                        notifyLoginResult(true, errorCode, sessionCookie);
                        break;

                    case "GENERIC_ERROR":
                    case "INVALID_SESSION":
                    case "INVALID_USERNAME":
                    case "INTERNAL_ERROR":
                    case "NO_INTERNET_CONNECTION":
                    case "PIN_DELETED":
                    case "INVALID_PIN":
                    case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                    case "UNAUTHORIZED_ACCOUNT":
                    case "ACCOUNT_LOCKED":
                    case "INPUT_VALIDATION_ERROR":
                    case "UNRECOGNIZED_DEVICE":
                    case "INCORRECT_PIN":
                    case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                    case "EXPIRED_PIN_FOUND":
                    case "SESSION_MISMATCH":
                        // These codes are success at the transport level, so they reach
                        // onLoginError rather than onGenericError.
                        notifyLoginResult(true, errorCode, null);
                        break;

                    default:
                        throw new UnexpectedStatusException(errorCode);
                }
            }

            private void followRedirect(@NotNull Response<ResponseBody> response) {
                // The Location header must exist and parse as an HTTP URL; HttpUrl.parse returns
                // null for an invalid value, which the later requireNonNull turns into a
                // NullPointerException.
                HttpUrl url = HttpUrl.parse(Objects.requireNonNull(response.headers().get("Location")));
                // Sized to the total header count as an upper bound on the number of Set-Cookie
                // values.
                List<String> cookieList = new ArrayList<>(response.headers().size());
                cookieList.addAll(response.headers().values("Set-Cookie"));
                if (!isViewDetached()) {
                    getView().onRedirect(Objects.requireNonNull(url).toString(), cookieList);
                }
            }
        });
    }

    /**
     * Not successful calls onGenericError, any code other than "OK" calls onLoginError, and "OK"
     * passes errorMessage to showError. errorCode must be non-null when successful is true.
     */
    private void notifyLoginResult(boolean successful, String errorCode, String errorMessage) {
        if (isViewDetached()) {
            return;
        }
        if (!successful) {
            getView().onGenericError();
        }
        else if (!errorCode.equals("OK")) {
            getView().onLoginError(errorCode);
        }
        else {
            getView().showError(errorMessage);
        }
    }

    /**
     * Same branching as notifyLoginResult, except that "OK" reaches onLoginSuccess; errorCode must
     * be non-null when successful is true.
     */
    private void notifyAuthResult(boolean successful, String errorCode) {
        if (isViewDetached()) {
            return;
        }
        if (!successful) {
            getView().onGenericError();
        }
        else if (!errorCode.equals("OK")) {
            getView().onLoginError(errorCode);
        }
        else {
            getView().onLoginSuccess();
        }
    }

    /**
     * Called after every PIN check, whatever its outcome, unless the view has detached.
     */
    private void notifyPinCheckDone() {
        if (isViewDetached()) {
            return;
        }
        getView().onFallback();
    }

    /**
     * fingerPrint is sent as the redirect URL of the first POST.
     */
    public void loginWithPin(String pin, String fingerPrint) {
        submitPinLogin(pin, fingerPrint, "POST");
    }

    /**
     * Sends no redirect fields and makes one call with no retry.
     */
    public void authenticate(String pin) {
        PinHashData pinHashData = new PinHashData.Builder()
            .pin(pin)
            .sessionToken(userName)
            .applicationId("com.betfair.exchange")
            .deviceIdentifier(AppState.getDeviceId())
            .build();

        authApi.authenticate(pinHashData).enqueue(new Callback<AuthenticationDetails>() {
            @Override
            public void onResponse(@NotNull Call<AuthenticationDetails> call, @NotNull Response<AuthenticationDetails> response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new UnexpectedResponseException(response);
                    }
                    String status = response.body().getAuthenticationStatus();
                    // GENERIC_ERROR and NO_INTERNET_CONNECTION, which the PIN login path accepts,
                    // are missing here and fall to the default branch.
                    switch (status) {
                        case "INVALID_PIN":
                        case "PIN_DELETED":
                        case "INVALID_USERNAME":
                        case "INCORRECT_PIN":
                        case "EXPIRED_PIN_FOUND":
                        case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                        case "UNAUTHORIZED_ACCOUNT":
                        case "ACCOUNT_LOCKED":
                        case "INPUT_VALIDATION_ERROR":
                        case "UNRECOGNIZED_DEVICE":
                        case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                        case "INTERNAL_ERROR":
                        case "INVALID_SESSION":
                        case "SESSION_MISMATCH":
                        case "OK":
                            notifyAuthResult(true, status);
                            break;
                        default:
                            throw new UnexpectedStatusException(status);
                    }
                }
                catch (IOException e) {
                    Logger.reportNonFatal(e);
                    notifyAuthResult(false, null);
                }
            }

            @Override
            public void onFailure(@NotNull Call<AuthenticationDetails> call, @NotNull Throwable throwable) {
                Logger.logError(throwable);
                notifyAuthResult(false, null);
            }
        });
    }

    /**
     * The payload has no PIN, only the session token, application id and device id.
     */
    void validatePin() {
        PinHashData pinHashData = new PinHashData.Builder()
            .sessionToken(userName)
            .applicationId("com.betfair.exchange")
            .deviceIdentifier(AppState.getDeviceId())
            .build();

        authApi.checkPin(pinHashData).enqueue(new Callback<AuthenticationDetails>() {
            @Override
            public void onResponse(@NotNull Call<AuthenticationDetails> call, @NotNull Response<AuthenticationDetails> response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new UnexpectedResponseException(response);
                    }
                    String status = response.body().getAuthenticationStatus();
                    // "OK" needs no action here because onFallback runs in the finally block.
                    if (status.equals("OK")) {
                        // no-op
                    }
                    else {
                        throw new UnexpectedStatusException(status);
                    }
                }
                catch (IOException e) {
                    Logger.reportNonFatal(e);
                }
                finally {
                    // finally makes onFallback run after a non-OK status or a thrown exception as
                    // well as after "OK".
                    notifyPinCheckDone();
                }
            }

            @Override
            public void onFailure(@NotNull Call<AuthenticationDetails> call, @NotNull Throwable throwable) {
                Logger.logError(throwable);
                notifyPinCheckDone();
            }
        });
    }
}
