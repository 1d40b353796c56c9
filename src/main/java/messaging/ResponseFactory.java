/*
 * Turns a raw JSON response into a block reason for a given key, with canHandle telling whether
 * the key is supported.
 */
package messaging;

import callback.AuthCallback;

public interface ResponseFactory {
    ChatBlockReason createResponse(String jsonResponse,
                               String key,
                               AuthCallback callback);

    boolean canHandle(String key);
}
