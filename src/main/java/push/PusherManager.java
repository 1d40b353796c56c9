package push;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.consumer.PreferenceStore;
import messaging.MessagingController;

/**
 * Per-brand pusher registrations. The token registered in this run is kept in memory, so the
 * same token is not registered twice; unregister(brandId) forgets it (the app went to the
 * background), so the next registration is sent again. The platform of the last successful
 * registration is kept in preferences: it marks the brand as registered for a later logout.
 * Pusher endpoints: https://{pusher}/api/account/{brandId}/push[/unread|/read|/clear].
 */
public class PusherManager {
    public static final PusherManager instance = new PusherManager();

    private static final String KEY_PLATFORM = "KEY_PUSHER_PLATFORM";
    private static final String KEY_HOST = "KEY_PUSHER_HOST";
    private static final String KEY_CONSUMER = "KEY_PUSHER_CONSUMER";
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Runnable> pending = new ConcurrentHashMap<>();

    public static String url(MessagingController controller, String brandId, String suffix) {
        String host = controller.accountResolver.getString(brandId, "pusher");
        // Kept, so a logout (which forgets the brand's hosts first) still reaches the pusher.
        if (host != null) PreferenceStore.getInstance().putString(KEY_HOST, brandId, host);
        else host = PreferenceStore.getInstance().getString(KEY_HOST, brandId, null);
        return host == null ? null : "https://" + host + "/api/account/" + brandId + "/push" + suffix;
    }

    /** A registration made before the brand connected: it runs when the brand connects. */
    public void keepUntilConnected(String brandId, Runnable registration) {
        pending.put(brandId, registration);
    }

    public void onConnected(String brandId) {
        Runnable registration = pending.remove(brandId);
        if (registration != null) registration.run();
    }

    public boolean isRegistered(String brandId, String token) {
        return token != null && token.equals(tokens.get(brandId));
    }

    public void onRegistered(String brandId, String token, String platform, String consumerId) {
        tokens.put(brandId, token);
        PreferenceStore.getInstance().putString(KEY_PLATFORM, brandId, platform);
        PreferenceStore.getInstance().putString(KEY_CONSUMER, brandId, consumerId);
    }

    /** The consumer of the stored registration (the session that registered may be gone). */
    public String getConsumerId(String brandId) {
        return PreferenceStore.getInstance().getString(KEY_CONSUMER, brandId, null);
    }

    /**
     * The platform of the stored registration, or null when the brand has none.
     */
    public String getPlatform(String brandId) {
        return PreferenceStore.getInstance().getString(KEY_PLATFORM, brandId, null);
    }

    public void onUnregistered(String brandId) {
        tokens.remove(brandId);
        PreferenceStore.getInstance().remove(KEY_PLATFORM, brandId);
        PreferenceStore.getInstance().remove(KEY_CONSUMER, brandId);
    }

    public void unregister(String brandId) {
        tokens.remove(brandId);
    }
}
