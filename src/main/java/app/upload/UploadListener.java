package app.upload;

import upload.BaseUploadTask;

/**
 * Told how an upload goes: progress, done, or failed.
 */
public interface UploadListener {
    void onUploaded(BaseUploadTask task);

    void onProgressChanged(boolean isUploading);

    void onFailed(BaseUploadTask task, Throwable e);
}
