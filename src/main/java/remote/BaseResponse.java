package remote;

import org.json.JSONObject;

/**
 * base class for all return types, sets basic elements common to all.
 */
public abstract class BaseResponse<T> {
    public int code;

    public BaseResponse(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing code defaults to 200. A null json leaves code at 0.
        code = json.optInt("code", 200);
    }

    /**
     * The parsed payload; types that carry none return null.
     */
    public T getResponse() {
        return null;
    }
}
