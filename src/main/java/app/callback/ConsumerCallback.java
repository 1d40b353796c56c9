package app.callback;

import androidx.annotation.NonNull;

import app.failure.ErrorInfo;
import model.Consumer;

/**
 * The outcome of a consumer sign-in: failed, signed in, or signed in as another consumer than
 * the one stored.
 */
public interface ConsumerCallback {

    void onAuthFailed(@NonNull ErrorInfo error);

    void onAuthSuccess(@NonNull Consumer consumer);

    void onConsumerSwap(@NonNull Consumer oldConsumer, @NonNull Consumer newConsumer);
}
