/*
 * Creates HttpRequest objects through an instance method rather than a direct constructor call.
 */
package app.http;

import java.util.Map;

public class RequestFactory {
    public HttpRequest createRequest(HttpMethod httpMethod, String url, Map<String, String> queryParams) {
        return new HttpRequest(httpMethod, url, queryParams);
    }
}
