/*
 * Supported file types, each tied to a category, with a lookup from a file extension.
 */
package upload;

public enum FileType {

  PDF(FileCategory.DOCUMENT),
  DOCX(FileCategory.DOCUMENT),
  PPTX(FileCategory.DOCUMENT),
  XLSX(FileCategory.DOCUMENT),
  JPEG(FileCategory.IMAGE),
  JPG(FileCategory.IMAGE),
  PNG(FileCategory.IMAGE),
  GIF(FileCategory.IMAGE),
  /**
   * No extension maps to VOICE in fromExtension, so it must be named directly.
   */
  VOICE(FileCategory.AUDIO),
  UNKNOWN(FileCategory.NOT_SUPPORTED),
  ;

  private FileCategory category;

  FileType(FileCategory category) {
    this.category = category;
  }

  public FileCategory getCategory() {
    return category;
  }

  public static FileType fromExtension(String extension) {
    // A string switch is exact and case-sensitive: jpg gives JPG but JPG gives UNKNOWN, and a null
    // extension throws NullPointerException.
    switch (extension) {
      case "pdf":
        return PDF;
      case "docx":
        return DOCX;
      case "pptx":
        return PPTX;
      case "xlsx":
        return XLSX;
      case "jpeg":
        return JPEG;
      case "jpg":
        return JPG;
      case "png":
        return PNG;
      case "gif":
        return GIF;
      default:
        return UNKNOWN;
    }
  }


  public enum FileCategory {
    IMAGE,
    DOCUMENT,
    AUDIO,
    NOT_SUPPORTED
  }

}
