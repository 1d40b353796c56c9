package threading;

/**
 * Told each time a dispatch queue has run out of messages.
 */
public interface IdleCallback {

    void queueIdle();
}
