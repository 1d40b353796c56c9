package chat.profile;

import org.json.JSONArray;

/** The metadata array sent with a message. */
public class JsonArrayHolder {
    private final JSONArray array;

    public JsonArrayHolder(JSONArray array) {
        this.array = array;
    }

    public JSONArray getArray() {
        return array;
    }
}
