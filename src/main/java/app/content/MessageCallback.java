package app.content;

import android.os.Message;

/**
 * MessageCallback is an interface that defines a callback for a message.
 */
public interface MessageCallback {

    /**
     * Handle a message.
     * @param message The message to handle
     */
    public void onMessage(Message message);

    /**
     * DispatchQueue's default until a real callback is set; any message reaching it is dropped.
     */
    public static class NoOpCallback implements MessageCallback {
        @Override
        public void onMessage(Message message) {
            // NOOP
        }
    }
}
