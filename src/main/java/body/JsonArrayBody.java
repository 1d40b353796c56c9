/*
 * Body that carries a JSON array and hands it out as serialized text tagged with the JSON content
 * type.
 */
package body;

import org.json.JSONArray;

public class JsonArrayBody extends JsonBody {
    private JSONArray object;
    public JsonArrayBody(JSONArray o){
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
