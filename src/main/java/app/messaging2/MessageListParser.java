package app.messaging2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.messaging3.MessageEvent;
import com.evdedex.api.exception.BadMessageException;
import logging.Logger;

/**
 * Turns the history service's messageEventRecords into message events. A missing array gives an
 * empty list; a bad record is logged and skipped, as in MessagingEventNotification.
 */
public class MessageListParser {
    private final JSONArray records;

    public MessageListParser(JSONArray records) {
        this.records = records;
    }

    public ArrayList<MessageEvent> parse() throws JSONException {
        ArrayList<MessageEvent> events = new ArrayList<>();
        if (records == null) {
            return events;
        }
        for (int i = 0; i < records.length(); i++) {
            try {
                events.add(new MessageEvent(records.getJSONObject(i)));
            } catch (BadMessageException e) {
                Logger.INSTANCE.error("MessageListParser", "Bad message : ", e);
            }
        }
        return events;
    }
}
