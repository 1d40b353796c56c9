/*
 * Base builder holding the upload id, file name, callback and key shared by the upload builders;
 * each setter returns this for chaining.
 */
package upload;

import app.request.UploadCallback;

public class UploadBuilder {

  /**
   * Fields are protected so subclasses expose key and callback through their own getters.
   */
  protected String uploadId;
  protected String fileName;
  protected UploadCallback callback;
  protected String key;

  public String getFileName() {
    return fileName;
  }

  public String getUploadId() {
    return uploadId;
  }

  public UploadBuilder setUploadId(String uploadId) {
    this.uploadId = uploadId;
    return this;
  }

  public UploadBuilder setCallback(UploadCallback callback) {
    this.callback = callback;
    return this;
  }

  public UploadBuilder setKey(String key) {
    this.key = key;
    return this;
  }

  public UploadBuilder setFileName(String fileName) {
    this.fileName = fileName;
    return this;
  }
}
