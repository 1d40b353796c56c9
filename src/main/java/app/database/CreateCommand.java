/*
 * A batch command that always inserts its values as a new row. Database.applyBatch sends it down
 * the plain-insert branch, and that insert's row id goes to its listener.
 */
package app.database;

import android.content.ContentValues;

public class CreateCommand extends Command {

    private final ContentValues contentValues;

    public CreateCommand(ContentValues contentValues) {
        this.contentValues = contentValues;
    }

    @Override
    public int getType() {
        // Type 0 is the create type that Command lists.
        return 0;
    }

    @Override
    public ContentValues getValues() {
        return contentValues;
    }

    public ContentValues getContentValues() {
        return contentValues;
    }
}
