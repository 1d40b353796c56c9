/*
 * Gives the current time in milliseconds shifted by an optional stored offset; the offset counts
 * as zero until it is set, so an offset of 1000 turns 5000 into 6000.
 */
package app.content;

public class Clock {
    private static Long timeOffset;
    public static long applyOffset(long ts) {
        long offset = timeOffset == null ? 0 : timeOffset;
        return ts + offset;
    }
    public static long now() {
        return applyOffset(System.currentTimeMillis());
    }
    public static void setTimeOffset(long now) {
        timeOffset = now;
    }
}
