/*
 * Pairs an ErrorCallback with the key and environment passed up to Attribute, taking the callback
 * either from InitProperties or directly from the caller.
 */
package app.messaging.ui;

import app.callback.ErrorCallback;

import app.sdk.EnvironmentParams;
import app.sdk.InitProperties;

import messaging.Attribute;

public class MessagingInitConfig extends Attribute {
    private ErrorCallback config;

    public MessagingInitConfig(InitProperties source, String key, EnvironmentParams secondaryEnvironment) {
        super(key, source.getAppId(), source.getAccountId(), secondaryEnvironment);
        this.config = source.getCallback();
    }

    public ErrorCallback getConfig() {
        return config;
    }

    /**
     * Unlike the other constructor, this one passes key as the third Attribute argument, with the
     * first two null.
     */
    public MessagingInitConfig(ErrorCallback callback, String key, EnvironmentParams secondaryEnvironment) {
        super(null, null, key, secondaryEnvironment);
        this.config = callback;
    }
}
