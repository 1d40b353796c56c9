package app.conversation2;

/** Local broadcast actions about one dialog; the receiver adds the dialog id to the action. */
public enum DialogConstants {
    SEND_MESSAGE;

    public String getAction() {
        return name();
    }
}
