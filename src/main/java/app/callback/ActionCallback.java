package app.callback;

/**
 * Reports the result of an executed action.
 */
public interface ActionCallback {
    /**
     * Action completed successfully.
     */
    void onSuccess();

    /**
     * Report when action failed.
     *
     * @param e the {@link Exception} with the cause of failure
     */
    void onFailure(Exception e);
}
