/*
 * Keeps log-only reports of the conversation screen; its single Images tracker writes one warning
 * per failed structured content image.
 */
package app.analytics;

import logging.Logger;

/** Reports of the conversation screen that go to the log. */
public final class Analytics {
    private Analytics() {
    }

    public static final class Images {
        public static final Images tracker = new Images();

        /**
         * Joins all four values into one warning line; a null value shows as "null".
         */
        public void onLoadFailed(String brandId, String language, String url, String reason) {
            Logger.warn("Analytics", "structured content image failed: brand " + brandId + ", language " + language
                    + ", url " + url + ": " + reason);
        }
    }
}
