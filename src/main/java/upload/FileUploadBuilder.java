/*
 * Builder for a file upload that adds a name, byte range, extension and Context to the shared id,
 * file name, callback and key. Its setters, including overrides of the inherited ones, return
 * FileUploadBuilder so a chain keeps access to the file-specific setters.
 */
package upload;

import android.content.Context;

import app.request.UploadCallback;

public class FileUploadBuilder extends UploadBuilder {

  private String name;
  /**
   * startByte and endByte are stored as given; nothing here checks their order or sign.
   */
  private long startByte;
  private long endByte;
  private String extension;
  private Context context;

  public Context getContext() {
    return context;
  }

  public String getExtension() {
    return extension;
  }

  public long getStartByte() {
    return startByte;
  }

  public long getEndByte() {
    return endByte;
  }

  public String getName() {
    return name;
  }

  public UploadCallback getCallback(){
    return callback;
  }

  @Override
  public String getUploadId() {
    return super.getUploadId();
  }

  /**
   * key and callback are protected fields of UploadBuilder, read directly since the base class
   * offers no getters for them.
   */
  public String getKey() {
    return key;
  }

  @Override
  public FileUploadBuilder setUploadId(String uploadId) {
    super.setUploadId(uploadId);
    return this;
  }

  public FileUploadBuilder setExtension(String extension) {
    this.extension = extension;
    return this;
  }

  public FileUploadBuilder setStartByte(long startByte) {
    this.startByte = startByte;
    return this;
  }

  public FileUploadBuilder setEndByte(long endByte) {
    this.endByte = endByte;
    return this;
  }

  public FileUploadBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public FileUploadBuilder setCallback(UploadCallback callback) {
    super.setCallback(callback);
    return this;
  }

  public FileUploadBuilder setKey(String key) {
    super.setKey(key);
    return this;
  }

  public FileUploadBuilder setFileName(String fileName) {
    super.setFileName(fileName);
    return this;
  }

  public FileUploadBuilder setContext(Context context) {
    this.context = context;
    return this;
  }
}
