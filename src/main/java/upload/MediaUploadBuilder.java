/*
 * Builder for a media upload from a Uri: after setUri, prepareFile fills path, extension and MIME
 * type from it. Overridden setters return MediaUploadBuilder to keep chaining on this type.
 */
package upload;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.content.MaskedMessage;

import app.request.UploadCallback;

public class MediaUploadBuilder extends UploadBuilder {

  protected String mimeType, path, extension;
  protected Uri uri;
  private int displayType;
  private MaskedMessage options;


  @Override
  public MediaUploadBuilder setUploadId(String uploadId) {
    super.setUploadId(uploadId);
    return this;
  }

  public MediaUploadBuilder setUri(Uri uri) {
    this.uri = uri;
    return this;
  }

  public MediaUploadBuilder setOptions(MaskedMessage options) {
    this.options = options;
    return this;
  }

  public MediaUploadBuilder setCallback(UploadCallback callback) {
    super.setCallback(callback);
    return this;
  }

  public MediaUploadBuilder setKey(String key) {
    super.setKey(key);
    return this;
  }

  public MediaUploadBuilder setFileName(String fileName) {
    super.setFileName(fileName);
    return this;
  }

  public MediaUploadBuilder prepareFile(int displayType, Context context) {
    setDisplayType(displayType);
    // Requires setUri first, since uri is dereferenced immediately.
    String path = uri.getPath();
    this.path = path;
    String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    // The extension is stored upper case, e.g. PNG for a uri ending photo.png; when the lookup
    // returns null the previous value is kept.
    if (extension != null) this.extension = extension.toUpperCase();
    if (this.extension != null) {
      // The stored upper-case extension is lowered again for the MIME lookup, which returns null
      // for an extension it does not know.
      this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.extension.toLowerCase());
    }
    return this;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getPath() {
    return path;
  }

  public String getExtension() {
    return extension;
  }

  public Uri getUri() {
    return uri;
  }

  public MaskedMessage getOptions() {
    return options;
  }

  public UploadCallback getCallback(){
    return callback;
  }

  public String getKey() {
    return key;
  }

  public int getDisplayType() {
    return displayType;
  }

  protected void setDisplayType(int displayType) {
    // prepareFile sets this; before it runs getDisplayType returns 0.
    this.displayType = displayType;
  }
}
