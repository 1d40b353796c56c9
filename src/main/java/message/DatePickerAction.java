package message;

import org.json.JSONException;
import org.json.JSONObject;

import visitor.ItemVisitor;

/** An action asking for a date or time slot; the appointment scheduler shows it, not a visitor. */
public class DatePickerAction extends ContentItem {
    private final String title;

    public DatePickerAction(JSONObject json) throws JSONException {
        super(json);
        title = json.optString("title");
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public void accept(ItemVisitor visitor) {
    }
}
