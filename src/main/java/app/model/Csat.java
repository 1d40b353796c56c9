/*
 * Holds one survey display status. The enum stores each status by a fixed code rather than by
 * ordinal, so lookups go through fromCode.
 */
package app.model;

public class Csat {

    /** Stored by code. */
    public enum CsatStatus {
        NOT_SHOWN(0), SHOWN(1), NO_NEED_TO_SHOW(2);

        private final int code;

        CsatStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static CsatStatus fromCode(int code) {
            for (CsatStatus status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            // Any code outside 0 to 2, such as 7, falls back to NOT_SHOWN rather than null.
            return NOT_SHOWN;
        }
    }

    private final CsatStatus status;

    public Csat(CsatStatus status) {
        this.status = status;
    }

    public CsatStatus getStatus() {
        return status;
    }
}
