/*
 * Holds the status code, body text and headers read from an OkHttp response. fromResponse reads
 * the whole body into a string, which consumes it, and the body is null only when OkHttp supplies
 * none.
 */
package app.http;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Response;

public class HttpResponse {
    private int statusCode;
    private String body;
    private Headers headers;

    HttpResponse(int statusCode, String body, Headers headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    static HttpResponse fromResponse(Response response) throws IOException {
        return new HttpResponse(response.code(), response.body() == null ? null : response.body().string(), response.headers());
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
