/*
 * Callback pair for dialog updates: it receives the IDs on success and a text cause on failure.
 */
package app.request;

public interface DialogUpdateListener {
    void onSuccess(String dialogId, String accountId, String conversationId);

    void onFailure(String cause);
}
