/*
 * Reports either a parsed RelativeUrl or an error message string.
 */
package remote;

public interface UrlCallback {
    void onSuccess(RelativeUrl relativeUrl);

    void onError(String error);
}
