/*
 * Reads the submission id and URL from a form token answer's data object; optString turns a
 * missing key into an empty string instead of an exception.
 */
package forms;

import org.json.JSONObject;

/**
 * The answer to a secure-form token request (SendPciTask).
 */
public class FormResponse {

    public static class Payload {

        public static class Data {
            public final String submissionId;
            public final String submissionUrl;

            public Data(JSONObject json) {
                submissionId = json.optString("submissionId");
                submissionUrl = json.optString("submissionUrl");
            }
        }
    }
}
