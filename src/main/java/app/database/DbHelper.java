/*
 * Creates the messaging database file and its five tables in a single helper that the whole
 * process shares. Database objects take this helper along with a table name and open the writable
 * database through it. The schema is at version 1, and onUpgrade does nothing, so existing tables
 * are never altered.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The messaging tables. Enum columns hold ordinals, except dialog_type and channel_type, which hold
 * names. The history joins use unqualified column names, so each of those names stands in one
 * table only.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper instance;

    /**
     * synchronized so that concurrent first calls create only one helper. The application context
     * keeps the helper from holding an Activity.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DbHelper(Context context) {
        // Raising this version number would call onUpgrade, which changes nothing.
        super(context, "messaging.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT,"
                + " brand_id TEXT, target_id TEXT, state INTEGER, ttr_type INTEGER, request_id INTEGER,"
                + " close_reason INTEGER, start_timestamp INTEGER, end_timestamp INTEGER, csat_status INTEGER,"
                + " unread_msg_count INTEGER, concurrent_requests_counter INTEGER DEFAULT 0)");
        // Inserting a dialog_id that already exists deletes the old row and inserts a new one with
        // a new _id, so stored _id values of dialogs can go stale.
        db.execSQL("CREATE TABLE dialogs (_id INTEGER PRIMARY KEY AUTOINCREMENT, dialog_id TEXT UNIQUE ON CONFLICT REPLACE,"
                + " conversation_id TEXT, brand_id TEXT, target_id TEXT, dialog_type TEXT, channel_type TEXT,"
                + " state INTEGER, ttr_type INTEGER, assigned_agent_id TEXT, request_id INTEGER,"
                + " close_reason INTEGER, start_timestamp INTEGER, end_timestamp INTEGER,"
                + " last_server_sequence INTEGER, csat_status INTEGER, unread_msg_count INTEGER,"
                + " concurrent_requests_counter INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventId TEXT,"
                + " serverSequence INTEGER, dialogId TEXT, encryptVer INTEGER, text TEXT, contentType TEXT,"
                + " type INTEGER, status INTEGER, timeStamp INTEGER, originatorId TEXT, metadata TEXT)");
        // Without AUTOINCREMENT, SQLite may reuse a deleted _id here, unlike the other tables.
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY, originatorId TEXT, encryptVer INTEGER,"
                + " nickname TEXT, profileImage TEXT, description TEXT, firstName TEXT, lastName TEXT,"
                + " phoneNumber TEXT, userType INTEGER, email TEXT, coverImage TEXT)");
        // relatedMessageRowID holds a messages._id, and loadStatus holds an UploadState.Status
        // ordinal written by EventQueue.updateStatus.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, fileType TEXT, localUrl TEXT,"
                + " preview TEXT, loadStatus INTEGER, relatedMessageRowID INTEGER, swiftPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
