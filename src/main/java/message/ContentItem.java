/*
 * Base for message content items built from JSON, adding a display label to BaseItem.
 */
package message;

import org.json.JSONException;
import org.json.JSONObject;

import model.BaseItem;

public abstract class ContentItem extends BaseItem {

  public ContentItem(JSONObject json) throws JSONException {
    super(json);
  }

  public abstract String getLabel();
}
