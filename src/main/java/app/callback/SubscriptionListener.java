package app.callback;

import androidx.annotation.NonNull;

import app.consumer.ConsumerManager;
import model.Consumer;

/**
 * Told each time a consumer manager's sign-in state changes, with the consumers before and after.
 */
public interface SubscriptionListener {

    void onAuthStateChanged(@NonNull ConsumerManager.AuthState previousState, @NonNull ConsumerManager.AuthState newState,
                            Consumer previousConsumer, Consumer newConsumer);
}
