/*
 * Body that carries a JSON object and hands it out as serialized text tagged with the JSON content
 * type.
 */
package body;

import org.json.JSONObject;

public class JsonObjectBody extends JsonBody {
    private JSONObject object;

    public JsonObjectBody(JSONObject o) {
        object = o;
    }

    @Override
    public String get() {
        if(object != null) return object.toString();
        return "";
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
