/*
 * Link or attachment content item whose label is its name, or the uri when the name is empty.
 */
package message;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import visitor.ItemVisitor;

public class UriItem extends ContentItem {

  private String uri;
  private String name;

  public UriItem(JSONObject json) throws JSONException {
    super(json);
    // When a nested android object exists, uri and name are read only from it and top-level keys
    // are ignored; uri is required in whichever object is used.
    JSONObject attachment = json.optJSONObject("android");
    if (attachment != null) {
      uri = attachment.getString("uri");
      name = attachment.optString("name");
    } else {
      uri = json.getString("uri");
      name = json.optString("name");
    }
  }

  @Override
  public String getLabel() {
    return TextUtils.isEmpty(name) ? uri : name;
  }

  public String getUri() {
    return uri;
  }

  @Override
  public void accept(ItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    String json = getClass().getSimpleName() + "(\n";
    json += "";
    return json;
  }
}
