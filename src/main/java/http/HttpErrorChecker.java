package http;

import com.evdedex.infra.network.http.HttpException;

/**
 * Tells failures that a new login can cure from the others.
 */
public final class HttpErrorChecker {

    private HttpErrorChecker() {
    }

    /** True for a 401 reply. */
    public static boolean isAuthError(Throwable e) {
        return e instanceof HttpException && ((HttpException) e).getStatusCode() == 401;
    }
}
