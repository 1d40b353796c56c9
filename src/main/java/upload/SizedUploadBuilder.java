/*
 * Media upload builder that also carries an offset, description and file size.
 */
package upload;

public class SizedUploadBuilder extends MediaUploadBuilder {
  private long offset;
  private String description;
  private long fileSize;

  public long getOffset() {
    return offset;
  }

  public String getDescription() {
    return description;
  }

  public SizedUploadBuilder setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * These setters return SizedUploadBuilder but the inherited ones return MediaUploadBuilder, so
   * call them before inherited setters in a chain.
   */
  public SizedUploadBuilder setOffset(long offset) {
    this.offset = offset;
    return this;
  }

  public SizedUploadBuilder setFileSize(long fileSize) {
    this.fileSize = fileSize;
    return this;
  }
}
