/*
 * Holds the fields of a hosted-file message. Each is read with optString, so a missing key becomes
 * an empty string rather than null.
 */
package chat.content;

import org.json.JSONObject;

/** A hosted file; its text is the caption. */
public class FileContent implements ChatMessageContent {

    private final String caption;
    private final String swiftPath;
    private final String fileType;
    private final String preview;

    public FileContent(JSONObject message) {
        caption = message.optString("caption");
        // swiftPath holds the message's "relativePath" value.
        swiftPath = message.optString("relativePath");
        fileType = message.optString("fileType");
        preview = message.optString("preview");
    }

    @Override
    public Kind getKind() {
        return Kind.FILE;
    }

    @Override
    public String getText() {
        return caption;
    }

    public String getSwiftPath() {
        return swiftPath;
    }

    public String getFileType() {
        return fileType;
    }

    public String getPreview() {
        return preview;
    }
}
