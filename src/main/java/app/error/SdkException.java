/*
 * Message-only exception that extends Throwable directly, so it is checked and a catch (Exception)
 * block does not catch it.
 */
package app.error;

public class SdkException extends Throwable {

    public SdkException(String message) {
        super(message);
    }
}
