package app.offline;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.base.BaseRepository;
import app.consumer.PreferenceStore;
import app.conversation.CacheEntry;
import app.conversation.ChatMessage;
import app.conversation.MessageManager;
import app.messaging.MessageRepository;
import app.messaging.UploadIdsProvider;
import app.offline.api.OfflineMessaging;

/**
 * The messages written while offline: rows of the messages table stored OFFLINE under the offline
 * placeholder dialog until a dialog takes them. The event ids handed to the server are kept per
 * brand in preferences until the server has them. Plain values (such as the "welcome already
 * added" mark of a dialog) are kept per key.
 */
public class OfflineSyncManager extends BaseRepository implements OfflineMessaging {
    private static final String KEY_PENDING = "KEY_OFFLINE_PENDING_EVENT_IDS";
    private static final String KEY_VALUE = "KEY_OFFLINE_VALUE";

    public interface Listener {
        void onRangeChanged(long from, long to);

        void onDialogCleared(String dialogId);
    }

    private final PreferenceStore preferences;
    private final MessageRepository files;
    private final UploadIdsProvider uploads;
    private final Listener listener;
    private final Set<String> valueKeys = Collections.synchronizedSet(new HashSet<>());

    public OfflineSyncManager(PreferenceStore preferences, MessageRepository files, UploadIdsProvider uploads, Listener listener) {
        super("messages");
        this.preferences = preferences;
        this.files = files;
        this.uploads = uploads;
        this.listener = listener;
    }

    @Override
    public Set<String> getPendingEventIds(String brandId) {
        return new HashSet<>(preferences.getStringSet(KEY_PENDING, brandId, Collections.emptySet()));
    }

    @Override
    public void savePendingEventIds(String brandId, Set<String> eventIds) {
        preferences.putStringSet(KEY_PENDING, brandId, new HashSet<>(eventIds));
    }

    @Override
    public boolean isOfflineMessage(String brandId, String eventId) {
        return getPendingEventIds(brandId).contains(eventId);
    }

    @Override
    public void putString(String key, String value) {
        valueKeys.add(key);
        preferences.putString(KEY_VALUE, key, value);
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        savePendingEventIds(key, values);
    }

    @Override
    public Set<String> getStringSet(String key) {
        return getPendingEventIds(key);
    }

    @Override
    public boolean isSameValue(String key, String value) {
        return value.equals(preferences.getString(KEY_VALUE, key, null));
    }

    @Override
    public boolean isDismissed(String key) {
        return preferences.getString(KEY_VALUE, key, null) != null;
    }

    /** Whether messages written offline wait to be handed to the server. */
    @Override
    public boolean hasKey(String key) {
        return !getEntriesForKeys(key, getPendingEventIds(key)).isEmpty();
    }

    /**
     * The messages written offline (stored OFFLINE), oldest first, less the given event ids (those
     * already handed to the server), those whose file is still uploading and the offline welcome.
     */
    @Override
    public List<CacheEntry> getEntriesForKeys(String key, Set<String> keys) {
        List<CacheEntry> entries = new ArrayList<>();
        Set<String> uploading = new HashSet<>(Arrays.asList(uploads.getInProgressIds().split(",")));
        Cursor cursor = getDatabase().query(null, "status = ?", new String[]{String.valueOf(ChatMessage.MessageStatus.OFFLINE.ordinal())},
                null, null, "timeStamp ASC");
        if (cursor == null) {
            return entries;
        }
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = MessageManager.cursorToMessage(cursor);
                if (keys.contains(message.getEventId()) || uploading.contains(String.valueOf(message.getRowId()))
                        || message.getType() == ChatMessage.MessageType.BRAND) {
                    continue;
                }
                boolean hasFile = ChatMessage.MessageType.hasFile(message.getType());
                entries.add(new CacheEntry(message, null, hasFile ? files.getMessagesSince(message.getRowId()) : null));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /** Drops the dialog's mark and tells the listener its messages were cleared. */
    @Override
    public void remove(String key) {
        removeEntry(key);
        listener.onDialogCleared(key);
    }

    /** The messages stored under the offline placeholder dialog move to the dialog; its mark is dropped. */
    @Override
    public void removeEntry(String key) {
        ContentValues values = new ContentValues();
        values.put("dialogId", key);
        getDatabase().update(values, "dialogId = ?", new String[]{"OFFLINE_DIALOG"});
        valueKeys.remove(key);
        preferences.remove(KEY_VALUE, key);
    }

    /** Forgets the brand's pending event ids. */
    @Override
    public void delete(String key) {
        preferences.remove(KEY_PENDING, key);
    }

    @Override
    public void clearAll() {
        for (String key : new ArrayList<>(valueKeys)) {
            valueKeys.remove(key);
            preferences.remove(KEY_VALUE, key);
        }
    }

    /** Deletes the stored message of the event id and tells the listener the range it held. */
    @Override
    public void invalidate(String key) {
        Cursor cursor = getDatabase().query(new String[]{"timeStamp"}, "eventId = ?", new String[]{key}, null, null, null);
        long timeStamp = -1L;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    timeStamp = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (getDatabase().delete("eventId = ?", new String[]{key}) > 0) {
            listener.onRangeChanged(timeStamp, timeStamp);
        }
    }
}
