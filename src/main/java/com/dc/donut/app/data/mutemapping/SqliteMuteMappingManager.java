/*
 * Stores and removes per-thread mute records in the MUTE_MAPPING table, each row holding only a
 * thread id. Every write goes through the writable database from the shared SQLiteOpenHelper and
 * then posts a change on that thread's threadhead content URI, so observers of a thread header
 * re-query after the change lands. Reads return one mapped record, or null when the thread has no
 * row.
 */
package com.dc.donut.app.data.mutemapping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.dc.donut.client.inmessage.db.MuteMappingDao;
import com.dc.donut.client.inmessage.db.MuteMappingManager;

public class SqliteMuteMappingManager implements MuteMappingManager {
    private static final String TAG = SqliteMuteMappingManager.class.getSimpleName();
    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final ContentResolver contentResolver;
    private static final String TABLE = "MUTE_MAPPING";

    public SqliteMuteMappingManager(SQLiteOpenHelper sqLiteOpenHelper,
                                    ContentResolver contentResolver) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.contentResolver = contentResolver;
    }

    @Override
    public void add(MuteMappingDao... muteMappingDaos) {
        // Rows are written inside one transaction and committed before any notification is sent,
        // so observers that re-query see the whole batch at once.
        SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();

        long startTime = System.nanoTime();
        sqLiteDatabase.beginTransaction();


        for (MuteMappingDao daoModel : muteMappingDaos) {
            ContentValues values = new ContentValues(1);
            values.put("THREAD_ID", daoModel.getThreadId());
            // With CONFLICT_REPLACE, a row that breaks a unique constraint on the table replaces
            // the existing row instead of failing the insert.
            sqLiteDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();

        for (MuteMappingDao daoModel : muteMappingDaos) {
            contentResolver.notifyChange(Uri.parse("content://com.dc.donut/chat/threadhead/" + daoModel.getThreadId()), null);
        }

        // Elapsed nanoseconds are divided by 1000 twice to give whole milliseconds, e.g. 5,600,000
        // ns is logged as 5.
        Log.i(TAG, "Records count: " + muteMappingDaos.length + " time: " + ((System.nanoTime() - startTime) / 1000 / 1000));
    }


    @Override
    public MuteMappingDao get(String threadId) {
        try (Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(true, TABLE, null, "THREAD_ID = ? ", new String[]{threadId}, null, null, null, null)) {
            // Only the first matching row is mapped, and try-with-resources closes the cursor on
            // both paths.
            if (cursor.moveToNext()) {
                return transform(cursor);
            } else {
                return null;
            }
        }
    }


    @Override
    public void delete(String threadId) {
        SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
        sqLiteDatabase.delete(TABLE, "THREAD_ID = ? ", new String[]{threadId});
        // The change is posted even when no row matched the thread id.
        contentResolver.notifyChange(Uri.parse("content://com.dc.donut/chat/threadhead/" + threadId), null);
    }


    /**
     * The cursor must be positioned on a row whose columns include THREAD_ID.
     */
    public static MuteMappingDao transform(Cursor cursor) {
        MuteMappingDao daoModel = new MuteMappingDao();
        daoModel.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        return daoModel;
    }
}
