/*
 * Stores the option the user voted for in each poll thread in the POLL_RESPONSE table and reads it
 * back by thread id. Writes run in one transaction, then one change notification goes to the
 * all-threads URI so observers of thread lists can re-query. get returns a single response or
 * null, using transform to map the cursor row.
 */
package com.dc.donut.app.data.poll;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dc.donut.app.data.common.ObservedUrls;
import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.inmessage.db.PollResponseManager;

public class SqlitePollResponseManager implements PollResponseManager {

    private static final String TAG = SqlitePollResponseManager.class.getSimpleName();
    private static final String TABLE = "POLL_RESPONSE";

    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final ContentResolver contentResolver;

    public SqlitePollResponseManager(SQLiteOpenHelper sqLiteOpenHelper, ContentResolver contentResolver) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.contentResolver = contentResolver;
    }

    @Override
    public void add(PollResponseDao... pollResponseDaos) {
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        long startTime = System.nanoTime();
        db.beginTransaction();
        for (PollResponseDao pollResponseDao : pollResponseDaos) {
            ContentValues values = new ContentValues(1);
            values.put("THREAD_ID", pollResponseDao.getThreadId());
            values.put("VOTED_OPTION", pollResponseDao.getVotedOption());
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // Sent after the transaction ends, so observers re-query data that is already committed.
        contentResolver.notifyChange(ObservedUrls.ALL_THREADS, null);

        // Elapsed time in whole milliseconds: nanoseconds divided by one million with integer
        // division, so 2,500,000 ns logs as 2.
        Log.i(TAG, "Records count: " + pollResponseDaos.length + " time: " + ((System.nanoTime() - startTime) / 1000 / 1000));
    }

    @Override
    public PollResponseDao get(String threadId) {
        // The cursor is closed by try-with-resources after transform has already copied the row,
        // so the returned object does not depend on it.
        try (Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(true, TABLE,
                null, "THREAD_ID = ? ", new String[] { threadId }, null, null, null, null)) {
            // Only the first matching row is used; no match returns null.
            return cursor.moveToNext() ? transform(cursor) : null;
        }
    }

    /**
     * Maps the cursor's current row; the caller must have positioned the cursor on a row.
     */
    public static PollResponseDao transform(Cursor cursor) {
        PollResponseDao pollResponseDao = new PollResponseDao();
        pollResponseDao.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        pollResponseDao.setVotedOption(cursor.getString(cursor.getColumnIndex("VOTED_OPTION")));
        return pollResponseDao;
    }

}
