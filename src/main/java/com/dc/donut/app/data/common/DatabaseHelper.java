/*
 * Opens the app's SQLite file, builds twelve tables from raw SQL resources when the file is new,
 * and runs version-keyed raw scripts when the stored schema version is older. Every SQL resource
 * goes through execute, which reads the whole resource into one string for execSQL. Both getters
 * turn on write-ahead logging for handles opened through the base helper, except while a handle is
 * parked in initialDatabase. recreate drops and rebuilds the same tables, then asks the
 * out-message processor from Providers for a full sync, parking its handle first so code reached
 * from that sync gets it back from the getters.
 */
package com.dc.donut.app.data.common;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dc.donut.app.R;
import com.dc.donut.app.utils.IOUtils;

/**
 * The application database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Raising databaseVersion makes the base helper call onUpgrade with the old and new numbers on
     * the next open.
     */
    private static final String databaseName = "donut.db";
    private static final int databaseVersion = 18;

    private final Context context;
    private final Resources resources;

    /**
     * Non-null only while sendSyncEvent runs. While set, both getters return this handle instead
     * of opening through the helper, so code reached from inside onCreate/onUpgrade reuses the
     * database being set up rather than re-entering SQLiteOpenHelper, which rejects recursive
     * opens.
     */
    private SQLiteDatabase initialDatabase;
    
    public DatabaseHelper(Context context) {
        // A null cursor factory means queries return the platform's default cursors.
        super(context, databaseName, null, databaseVersion);
        this.context = context;
        resources = context.getResources();
    }

    /**
     * The base helper calls this only when the file has no schema yet, so an existing install
     * never reaches it and gets schema changes only through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating tables");
        createTables(db);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        if (initialDatabase != null) {
            db = initialDatabase;
        } else {
            db = super.getWritableDatabase();
            // Write-ahead logging lets reads run alongside a writer, and it is requested on every
            // call once the base helper has opened or reused its handle.
            db.enableWriteAheadLogging();
        }

        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        if (initialDatabase != null) {
            db = initialDatabase;
        } else {
            db = super.getReadableDatabase();
            db.enableWriteAheadLogging();
        }

        return db;
    }
    
    private void createTables(SQLiteDatabase db) {
        execute(db, R.raw.create_table_threads);
        execute(db, R.raw.create_table_thread_subscription);
        execute(db, R.raw.create_table_thread_reply);
        execute(db, R.raw.create_table_out_message);
        execute(db, R.raw.create_table_users_info);
        execute(db, R.raw.create_table_thread_vote_mapping);
        execute(db, R.raw.create_table_reply_mapping);
        execute(db, R.raw.create_table_mute_mapping);
        execute(db, R.raw.create_table_thread_poll_history);
        execute(db, R.raw.create_table_poll_response);
        execute(db, R.raw.create_table_notifications);
        execute(db, R.raw.create_table_opened_threads);
    }
    
    /**
     * execSQL runs a single statement that is not a SELECT, so each raw resource is expected to
     * hold exactly one such statement.
     */
    private void execute(SQLiteDatabase db, int sqlRes) {
        db.execSQL(IOUtils.toString(resources.openRawResource(sqlRes)));
    }

    /**
    * Deletes the Table contents
    * @param db
    *  The database.
    */
    public void deleteTableContents(SQLiteDatabase db) {
        // Empties every table that createTables builds but keeps the schema; the caller supplies
        // the handle, so any transaction around these deletes belongs to the caller.
        db.execSQL("DELETE FROM THREAD");
        db.execSQL("DELETE FROM THREAD_SUBSCRIPTION");
        db.execSQL("DELETE FROM THREAD_REPLY");
        db.execSQL("DELETE FROM OUT_MESSAGE");
        db.execSQL("DELETE FROM USERS_INFO");
        db.execSQL("DELETE FROM THREAD_VOTE_MAPPING");
        db.execSQL("DELETE FROM REPLY_MAPPING");
        db.execSQL("DELETE FROM MUTE_MAPPING");
        db.execSQL("DELETE FROM THREAD_POLL_HISTORY");
        db.execSQL("DELETE FROM POLL_RESPONSE");
        db.execSQL("DELETE FROM OPENED_THREADS");
        db.execSQL("DELETE FROM NOTIFICATIONS");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Visits every version from oldVersion through newVersion inclusive and runs the scripts
        // keyed to it; going from 16 to 18 visits 16, 17 and 18, and only case 17 executes,
        // running its two scripts.
        for (int i = oldVersion; i <= newVersion; i++) {
            switch(i) {
            case 17:
                execute(db, R.raw.upgrade_table_notifications);
                execute(db, R.raw.upgrade_table_opened_threads);
                break;

            default:
                break;
            }
        }

        Log.i(TAG, "Upgraded database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Recreates all tables.
     *
     * @param db
     *          The database.
     */
    private void recreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS THREAD");
        db.execSQL("DROP TABLE IF EXISTS THREAD_SUBSCRIPTION");
        db.execSQL("DROP TABLE IF EXISTS THREAD_REPLY");
        db.execSQL("DROP TABLE IF EXISTS OUT_MESSAGE");
        db.execSQL("DROP TABLE IF EXISTS USERS_INFO");
        db.execSQL("DROP TABLE IF EXISTS THREAD_VOTE_MAPPING");
        db.execSQL("DROP TABLE IF EXISTS REPLY_MAPPING");
        db.execSQL("DROP TABLE IF EXISTS MUTE_MAPPING");
        db.execSQL("DROP TABLE IF EXISTS THREAD_POLL_HISTORY");
        db.execSQL("DROP TABLE IF EXISTS POLL_RESPONSE");
        db.execSQL("DROP TABLE IF EXISTS NOTIFICATIONS");
        db.execSQL("DROP TABLE IF EXISTS OPENED_THREADS");
        Log.i(TAG, "Creating tables during upgrade");
        createTables(db);
        sendSyncEvent(db);
    }

    private void sendSyncEvent(SQLiteDatabase db) {
        // Parking the handle before fullSync makes the getters return it to anything the sync
        // reaches, and clearing it afterwards sends the getters back to the base helper.
        initialDatabase = db;
        Providers.getOutMessageProcessor(context).fullSync();
        initialDatabase = null;
    }
}
