package app.offline.api;

import java.util.Set;

import storage.PreferenceStore;

/** The messages written while offline: their event ids per brand, pending until the server has them. */
public interface OfflineMessaging extends PreferenceStore {
    Set<String> getPendingEventIds(String brandId);

    void savePendingEventIds(String brandId, Set<String> eventIds);

    boolean isOfflineMessage(String brandId, String eventId);
}
