/*
 * Stores one start timestamp per thread id in a SQLite table, using the database from the supplied
 * open helper. `add` writes a thread's timestamp, `get` reads it back and returns -1 when no row
 * exists, and `delete` removes the thread's rows.
 */
package com.dc.donut.app.data.threadpoll;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dc.donut.client.inmessage.db.ThreadPollHistoryDao;
import com.dc.donut.client.inmessage.db.ThreadPollHistoryManager;

public class SqliteThreadPollHistoryManager implements ThreadPollHistoryManager {

    private static final String TABLE = "THREAD_POLL_HISTORY";

    private final SQLiteOpenHelper sqLiteOpenHelper;

    public SqliteThreadPollHistoryManager(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    @Override
    public void add(String threadId, long startTimestamp) {
        SQLiteDatabase database = sqLiteOpenHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("THREAD_ID", threadId);
        contentValues.put("START_TIMESTAMP", startTimestamp);
        // CONFLICT_REPLACE makes an insert that hits a uniqueness conflict replace the old row
        // instead of failing, so a repeated add can overwrite a thread's earlier timestamp.
        database.insertWithOnConflict(TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public long get(String threadId) {
        try (Cursor cursor = sqLiteOpenHelper.getReadableDatabase()
                                             .query(true, TABLE, null, "THREAD_ID = ? ", new String[]{threadId}, null, null, null, null)) {
            // Only the first matching row is read, and the try-with-resources closes the cursor on
            // both return paths.
            if (cursor.moveToNext()) {
                return transform(cursor).getStartTimestamp();
            } else {
                // -1 marks "no row", so a caller can't tell it apart from a stored timestamp of
                // -1.
                return -1;
            }
        }
    }

    @Override
    public void delete(String threadId) {
        SQLiteDatabase database = sqLiteOpenHelper.getWritableDatabase();
        database.delete(TABLE, "THREAD_ID = ?", new String[]{threadId});
    }

    /**
     * Columns are looked up by name, so the cursor must contain both THREAD_ID and
     * START_TIMESTAMP; `get` passes a null projection, which returns every column.
     */
    public static ThreadPollHistoryDao transform(Cursor cursor) {
        ThreadPollHistoryDao dao = new ThreadPollHistoryDao();
        dao.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        dao.setStartTimestamp(cursor.getLong(cursor.getColumnIndex("START_TIMESTAMP")));
        return dao;
    }
}
