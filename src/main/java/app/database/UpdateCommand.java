/*
 * Carries one update: the values to write and the where clause with its arguments that picks the
 * rows. getType gives 1, against InsertOperation's 2, and getValues and getContentValues return
 * the same object.
 */
package app.database;

import android.content.ContentValues;

public class UpdateCommand extends Command {

    private final ContentValues contentValues;
    final String whereClause;
    final String[] whereArgs;

    public UpdateCommand(ContentValues contentValues, String whereClause, String[] whereArgs) {
        this.contentValues = contentValues;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public ContentValues getValues() {
        return contentValues;
    }

    public ContentValues getContentValues() {
        return contentValues;
    }
}
