/*
 * Stores the file part of messages as rows reached through getDatabase(), and reads them back as
 * FileMessage objects. The insert is returned as a DeferredResult that has not started, so the
 * caller decides when and on which thread it runs. The three setters each put one column into a
 * ContentValues and pass it to the private update helper, which always runs the write on the
 * TaskRunner thread. Both lookups go through queryOne, which reads one row and returns a
 * FileMessage that carries its _id.
 */
package app.conversation;

import android.content.ContentValues;
import android.database.Cursor;

import app.base.BaseRepository;
import app.database.DeferredResult;
import storage.UploadState;

/**
 * The files table: the file part of each file message (preview path, type, local copy, storage
 * path) and its transfer status.
 */
public class EventQueue extends BaseRepository {

    public EventQueue() {
        super("files");
    }

    /**
     * The caller must run the result with execute() or get(); its value is the row id from
     * SQLiteDatabase.insert, or -1 when the insert fails. loadStatus is not written here, so it
     * stays NULL until updateStatus runs.
     */
    public DeferredResult<Long> addFileAsync(long messageRowId, FileMessage file) {
        return new DeferredResult<>(() -> {
            ContentValues values = new ContentValues();
            values.put("fileType", file.getFileType());
            values.put("localUrl", file.getLocalUrl());
            values.put("preview", file.getPreview());
            values.put("swiftPath", file.getSwiftPath());
            values.put("relatedMessageRowID", messageRowId);
            return getDatabase().insert(values);
        });
    }

    public FileMessage getFileByMessageRowId(long messageRowId) {
        return queryOne("relatedMessageRowID = ?", messageRowId);
    }

    public FileMessage getFileById(long fileRowId) {
        return queryOne("_id = ?", fileRowId);
    }

    public void updateUrl(long fileRowId, String swiftPath) {
        ContentValues values = new ContentValues();
        values.put("swiftPath", swiftPath);
        update(fileRowId, values, null);
    }

    public void updateLocalUrl(long fileRowId, String localUrl) {
        ContentValues values = new ContentValues();
        values.put("localUrl", localUrl);
        update(fileRowId, values, null);
    }

    /**
     * Stores the enum's ordinal, so reordering the UploadState.Status constants changes what rows
     * already written mean.
     */
    public void updateStatus(long fileRowId, UploadState.Status status, DeferredResult.Callback<Void[]> callback) {
        ContentValues values = new ContentValues();
        values.put("loadStatus", status.ordinal());
        update(fileRowId, values, callback);
    }

    /**
     * The write is queued, so updateUrl and updateLocalUrl return before the row changes. The
     * supplier returns null, so a callback always receives null.
     */
    private void update(long fileRowId, ContentValues values, DeferredResult.Callback<Void[]> callback) {
        DeferredResult<Void[]> result = new DeferredResult<>(() -> {
            getDatabase().update(values, "_id = ?", new String[]{String.valueOf(fileRowId)});
            return null;
        });
        // The callback must be attached before execute(), which reads it on the worker thread once
        // the write finishes.
        if (callback != null) {
            result.then(callback);
        }
        result.execute();
    }

    private FileMessage queryOne(String selection, long id) {
        Cursor cursor = getDatabase().query(null, selection, new String[]{String.valueOf(id)}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The first row is built without an id and then wrapped by the copy constructor, which
            // adds _id. The query passes null columns, so every column named here is present in
            // the cursor.
            FileMessage file = new FileMessage(cursor.getString(cursor.getColumnIndex("preview")),
                    cursor.getString(cursor.getColumnIndex("fileType")), cursor.getString(cursor.getColumnIndex("localUrl")),
                    cursor.getString(cursor.getColumnIndex("swiftPath")), cursor.getLong(cursor.getColumnIndex("relatedMessageRowID")));
            return new FileMessage(file, cursor.getLong(cursor.getColumnIndex("_id")));
        } finally {
            cursor.close();
        }
    }
}
