/*
 * Stored ordinals map back through fromIndex; out-of-range indexes give null.
 */
package app.model;

/** Stored by ordinal. */
public enum CloseReason {
    AGENT, CONSUMER, SYSTEM;

    public static CloseReason fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : null;
    }
}
