/*
 * Maps an integer index to a version constant by ordinal; any out-of-range index yields VERSION_1.
 */
package app.content;

public enum ProtocolVersion {
    NONE,
    VERSION_1;

    private static final ProtocolVersion[] VALUES = values();

    public static ProtocolVersion fromIndex(int index) {
        if(index < 0 || index >= VALUES.length) {
            return VERSION_1;
        }else {
            return VALUES[index];
        }
    }
}
