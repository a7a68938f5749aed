/*
 * Stores reply mappings as rows of a REPLY_MAPPING SQLite table that hold only a thread id. add
 * writes all the given mappings in one transaction, replacing rows that conflict. It then notifies
 * observers of the all-threads URI. get looks up the first row for a thread id and turns it into a
 * ReplyMappingDao through transform.
 */
package com.dc.donut.app.data.replymapping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dc.donut.app.data.common.ObservedUrls;
import com.dc.donut.client.inmessage.db.ReplyMappingDao;
import com.dc.donut.client.inmessage.db.ReplyMappingManager;

public class SqliteReplyMappingManager implements ReplyMappingManager {

    private static final String TAG = SqliteReplyMappingManager.class.getSimpleName();
    private static final String TABLE = "REPLY_MAPPING";
    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final ContentResolver contentResolver;

    public SqliteReplyMappingManager(SQLiteOpenHelper sqLiteOpenHelper, ContentResolver resolver) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.contentResolver = resolver;
    }

    @Override
    public void add(ReplyMappingDao... replyMappingDaos) {
        int length = replyMappingDaos.length;
        SQLiteDatabase writableDatabase = sqLiteOpenHelper.getWritableDatabase();
        // The elapsed time is logged in milliseconds, truncated by two integer divisions; for
        // example, 2,500,000 ns becomes 2500 µs and then 2 ms.
        final long start = System.nanoTime();
        // Batching every insert in one transaction makes the rows commit together, because
        // endTransaction commits only after setTransactionSuccessful has been called.
        writableDatabase.beginTransaction();

        for (ReplyMappingDao replyMappingDao : replyMappingDaos) {
            // The capacity is 1 because only the THREAD_ID column is written.
            ContentValues values = new ContentValues(1);
            values.put("THREAD_ID", replyMappingDao.getThreadId());
            // With CONFLICT_REPLACE, a row that violates a constraint on an existing row replaces
            // that row instead of failing the insert.
            writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();

        // The notification comes after the commit, so observers that re-query see the new rows.
        contentResolver.notifyChange(ObservedUrls.ALL_THREADS, null);

        Log.i(TAG, "Records count: " + length + " time: " + ((System.nanoTime() - start) / 1000) / 1000);
    }


    @Override
    public ReplyMappingDao get(String threadId) {
        // The thread id is passed as a bound argument, and try-with-resources closes the cursor on
        // every path.
        try (Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(true, TABLE, null,
                "THREAD_ID = ? ", new String[]{
                        threadId}, null, null, null, null)) {

            // Only the first matching row is read, and null is returned when no row matches.
            if (cursor.moveToNext()) {
                return transform(cursor);
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the THREAD_ID column by name, so the cursor must include that column; it is static and
     * public so other queries can map rows.
     */
    public static ReplyMappingDao transform(Cursor cursor) {
        ReplyMappingDao replyMappingDao = new ReplyMappingDao();
        replyMappingDao.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        return replyMappingDao;
    }

}
