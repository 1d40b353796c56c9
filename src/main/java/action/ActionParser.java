/*
 * Turns a JSON array of action objects into content items, choosing the item class from each
 * object's "type" string. The extras array is passed only to text items. A null array, an
 * unrecognised type, or any JSONException gives null instead of a list.
 */
package action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import message.ContentItem;
import message.DatePickerAction;
import message.LocationItem;
import message.TextItem;
import message.UriItem;

public class ActionParser {
    public static List<ContentItem> parse(JSONArray actions, JSONArray extras) {
        if (actions == null) {
            Logger.instance.warn("ActionParser", "parse: empty json");
            return null;
        }
        try {
            List<ContentItem> list = new ArrayList<>();
            JSONObject json;
            // The result keeps the order of the input array. An empty array gives an empty list,
            // not null.
            for (int i = 0; i < actions.length(); i++) {
                json = actions.getJSONObject(i);
                String type = json.getString("type");
                ContentItem item;
                switch (type) {
                    case "publishText":
                        item = new TextItem(json, extras);
                        break;
                    case "link":
                        item = new UriItem(json);
                        break;
                    case "navigate":
                        item = new LocationItem(json);
                        break;
                    // Both type names build the same DatePickerAction.
                    case "scheduleSlotList":
                    case "datePicker":
                        item = new DatePickerAction(json);
                        break;
                    default:
                        // Returning here drops the items already built, so one unknown type
                        // discards the whole list.
                        return null;
                }
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            Logger.instance.warn("ActionParser", "parse: error parsing action. Return null " + e);
            return null;
        }
    }
}
