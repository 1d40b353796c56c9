/*
 * Contract for a request body: whether it is JSON, its content type, and its payload.
 */
package body;

public interface Body {
    boolean isJson();
    String getContentType();
    Object get();
}
