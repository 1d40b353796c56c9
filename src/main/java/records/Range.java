/*
 * Immutable pair of integer start and end values, returned by Record.getRange.
 */
package records;

public class Range {
    public final int start;
    public final int end;
    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
