/*
 * HTTP verbs that HttpRequest passes to OkHttp by name as the request method.
 */
package app.http;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
