/*
 * Location content item read from JSON, with coordinates kept as strings.
 */
package message;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import visitor.ItemVisitor;

public class LocationItem extends ContentItem {

  private String latitude;
  private String longitude;
  private String name;

  public LocationItem(JSONObject json) throws JSONException {
    super(json);
    // name is optional and optString yields an empty string when it is missing, while lo and la
    // are required and throw JSONException if absent.
    String name = json.optString("name");
    this.name = name;
    this.longitude = json.getString("lo");
    this.latitude = json.getString("la");
  }

  @Override
  public String getLabel() {
    // Example: an empty name with la 52.1 and lo 4.3 gives the label 52.1 4.3.
    return TextUtils.isEmpty(name) ? getLatitude() + " " + getLongitude() : name;
  }

  public String getLatitude() {
    return latitude;
  }

  public String getLongitude() {
    return longitude;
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
