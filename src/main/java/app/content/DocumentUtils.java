package app.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import errors.codes.ErrorCode;
import logging.Logger;

/**
 * DocumentUtils provides utility functions for handling documents.
 */
public class DocumentUtils {

    /**
     * Compared against a lowercased suffix, so entries must stay lowercase.
     */
    private static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList("pdf", "docx", "pptx", "xlsx");

    private static String getExtension(Uri uri, Context context, String fileName) {

        // fileName must not be null. A name with no dot yields the whole name as last; trailing
        // empty pieces are dropped, so "report." gives "report".
        String[] split = fileName.split("\\.");
        String last = split[split.length - 1];

        String extension = null;

        if (!TextUtils.isEmpty(last) && SUPPORTED_EXTENSIONS.contains(last.toLowerCase())) {
            // Keeps the original case, e.g. "Report.PDF" gives "PDF".
            extension = last;
        } else if (!TextUtils.isEmpty(last)) {
            // Extension doesn't match a set of predetermined values.
            ContentResolver cr = context.getContentResolver();
            // When the suffix is not supported, the extension comes from the resolver's MIME type
            // and is null when none maps.
            String mimeType = cr.getType(uri);
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        return extension;

    }

    /**
     * Gets the file name from a given URI
     *
     * @param uri     URI of the file
     * @param context Application context
     * @return File name
     */
    public static String getFileName(final Uri uri, final Context context) {
        String result = null;
        String scheme = uri.getScheme();
        // Only content URIs are queried; every other scheme, or none, is treated as a file path.
        if (scheme != null && scheme.equals("content")) {

            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // If the column is absent the index is -1, and the lookup fails into the
                    // catch, leaving null.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    Logger.instance.info("DocumentUtils", "File Name: " + result);
                }
            } catch (Exception e) {
                Logger.instance.error("DocumentUtils", ErrorCode.ERR_0000001D, "Failed to retrieve file name", e);
            }

        } else {

            try {
                // A URI without a path makes the File constructor throw, which is caught and gives
                // null.
                File myFile = new File(uri.getPath());
                result = myFile.getName();
            } catch (Exception e) {
                Logger.instance.error("DocumentUtils", ErrorCode.ERR_0000001E, "Failed to retrieve file name", e);
            }
        }

        return result;
    }

    /**
     * Gets the file size from a given URI
     *
     * @param uri     URI of the file
     * @param context Application context
     * @return File size
     */
    public static int getFileSize(final Uri uri, final Context context) {
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals("content")) {

            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!cursor.isNull(index)) {
                        // The size is parsed as an int, so values above 2147483647 throw and fall
                        // through to 0.
                        return Integer.parseInt(cursor.getString(index));
                    }
                }
            } catch (Exception e) {
                Logger.instance.error("DocumentUtils", ErrorCode.ERR_0000001B, "Failed to get document size", e);
            }

        } else {

            try {
                File myFile = new File(uri.getPath());
                // The cast keeps only the low 32 bits of lengths over 2147483647; a missing file
                // has length 0.
                int file_size = (int) myFile.length();
                Logger.instance.debug("DocumentUtils", "File size: " + file_size);
                return file_size;
            } catch (Exception e) {
                Logger.instance.error("DocumentUtils", ErrorCode.ERR_0000001C, "Failed to calculate file size", e);
            }

        }

        // 0 means the size was not found or could not be read.
        return 0;

    }

    /**
     * Saves a document to disk
     *
     * @param context  The application context
     * @param fileName The name of the file to save
     * @param folder   The folder in which to save the file
     * @param data     The data to write to the file
     * @return The file path
     */
    private static String saveDocument(Context context, String fileName, String folder, byte[] data) {
        // A null file means there is nowhere to write, and null is returned to the caller.
        File file = FileUtils.getFile(context, "/documents/" + folder, fileName);
        if (file == null) {
            return null;
        }
        return writeFile(data, file);
    }

    /**
     * Writes data to a file
     *
     * @param data The data to write to the file
     * @param file The file to write to
     * @return The file path
     */
    private static String writeFile(byte[] data, File file) {
        Logger.instance.debug("DocumentUtils", "saveDocumentToDisk: filePath: " + file.getAbsolutePath());
        FileOutputStream fos = null;

        try {
            // Opening the stream replaces any existing content of the file.
            fos = new FileOutputStream(file);
            fos.write(data);

        } catch (FileNotFoundException e) {
            Logger.instance.error("DocumentUtils", ErrorCode.ERR_0000001F, "saveDocumentToDisk: File not found", e);
            return null;
        } catch (IOException e) {
            Logger.instance.error("DocumentUtils", ErrorCode.ERR_00000020, "saveDocumentToDisk: IOException", e);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.instance.error("DocumentUtils", ErrorCode.ERR_00000021, "saveDocumentToDisk: error closing file", e);
                    // A failed close is reported as null even though the write itself finished.
                    return null;
                }
            }
        }

        Logger.instance.debug("DocumentUtils", "saveDocumentToDisk: file absolute path: " + file.getAbsolutePath());

        return file.getAbsolutePath();

    }

    /**
     * Saves a document from a given URI to disk
     *
     * @param uri     The URI of the document to save
     * @param context The application context
     * @param folder  The folder to save the document in
     * @param data    The data to write to the file
     * @return The file path
     */
    public static String saveFromUri(Uri uri, Context context, String folder, byte[] data) {
        String name = getFileName(uri, context);
        // The stored name is a fresh UUID, e.g. "<uuid>.pdf"; the original name only decides the
        // extension.
        String fileName = UUID.randomUUID().toString();
        String extension = name != null ? getExtension(uri, context, name) : null;

        // With no extension found, the file is saved under the bare UUID.
        if (extension != null) {
            fileName = fileName + "." + extension;
        }

        Logger.instance.debug("DocumentUtils", "new file name: " + fileName);
        return saveDocument(context, fileName, folder, data);
    }
}
