/*
 * Carries one insert-or-update request: the values to insert, the values to update with, and a
 * where clause with its arguments. getType gives 2, and getValues gives the insert values, so code
 * that reads only Command's getValues gets the insert set and never the update set.
 */
package app.database;

import android.content.ContentValues;

/** Updates the rows matching the where clause with the update values; inserts when none match. */
public class InsertOperation extends Command {

    private final ContentValues insertValues;
    private final ContentValues updateValues;
    /**
     * Package-private with no getter, so code in app.database reads the clause and its arguments
     * directly.
     */
    final String whereClause;
    final String[] whereArgs;

    public InsertOperation(ContentValues insertValues, ContentValues updateValues, String whereClause, String[] whereArgs) {
        this.insertValues = insertValues;
        this.updateValues = updateValues;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public ContentValues getValues() {
        return insertValues;
    }

    public ContentValues getInsertValues() {
        return insertValues;
    }

    public ContentValues getUpdateValues() {
        return updateValues;
    }
}
