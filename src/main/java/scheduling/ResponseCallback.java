package scheduling;

/**
 * Answer to one socket request: onSuccess with the parsed response, onError when the server
 * answers with an error code or the socket goes away first.
 */
public interface ResponseCallback<T> {
    void onSuccess(T response);

    void onError();
}
