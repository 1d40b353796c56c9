/*
 * Immutable bundle of everything needed to describe one outgoing request, set once through the
 * constructor.
 */
package records;

import auth.Auth;

public class RequestConfig {
    public final String host;
    public final String path;
    public final String method;
    public final String body;
    public final Auth auth;
    public final String contentType;
    public final String accept;
    public final String userAgent;
    /**
     * The constructor stores its arguments as given, with no validation, so nulls and any integer
     * pass through unchanged.
     */
    public final int timeout;
    public RequestConfig(String host, String path, String method, String body, Auth auth, String contentType, String accept, String userAgent, int timeout) {
        this.host = host;
        this.path = path;
        this.method = method;
        this.body = body;
        this.auth = auth;
        this.contentType = contentType;
        this.accept = accept;
        this.userAgent = userAgent;
        this.timeout = timeout;
    }
}
