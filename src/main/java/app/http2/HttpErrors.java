package app.http2;

import com.evdedex.infra.network.http.HttpException;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Turns a failed reply into the exception handed to a request's listener.
 */
public final class HttpErrors {

    private HttpErrors() {
    }

    /** A null response gives status 0. Reading the body consumes it. */
    public static HttpException fromResponse(Response response) throws IOException {
        if (response == null) {
            return new HttpException(0, "No response");
        }
        ResponseBody body = response.body();
        String text = body == null ? "" : body.string();
        return new HttpException(response.code(), "HTTP " + response.code() + ": " + text);
    }
}
