/*
 * An immutable value for one file row. EventQueue.queryOne builds it with the five-argument
 * constructor and then attaches the row id with the copy constructor.
 */
package app.conversation;

/** A row of the files table: the file part of a message. */
public class FileMessage {
    private final String preview;
    private final String fileType;
    private final String localUrl;
    private final String swiftPath;
    private final long messageRowId;
    /**
     * -1 marks an object that has no row yet, such as one built to pass to addFileAsync.
     */
    private long fileRowId = -1L;

    public FileMessage(String preview, String fileType, String localUrl, String swiftPath, long messageRowId) {
        this.preview = preview;
        this.fileType = fileType;
        this.localUrl = localUrl;
        this.swiftPath = swiftPath;
        this.messageRowId = messageRowId;
    }

    /**
     * Copies every field of other and sets the row id; other itself is left unchanged.
     */
    public FileMessage(FileMessage other, long fileRowId) {
        this(other.preview, other.fileType, other.localUrl, other.swiftPath, other.messageRowId);
        this.fileRowId = fileRowId;
    }

    public String getPreview() { return preview; }
    public String getFileType() { return fileType; }
    public String getLocalUrl() { return localUrl; }
    public String getSwiftPath() { return swiftPath; }
    public long getMessageRowId() { return messageRowId; }
    public long getFileRowId() { return fileRowId; }
}
