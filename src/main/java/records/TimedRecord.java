/*
 * Immutable Record that adds a timestamp, a Source and a start and end index to its range and
 * flag.
 */
package records;

public class TimedRecord implements Record {
    public final long timestamp;
    public final Source source;
    public final Range range;
    public final Flag flag;
    /**
     * Stored alongside range; the constructor does not relate these indexes to range.start or
     * range.end.
     */
    public final int startIndex;
    public final int endIndex;

    public TimedRecord(long timestamp, Source source, Range range, Flag flag, int startIndex, int endIndex) {
        this.timestamp = timestamp;
        this.source = source;
        this.range = range;
        this.flag = flag;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public Flag getFlag() {
        return flag;
    }

    public Source getSource() {
        return source;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Strict comparison: with a timestamp of 100, a currentTime of 100 gives false and a
     * currentTime of 101 gives true.
     */
    public boolean isExpired(long currentTime) {
        return timestamp < currentTime;
    }
}
