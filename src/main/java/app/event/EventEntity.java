/*
 * Wraps one analytics event as a record. create has an EventReader build the payload string for a
 * session, passes it through g_2.K, and stores it with the reader's type, event id and time, the
 * session id and the payload's UTF-8 byte count. Equality and hashing cover every field, id
 * included.
 */
package app.event;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import com.urbanairship.json.JsonException;

import java.nio.charset.StandardCharsets;

import analytics.EventReader;
import kg.g_2;

public class EventEntity {

    /**
     * Neither the constructor nor create sets id, so it stays 0 until assigned.
     */
    public int id;

    public String type;

    public String eventId;

    public String time;

    public g_2 data;

    public String sessionId;

    /**
     * Counts UTF-8 bytes, not characters: 8 ASCII characters plus one 'é' give 10.
     */
    public int eventSize;


    /**
     * Package-private, so code outside app.event obtains entities only through create.
     */
    EventEntity(String type, String eventId, String time, g_2 data, String sessionId, int eventSize) {
        this.type = type;
        this.eventId = eventId;
        this.time = time;
        this.data = data;
        this.sessionId = sessionId;
        this.eventSize = eventSize;
    }

    public static EventEntity create(@NonNull EventReader reader, @NonNull String sessionId) throws JsonException {
        // One payload string feeds both the data and the size, so they always describe the same
        // text. The declared JsonException is not caught and reaches the caller.
        String data = reader.createPayload(sessionId);
        g_2 j = g_2.K(data);
        return new EventEntity(reader.getType(), reader.getEventId(), reader.getTime(), j, sessionId, data.getBytes(StandardCharsets.UTF_8).length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventEntity that = (EventEntity) o;
        return id == that.id && eventSize == that.eventSize && ObjectsCompat.equals(type, that.type) && ObjectsCompat.equals(eventId, that.eventId) && ObjectsCompat.equals(time, that.time) && ObjectsCompat.equals(data, that.data) && ObjectsCompat.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(id, type, eventId, time, data, sessionId, eventSize);
    }

    @Override
    public String toString() {
        return "EventEntity{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", eventId='" + eventId + '\'' +
                ", time=" + time +
                ", data='" + data.toString() + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", eventSize=" + eventSize +
                '}';
    }

    /**
     * Holds an id, type and payload without the time, session or size. The constructor's data
     * argument is stored as payload.
     */
    public static class EventKey {
        public int id;
        public String type;
        public g_2 payload;


        public EventKey(int id, String type, g_2 data) {
            this.id = id;
            this.type = type;
            this.payload = data;
        }

    }
}
