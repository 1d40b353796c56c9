package files;

/** Where the download or upload of a message's file stands. */
public class FileLoadState {
    public enum Status {
        NOT_STARTED, PREVIEW_ERROR, FAILED, PROCESSING, DOWNLOADING, UPLOADING, REQUESTING_URL, COMPLETED
    }
}
