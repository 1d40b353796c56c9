package app.callback;

/**
 * Callback to report back errors that occur in an action.
 */
public interface ErrorCallback {

    /**
     * Report when an error occurred.
     *
     * @param e - the error exception.
     */
    void onError(Exception e);

    /**
     * Report when the action is completed.
     */
    void onComplete();
}
