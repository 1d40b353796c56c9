package app.dialog;

/** The acknowledgement an AcceptStatusEvent carries. */
public enum AcceptStatus {
    ACCEPT, READ, ACTION, VIEWED, SUBMITTED, ERROR, ABORTED
}
