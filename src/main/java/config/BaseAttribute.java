package config;

import app.sdk.EnvironmentParams;

/**
 * A keyed start-up setting: the key names the account it belongs to and the label is the version
 * name it was made for, which stands in where no version was stored yet.
 */
public class BaseAttribute {

    private final String key;
    private final String label;

    public BaseAttribute(String key, String label, EnvironmentParams options) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getDefault() {
        return label;
    }
}
