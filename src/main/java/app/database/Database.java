/*
 * Wraps one table of the messaging database and forwards queries and writes to the
 * SQLiteOpenHelper's writable database. insertOrUpdate and applyBatch add transactions. applyBatch
 * runs a list of Command objects in one transaction and tells each command's listener its row id
 * only after that transaction ends.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** One table of the messaging database. */
public class Database {

    private final SQLiteOpenHelper helper;
    private final String table;

    public Database(SQLiteOpenHelper helper, String table) {
        this.helper = helper;
        this.table = table;
    }

    /**
     * Called for each operation; SQLiteOpenHelper keeps the opened database, so later calls reuse
     * it instead of reopening it.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Each argument becomes text through String.valueOf, so 5L binds as "5" and a null binds as
     * the text "null" rather than SQL NULL.
     */
    public Cursor rawQuery(String sql, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return db().rawQuery(sql, strings);
    }

    public Cursor rawQueryList(String sql, List<Object> args) {
        return rawQuery(sql, args.toArray());
    }

    public long insert(ContentValues values) {
        return db().insert(table, null, values);
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        return db().update(table, values, whereClause, whereArgs);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return db().delete(table, whereClause, whereArgs);
    }

    /** Updates the matching rows, else inserts. Returns the new row id, or -1 when it updated. */
    public long insertOrUpdate(ContentValues insertValues, ContentValues updateValues, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The insert runs only when the update matched no rows. Inside the transaction, no
            // other writer can add the row between the two steps.
            long rowId = db.update(table, updateValues, whereClause, whereArgs) > 0 ? -1 : db.insert(table, null, insertValues);
            db.setTransactionSuccessful();
            return rowId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies the commands in one transaction, then hands each insert listener its row id (-1 when
     * the command updated).
     */
    public void applyBatch(List<? extends Command> commands) {
        // Row ids are collected first so that listeners run outside the transaction. If any
        // command throws, the transaction rolls back and no listener is called.
        long[] rowIds = new long[commands.size()];
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (int i = 0; i < rowIds.length; i++) {
                Command command = commands.get(i);
                if (command instanceof UpdateCommand) {
                    UpdateCommand update = (UpdateCommand) command;
                    // Plain updates report -1, as Command.OnInsertListener documents for updates.
                    db.update(table, update.getContentValues(), update.whereClause, update.whereArgs);
                    rowIds[i] = -1;
                } else if (command instanceof InsertOperation) {
                    InsertOperation operation = (InsertOperation) command;
                    // insertOrUpdate opens its own transaction, which nests inside the batch
                    // transaction on the same database.
                    rowIds[i] = insertOrUpdate(operation.getInsertValues(), operation.getUpdateValues(),
                            operation.whereClause, operation.whereArgs);
                } else {
                    rowIds[i] = db.insert(table, null, command.getValues());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Listener i receives the row id of command i, after the commit has made the rows visible.
        for (int i = 0; i < rowIds.length; i++) {
            Command.OnInsertListener listener = commands.get(i).getOnInsertListener();
            if (listener != null) {
                listener.onInsert(rowIds[i]);
            }
        }
    }
}
