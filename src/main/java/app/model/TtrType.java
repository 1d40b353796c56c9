/*
 * fromIndex turns a stored ordinal back; out-of-range gives null.
 */
package app.model;

/** Stored by ordinal. */
public enum TtrType {
    NORMAL, URGENT;

    public static TtrType fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : null;
    }
}
