/*
 * Text content item whose label is its text; the JSON array passed alongside is stored as given
 * and exposed through getItems.
 */
package message;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import visitor.ItemVisitor;

public class TextItem extends ContentItem {
  private String text;
  private JSONArray items;

  public TextItem(JSONObject json, JSONArray items) throws JSONException {
    super(json);
    // text is required: getString throws JSONException if the key is missing, so construction
    // fails.
    this.text = json.getString("text");
    this.items = items;
  }

  @Override
  public String getLabel() {
    return getText();
  }

  public JSONArray getItems() {
    return items;
  }

  public String getText() {
    return text;
  }

  @Override
  public void accept(ItemVisitor visitor) {
    visitor.visit(this);
  }

  @NonNull
  @Override
  public String toString() {
    String json = getClass().getSimpleName() + "(\n";
    json += "";
    return json;
  }
}
