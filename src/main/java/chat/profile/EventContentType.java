/*
 * Maps each contentType string to a constant, and ChatEvent uses fromString to pick which content
 * class parses a message.
 */
package chat.profile;

/** The contentType of a ContentEvent. */
public enum EventContentType {
    text_plain("text/plain"),
    text_structured_content("text/structured-content"),
    hosted_file("hosted/file"),
    forms_secure_invitation("forms/secure-invitation"),
    forms_secure_submission("forms/secure-submission");

    private final String mimeType;

    EventContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** text_plain for an unknown or missing type. */
    public static EventContentType fromString(String mimeType) {
        // The match ignores case, so "Hosted/File" gives hosted_file. A null never matches,
        // because equalsIgnoreCase(null) is false, so it falls through to text_plain.
        for (EventContentType type : values()) {
            if (type.mimeType.equalsIgnoreCase(mimeType)) {
                return type;
            }
        }
        return text_plain;
    }
}
