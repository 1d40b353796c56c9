/*
 * Configuration attribute that pairs a label and organization id with a context identity string,
 * which getValue returns.
 */
package messaging;

import config.BaseAttribute;

import app.sdk.EnvironmentParams;

public class Attribute extends BaseAttribute  {

    private String value;
    private final String key;

    public Attribute(String label, String contextIdentity, String orgId, EnvironmentParams options) {
        super(orgId,label,options);
        value = contextIdentity;
        // The organization id serves as the key here and is also passed to the superclass as its
        // first argument.
        key = orgId;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
