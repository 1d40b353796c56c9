package message;

import org.json.JSONException;
import org.json.JSONObject;

import visitor.ItemVisitor;

/** An action asking for a date or time slot: the appointment scheduler or the date picker shows it. */
public class DatePickerAction extends ContentItem {
    private final String title;
    private final JSONObject json;

    public DatePickerAction(JSONObject json) throws JSONException {
        super(json);
        title = json.optString("title");
        this.json = json;
    }

    /** The whole action: the scheduler and the picker read their settings from it. */
    public JSONObject getJson() {
        return json;
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public void accept(ItemVisitor visitor) {
        visitor.visit(this);
    }
}
