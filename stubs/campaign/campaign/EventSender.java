/*
 * Stand-in for the Adobe Campaign (Neolane) SDK's open tracking, which no registry reachable here
 * serves: a push open is recorded in Analytics; one without a delivery id is refused.
 */
package campaign;

import com.neolane.android.v1.NeolaneException;

import java.io.IOException;

public final class EventSender {
    public interface Callback {
        void onNeolaneError(NeolaneException e, Object state);

        void onIOError(IOException e, Object state);

        void onSuccess(String dataHash, Object state);
    }

    private final Analytics analytics;

    public EventSender(Analytics analytics) {
        this.analytics = analytics;
    }

    public void trackOpen(Integer messageId, String deliveryId, Callback callback) {
        if (messageId == null || deliveryId == null) {
            callback.onNeolaneError(new NeolaneException("message and delivery ids are required"), null);
            return;
        }
        callback.onSuccess(Integer.toHexString(analytics.recordOpen(messageId, deliveryId).hashCode()), null);
    }
}
