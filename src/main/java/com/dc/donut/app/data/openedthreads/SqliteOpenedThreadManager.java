/*
 * Records opened chat threads in the OPENED_THREADS table, each with an open time and a bold flag.
 * add and update share the Upserter template: upsert builds each row's values, runs the per-row
 * write inside one transaction, commits, then posts one change on the all-threads URI. The
 * Inserter subclass inserts with replace, while the Updater subclass only rewrites rows whose
 * THREAD_ID already exists. Reads map one row back into an OpenedThreadDao, or return null when
 * the thread has no row.
 */
package com.dc.donut.app.data.openedthreads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dc.donut.app.data.common.ObservedUrls;
import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.client.inmessage.db.OpenedThreadManager;

public class SqliteOpenedThreadManager implements OpenedThreadManager {
    private static final String TAG = SqliteOpenedThreadManager.class.getSimpleName();
    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final ContentResolver contentResolver;
    private static final String TABLE = "OPENED_THREADS";

    public SqliteOpenedThreadManager(SQLiteOpenHelper sqLiteOpenHelper, ContentResolver contentResolver) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.contentResolver = contentResolver;
    }

    @Override
    public void add(OpenedThreadDao... openedThreadDao) {
        // Each call builds a fresh inner Upserter, which reaches the enclosing helper, TABLE and
        // notifyChange.
        new Inserter().upsert(openedThreadDao);
    }

    @Override
    public void update(OpenedThreadDao... openedThreadDao) {
        new Updater().upsert(openedThreadDao);
    }

    @Override
    public void delete(String threadId) {
        SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
        sqLiteDatabase.delete(TABLE, "THREAD_ID = ? ", new String[]{threadId});
        // The all-threads change is posted even if no row had the given thread id.
        notifyChange();
    }

    private void notifyChange(){
        contentResolver.notifyChange(ObservedUrls.ALL_THREADS, null);
    }

    @Override
    public OpenedThreadDao get(String threadId) {
        try (Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(true, TABLE, null, "THREAD_ID = ? ", new String[]{threadId}, null, null, null, null)) {
            if (cursor.moveToNext()) {
                return transform(cursor);
            } else {
                return null;
            }
        }
    }

    public static OpenedThreadDao transform(Cursor cursor) {
        // Only THREAD_ID and SHOULD_BOLD are read. SHOULD_BOLD comes back as the text that upsert
        // wrote, "true" or "false".
        return OpenedThreadDao.create(cursor.getString(cursor.getColumnIndex("THREAD_ID")),  cursor.getString(cursor.getColumnIndex("SHOULD_BOLD")));
    }

    /**
     * Template for batch writes, in which subclasses decide only how a prepared row reaches the
     * table.
     */
    private abstract class Upserter {

        protected final void upsert(OpenedThreadDao... openedThreadDaos) {
            SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();

            long startTime = System.nanoTime();
            sqLiteDatabase.beginTransaction();

            for(OpenedThreadDao daoModel : openedThreadDaos) {
                ContentValues values = new ContentValues(4);
                values.put("THREAD_ID", daoModel.getThreadId());
                values.put("OPENED_ON", daoModel.getOpenedOn().getTime());
                // The boolean is stored in its string form, e.g. true becomes "true", and
                // transform hands it back as that text.
                values.put("SHOULD_BOLD", String.valueOf(daoModel.isShouldBold()));

                execute(sqLiteDatabase, values, daoModel);
            }

            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();

            // One notification is sent per batch after the commit, even for an empty array.
            notifyChange();

            // Nanoseconds divided by 1000 twice give whole milliseconds.
            Log.i(TAG, "Records count: " + openedThreadDaos.length + " time: " + ((System.nanoTime() - startTime) / 1000 / 1000));
        }

        protected abstract void execute(SQLiteDatabase sqLiteDatabase, ContentValues values, OpenedThreadDao daoModel);
    }

    private final class Inserter extends Upserter {
        @Override
        protected final void execute(SQLiteDatabase sqLiteDatabase, ContentValues values, OpenedThreadDao daoModel) {
            sqLiteDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private final class Updater extends Upserter {
        @Override
        protected final void execute(SQLiteDatabase sqLiteDatabase, ContentValues values, OpenedThreadDao daoModel) {
            // An update touches only rows that match the thread id, so updating a thread that was
            // never added writes nothing. The values also set THREAD_ID to the same id again.
            sqLiteDatabase.updateWithOnConflict(TABLE, values, "THREAD_ID = ? ", new String[] { daoModel.getThreadId() }, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
