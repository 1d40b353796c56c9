package data.ext;

import upload.FileType;

/** Which file types a message row shows as a document thumbnail. */
public final class FileTypeUtils {

    private FileTypeUtils() {
    }

    public static boolean isDocument(FileType fileType) {
        return fileType != null && fileType.getCategory() == FileType.FileCategory.DOCUMENT;
    }
}
