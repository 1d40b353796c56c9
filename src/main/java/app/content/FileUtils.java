package app.content;

import android.content.Context;

import java.io.File;

/** Files under the app's files directory. */
public class FileUtils {

    /** The file in the folder (created when missing) under the files directory, or null when it cannot be made. */
    public static File getFile(Context context, String folder, String fileName) {
        File dir = new File(context.getFilesDir(), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, fileName);
    }

    /** Deletes everything inside the directory; the directory itself stays. */
    public static void clearDirectory(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }
}
