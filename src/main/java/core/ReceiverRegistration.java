/*
 * Wraps a receiver in a LocalBroadcastManager registration that tracks whether it is registered.
 * The Builder collects actions into one filter, and build() creates the registration and registers
 * it at once, so callers get an object that is already listening. register() and unregister()
 * check the registered flag under the instance lock, so repeated calls neither register the
 * receiver twice nor unregister one that is not registered. Both calls take their context from
 * AppContext.instance.
 */
package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A local-broadcast receiver for a set of actions. build() registers it; register() and
 * unregister() may be called again, and do nothing when it already is in that state.
 */
public class ReceiverRegistration {

    /** Runs for each matching broadcast. */
    public interface Handler {
        void onReceive(Context context, Intent intent);
    }

    private final IntentFilter filter;
    private final BroadcastReceiver receiver;
    private boolean registered;

    private ReceiverRegistration(IntentFilter filter, Handler handler) {
        this.filter = filter;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.onReceive(context, intent);
            }
        };
    }

    public synchronized void register() {
        if (!registered) {
            LocalBroadcastManager.getInstance(AppContext.instance.getContext()).registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(AppContext.instance.getContext()).unregisterReceiver(receiver);
            registered = false;
        }
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public static class Builder {
        /**
         * Every build() from one builder is handed this same filter object.
         */
        private final IntentFilter filter = new IntentFilter();

        public Builder addAction(String action) {
            filter.addAction(action);
            return this;
        }

        public ReceiverRegistration build(Handler handler) {
            ReceiverRegistration registration = new ReceiverRegistration(filter, handler);
            registration.register();
            return registration;
        }
    }
}
