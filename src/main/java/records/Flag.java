/*
 * Immutable holder of a single boolean state, returned by Record.getFlag.
 */
package records;

public class Flag {
    public final boolean enabled;
    public Flag(boolean enabled) {
        this.enabled = enabled;
    }
}
