package app.request;

import java.util.List;

/**
 * Upload settings handed through the builders: the certificate pins ("pattern;pin") of the
 * storage host, sent as the upload request's tags.
 */
public class UploadCallback {
    public List<String> uploadConfig;

    public UploadCallback(List<String> uploadConfig) {
        this.uploadConfig = uploadConfig;
    }
}
