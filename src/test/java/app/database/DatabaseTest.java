/*
 * Checks how Database writes rows in the messages table: insertOrUpdate alone, then CreateCommand,
 * InsertOperation and UpdateCommand run in order through applyBatch. Each command passes its
 * result to its OnInsertListener. An inserted row reports its new row id and a matched row is
 * updated and reports -1. The final query checks that the later commands in a batch see the rows
 * that earlier ones wrote.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Builds a message row in dialog d1; the where clause "dialogId = ? AND serverSequence = ?"
     * with {"d1", "1"} matches the row built with sequence 1.
     */
    private static ContentValues message(String eventId, int sequence, String text) {
        ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("dialogId", "d1");
        values.put("serverSequence", sequence);
        values.put("text", text);
        return values;
    }

    @Test
    public void batchInsertsOrUpdatesAndReportsRowIds() {
        Database messages = new Database(DbHelper.getInstance(RuntimeEnvironment.getApplication()), "messages");
        String where = "dialogId = ? AND serverSequence = ?";
        // No row matches yet, so this inserts and returns the new row id (above 0); the same call
        // again finds the row, updates text to hello and returns -1.
        assertTrue(messages.insertOrUpdate(message("e1", 1, "hi"), message("e1", 1, "hi"), where, new String[]{"d1", "1"}) > 0);
        assertEquals(-1, messages.insertOrUpdate(message("e1", 1, "hello"), message("e1", 1, "hello"), where, new String[]{"d1", "1"}));

        List<Long> reported = new ArrayList<>();
        Command create = new CreateCommand(message("e2", 2, "second"));
        Command upsert = new InsertOperation(message("e1", 1, "again"), message("e1", 1, "again"), where, new String[]{"d1", "1"});
        create.setOnInsertListener(reported::add);
        upsert.setOnInsertListener(reported::add);
        // Runs in list order: e2 is inserted, the e1 upsert updates the existing row (reporting -1
        // as entry 1), then e2's text becomes edited.
        messages.applyBatch(Arrays.asList(create, upsert, new UpdateCommand(message("e2", 2, "edited"), "eventId=?", new String[]{"e2"})));

        assertEquals(-1L, (long) reported.get(1));
        try (Cursor cursor = messages.rawQuery("SELECT _id, text FROM messages WHERE serverSequence >= ? ORDER BY serverSequence", 1)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("again", cursor.getString(1));
            cursor.moveToNext();
            // The e2 row created first in the batch is the one the UpdateCommand later edited, and
            // its _id equals the row id the CreateCommand reported.
            assertEquals((long) reported.get(0), cursor.getLong(0));
            assertEquals("edited", cursor.getString(1));
        }
    }
}
