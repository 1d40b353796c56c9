/*
 * Tells whether a failure is an HttpException with status 401 Unauthorized; any other throwable,
 * including null, gives false.
 */
package http;

import java.net.HttpURLConnection;

import com.evdedex.infra.network.http.HttpException;

public final class HttpErrorChecker {
    private HttpErrorChecker() {
    }

    public static boolean isAuthError(Throwable e) {
        return e instanceof HttpException && ((HttpException) e).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
    }
}
