/*
 * Reads a relative path and its query parameters from a JSON object and logs them.
 */
package remote;

import org.json.JSONException;
import org.json.JSONObject;

import chat.profile.QueryParams;
import logging.Logger;

public class RelativeUrl {
    private static final String TAG = "u7.b";

    public String relativePath;
    public QueryParams queryParams;

    /**
     * A null object leaves both fields null. A missing queryParams object throws JSONException,
     * while a missing relativePath becomes an empty string.
     */
    public RelativeUrl(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        relativePath = json.optString("relativePath");
        queryParams = new QueryParams(json.getJSONObject("queryParams"));
        Logger.instance.debug(TAG, "RELATIVE_PATH:" + relativePath + " TEMP_URL:" + queryParams.tempUrl + " EXPIRE_TIME:" + queryParams.expireTime);
    }
}
