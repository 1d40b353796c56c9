/*
 * Runs one sign-in in three steps. The constructor packs the given credentials into a JSON body
 * once. start() resolves the brand's IDP host from the running MessagingController and posts that
 * body. The listener then turns the answer into a Consumer or an ErrorInfo for the callback. The
 * cancelled flag is volatile so that a cancel() from any thread is seen by the response listener;
 * once it is set, both result paths return without calling back, and nothing resets it.
 */
package app.request2;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ConsumerCallback;
import app.failure.ErrorInfo;
import app.http2.HttpHandler;
import app.tracing.TraceType;
import auth.AuthParams;
import body.JsonObjectBody;
import com.evdedex.infra.network.http.HttpException;
import core.Callback2;
import errors.auth.AuthError;
import http.PostRequest;
import messaging.MessagingController;
import messaging.ServiceHolder;
import model.Consumer;

/**
 * One sign-in with the brand's IDP: POST https://{idp}/api/account/{brandId}/authenticate with the
 * credentials given (authCode, jwt from the host app, userId, email, password, scopes,
 * redirectUri, rememberMe); the answer {token, consumerId} becomes the Consumer. After cancel the
 * outcome is dropped.
 */
public class AuthFlow {
    private final String brandId;
    private final AuthParams authParams;
    private final JSONObject credentials = new JSONObject();
    private final ConsumerCallback callback;
    private volatile boolean cancelled;

    public AuthFlow(Context context, String brandId, String email, AuthParams authParams, String password,
                    List<String> scopes, String redirectUri, String authCode, Boolean rememberMe, ConsumerCallback callback) {
        this.brandId = brandId;
        this.authParams = authParams;
        this.callback = callback;
        // org.json drops a key that is put with a null value, so any credential left null is
        // absent from the body rather than sent as null.
        try {
            credentials.put("email", email);
            credentials.put("password", password);
            // A null scopes list stays null, so the key is omitted rather than sent as an empty
            // array.
            credentials.put("scopes", scopes == null ? null : new JSONArray(scopes));
            credentials.put("redirectUri", redirectUri);
            // An explicit authCode wins. Otherwise the auth key of authParams is used, and with no
            // authParams the value is null.
            credentials.put("authCode", authCode != null ? authCode : authParams == null ? null : authParams.getAuthKey());
            credentials.put("jwt", authParams == null ? null : authParams.getAuthToken());
            credentials.put("userId", authParams == null ? null : authParams.getUserId());
            credentials.put("rememberMe", rememberMe);
        } catch (JSONException e) {
            // keys are constant
        }
    }

    public void start() {
        MessagingController controller = ServiceHolder.getInstance().getService();
        // A missing controller and a missing idp setting both give null here, and both end in the
        // same IDP_FAILURE below.
        String host = controller == null ? null : controller.accountResolver.getString(brandId, "idp");
        if (TextUtils.isEmpty(host)) {
            callback.onAuthFailed(new ErrorInfo(AuthError.IDP_FAILURE, new IllegalStateException("No IDP host for " + brandId), null));
            return;
        }
        PostRequest request = new PostRequest(String.format("https://%s/api/account/%s/authenticate", host, brandId),
                TraceType.HTTP_REQUEST);
        request.setResult(new JsonObjectBody(credentials));
        // controller is non-null here, because an empty host has already returned.
        request.setTags(controller.accountResolver.getTags(brandId));
        request.setListener(new Callback2<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                if (cancelled) return;
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws if consumerId or token is missing, and the catch reports
                    // that as IDP_FAILURE.
                    callback.onAuthSuccess(new Consumer(json.getString("consumerId"), json.getString("token"), authParams));
                } catch (JSONException e) {
                    callback.onAuthFailed(new ErrorInfo(AuthError.IDP_FAILURE, e, null));
                }
            }

            @Override
            public void onError(Exception e) {
                if (cancelled) return;
                Integer status = e instanceof HttpException ? ((HttpException) e).getStatusCode() : null;
                // An exception with no HTTP status is reported as NETWORK, a 401 as AUTH_INVALID,
                // and any other status, such as 500, as IDP_FAILURE; the status is kept in the
                // ErrorInfo.
                AuthError reason = status == null ? AuthError.NETWORK : status == 401 ? AuthError.AUTH_INVALID : AuthError.IDP_FAILURE;
                callback.onAuthFailed(new ErrorInfo(reason, e, status));
            }
        });
        HttpHandler.send(request);
    }

    /**
     * Only suppresses the callbacks; a request already handed to HttpHandler still runs.
     */
    public void cancel() {
        cancelled = true;
    }
}
