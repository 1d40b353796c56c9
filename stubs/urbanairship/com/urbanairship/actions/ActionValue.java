/*
 * Stand-in for an action value of the Airship push SDK (not served by any registry reachable
 * here): the value a push gives one of its actions.
 */
package com.urbanairship.actions;

public class ActionValue {
    private final Object value;

    public ActionValue(Object value) {
        this.value = value;
    }

    public String getString() {
        return value instanceof String ? (String) value : null;
    }
}
