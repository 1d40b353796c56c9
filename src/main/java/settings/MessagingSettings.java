/*
 * A plain holder filled through setters, with autoMessages read back through getFeatures and the
 * stored retry values returned unchanged.
 */
package settings;

/**
 * The tag-config answer: either the auto-messages feature or a retry request.
 */
public class MessagingSettings {
    private boolean autoMessages;
    private int timeout;
    private int maxRetries;

    public void setAutoMessages(boolean autoMessages) {
        this.autoMessages = autoMessages;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean getFeatures() {
        return autoMessages;
    }

    /**
     * The stored int is widened to long, with no unit conversion.
     */
    public long getRetryTimeout() {
        return timeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
