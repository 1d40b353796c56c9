package chat.profile;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The signed part of a file-storage URL the socket hands out: signature (tempUrl), expiry and,
 * when the service names one, the storage host.
 */
public class QueryParams {
    public String tempUrl;
    public String expireTime;
    public String host;

    public QueryParams(JSONObject json) {
        tempUrl = json.optString("tempUrl");
        expireTime = json.optString("expireTime");
        host = json.optString("host", null);
    }

    /**
     * Adds the signature to a builder that holds the scheme and the path "//{host}/{file path}".
     * With a host, it becomes the authority and the path keeps only the file path.
     */
    public void apply(Uri.Builder builder) {
        if (!TextUtils.isEmpty(host)) {
            String path = builder.build().getPath();
            if (path != null && path.startsWith("//")) {
                int slash = path.indexOf('/', 2);
                path = slash < 0 ? "/" : path.substring(slash);
            }
            builder.encodedAuthority(host).path(path);
        }
        builder.appendQueryParameter("temp_url_sig", tempUrl).appendQueryParameter("temp_url_expires", expireTime);
    }
}
