/*
 * Keeps one vote status string per thread id in SQLite. `add` writes a batch of records inside a
 * single transaction, `get` returns the stored record or null when there is none, and `delete`
 * drops a thread's rows. `transform` maps a cursor row back into a record and is shared by `get`.
 */
package com.dc.donut.app.data.threadvote;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dc.donut.client.inmessage.db.ThreadVoteStatusDao;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusManager;

public class SqliteThreadVoteStatusManager implements ThreadVoteStatusManager {

    private static final String TAG = SqliteThreadVoteStatusManager.class.getSimpleName();

    private static final String TABLE = "THREAD_VOTE_MAPPING";

    private final SQLiteOpenHelper sqLiteOpenHelper;

    public SqliteThreadVoteStatusManager(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    @Override
    public void add(ThreadVoteStatusDao... threadVoteStatusDaos) {
        SQLiteDatabase database = sqLiteOpenHelper.getWritableDatabase();
        long startTime = System.nanoTime();
        // Batching every insert into one transaction commits them together; `endTransaction`
        // commits only because `setTransactionSuccessful` ran first, otherwise it rolls the batch
        // back.
        database.beginTransaction();
        for (ThreadVoteStatusDao threadVoteStatusDao : threadVoteStatusDaos) {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("THREAD_ID", threadVoteStatusDao.getThreadId());
            contentValues.put("VOTE_STATUS", threadVoteStatusDao.getVoteStatus());
            // On a uniqueness conflict the existing row is replaced, so re-adding a thread's vote
            // overwrites its old status.
            database.insertWithOnConflict(TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Elapsed nanoseconds are divided by 1000 twice to give whole milliseconds, for example
        // 2,700,000 ns becomes 2 ms, because integer division truncates.
        Log.i(TAG, "Records count: " + threadVoteStatusDaos.length + " time: " + (System.nanoTime() - startTime) / 1000 / 1000);
    }

    @Override
    public void delete(String threadId) {
        SQLiteDatabase database = sqLiteOpenHelper.getWritableDatabase();
        database.delete(TABLE, "THREAD_ID = ? ", new String[]{threadId});
    }

    @Override
    public ThreadVoteStatusDao get(String threadId) {
        try (Cursor cursor = sqLiteOpenHelper.getReadableDatabase()
                                             .query(true, TABLE, null, "THREAD_ID = ? ", new String[]{threadId}, null, null, null, null)) {
            if (cursor.moveToNext()) {
                return transform(cursor);
            } else {
                // null means the thread has no stored vote; `VoteButtons` then leaves both toggles
                // unchecked.
                return null;
            }
        }
    }

    /**
     * Reads columns by name, so the cursor must include THREAD_ID and VOTE_STATUS.
     */
    public static ThreadVoteStatusDao transform(Cursor cursor) {
        ThreadVoteStatusDao dao = new ThreadVoteStatusDao();
        dao.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        dao.setVoteStatus(cursor.getString(cursor.getColumnIndex("VOTE_STATUS")));
        return dao;
    }
}
