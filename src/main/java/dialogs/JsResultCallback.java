package dialogs;

/** The button of a {@link Dialog2} that was pressed. */
public enum JsResultCallback {
    POSITIVE, NEGATIVE, NEUTRAL
}
