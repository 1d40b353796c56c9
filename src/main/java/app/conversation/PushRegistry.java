package app.conversation;

import org.json.JSONException;
import org.json.JSONObject;

import app.consumer.PreferenceStore;
import app.messaging3.MessageEvent;
import push.PusherManager;

/**
 * Per-brand stored state the SDK clears with the brand: the latest quick replies an agent message
 * carried (kept in preferences so they survive a restart) and the brand's push registration.
 */
public class PushRegistry {
    private static final String KEY_QUICK_REPLIES = "KEY_QUICK_REPLIES";

    private final String brandId;
    private final JSONObject quickReplies;
    private final int sequence;

    private PushRegistry(String brandId, JSONObject quickReplies, int sequence) {
        this.brandId = brandId;
        this.quickReplies = quickReplies;
        this.sequence = sequence;
    }

    /** Null when the event carries no quick replies. */
    public static PushRegistry fromEvent(String brandId, MessageEvent event) {
        if (event == null || event.event == null || event.event.quickReplies == null) {
            return null;
        }
        return new PushRegistry(brandId, event.event.quickReplies, event.sequence);
    }

    /** The quick replies saved for the brand, or null. */
    public static PushRegistry load(String brandId) {
        String stored = PreferenceStore.getInstance().getString(KEY_QUICK_REPLIES, brandId, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            return new PushRegistry(brandId, json.getJSONObject("quickReplies"), json.optInt("sequence", -1));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Replaces the brand's saved quick replies (null removes them) and forgets its push registration. */
    public static void clearRegistration(String brandId, PushRegistry replacement) {
        if (replacement == null) {
            PreferenceStore.getInstance().remove(KEY_QUICK_REPLIES, brandId);
        } else {
            replacement.saveToPreferences();
        }
        unregister(brandId);
    }

    /** Removes the brand's saved quick replies once the consumer has answered one. */
    public static void clearQuickReplies(String brandId) {
        PreferenceStore.getInstance().remove(KEY_QUICK_REPLIES, brandId);
    }

    /** Forgets the brand's push registration, so the next registration is sent again. */
    public static void unregister(String brandId) {
        PusherManager.instance.onUnregistered(brandId);
    }

    public boolean isNewerThan(PushRegistry other) {
        return sequence > other.sequence;
    }

    /** Shown while it holds at least one reply. */
    public boolean isVisible() {
        return quickReplies.length() > 0;
    }

    public String toJsonString() {
        return quickReplies.toString();
    }

    public void saveToPreferences() {
        try {
            String value = new JSONObject().put("sequence", sequence).put("quickReplies", quickReplies).toString();
            PreferenceStore.getInstance().putString(KEY_QUICK_REPLIES, brandId, value);
        } catch (JSONException ignored) {
            // put with a non-null name does not throw
        }
    }

    @Override
    public String toString() {
        return "QuickReplies{sequence=" + sequence + ", " + quickReplies + "}";
    }
}
