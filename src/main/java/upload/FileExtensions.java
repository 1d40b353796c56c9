/*
 * Static lists of supported image, audio and document file extensions, all lower case.
 */
package upload;

import java.util.Arrays;
import java.util.List;

public class FileExtensions {

  private static String[] IMAGE_EXTENSIONS = new String[]{
      "jpg",
      "jpeg",
      "png",
      "gif",
  };

  private static String[] AUDIO_EXTENSIONS = new String[]{"m4a", "aac", "mp3"};

  private static String[] DOCUMENT_EXTENSIONS = new String[]{
      "docx",
      "pdf",
      "xlsx",
      "pptx",
  };

  /**
   * Arrays.asList returns a fixed-size view of the shared array, so add throws and set changes the
   * extensions for every caller.
   */
  public static List<String> getImageExtensions() {
    return Arrays.asList(IMAGE_EXTENSIONS);
  }

  public static List<String> getAudioExtensions() {
    return Arrays.asList(AUDIO_EXTENSIONS);
  }

  public static List<String> getDocumentExtensions() {
    return Arrays.asList(DOCUMENT_EXTENSIONS);
  }
}
