/*
 * Copies the content behind a Uri into a file under the cache's temp_images directory inside a
 * TaskRunner task, then hands the new file's Uri to a callback. The file name comes from the
 * provider's display name for content Uris, or from the path's last segment otherwise.
 * copyAndNotify runs the steps in order and deletes the copied file if any step, including the
 * callback, throws.
 */
package app.ui

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import threading.TaskRunner
import java.io.File
import java.io.InputStream

private fun createTempFile(context: Context, uri: Uri): File {
    val fileName = getFileName(context, uri) ?: throw IllegalStateException("Can't get file name")
    // Only the last path segment is used so the file stays inside the temp directory
    return File(getTempImagesDir(context), File(fileName).name).apply { if (!exists()) createNewFile() }
}

private fun copyStreamToFile(inputStream: InputStream, outputFile: File) =
    inputStream.use { input ->
        outputFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }

internal fun getTempImagesDir(context: Context): File = File(context.cacheDir, "temp_images").apply { if (!exists()) mkdirs() }

private fun getFileName(context: Context, uri: Uri): String? = when (uri.scheme) {
    "content" -> queryDisplayName(context, uri)
    else -> uri.path?.let { File(it).name }
}

private fun queryDisplayName(context: Context, uri: Uri): String? = context.contentResolver
    .query(uri, null, null, null, null)?.use { cursor ->
        cursor.takeIf { it.moveToFirst() }?.let {
            cursor.getColumnString(OpenableColumns.DISPLAY_NAME)
        }
    }

private fun Cursor.getColumnString(colName: String): String =
    getString(getColumnIndexOrThrow(colName))

internal fun saveToFile(context: Context, uri: Uri, block: (Uri) -> Unit) =
    TaskRunner.execute { copyAndNotify(context, uri, block) }

/**
 * If naming fails, target is still null, so nothing is deleted; an existing file with the same
 * name is reused and overwritten by the copy.
 */
private fun copyAndNotify(context: Context, uri: Uri, block: (Uri) -> Unit) {
    var target: File? = null
    try {
        val tempFile = createTempFile(context, uri)
        target = tempFile
        // A null stream fails here, and the catch removes the empty temp file.
        val inputStream = context.contentResolver.openInputStream(uri)!!
        copyStreamToFile(inputStream, tempFile)
        block(Uri.fromFile(tempFile))
    } catch (e: Exception) {
        target?.apply { if (exists()) delete() }
    }
}
