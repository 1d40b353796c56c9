package storage;

/**
 * Where an upload stands.
 */
public class UploadState {
    public enum Status {
        NOT_STARTED, PROCESSING, REQUESTING_URL, UPLOADING, COMPLETED, FAILED
    }
}
