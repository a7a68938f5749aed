/*
 * Persists chat thread replies in the THREAD_REPLY table and serves them as Cursors that refresh
 * on change. Each reply is keyed by its reply id in the _id column and grouped by THREAD_ID. Every
 * write ends by notifying a per-thread content URI, and getReplies registers its cursor on that
 * same URI, so a cursor shown for a thread is told to re-query whenever add, either delete or
 * markSent touches that thread. transform maps one cursor row back to a ThreadReplyDao.
 */
package com.dc.donut.app.data.replies;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadReplyDao;
import com.dc.donut.model.ChatUser;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SqliteThreadReplyManager implements ThreadReplyProvider {

    private static final String TAG = SqliteThreadReplyManager.class.getSimpleName();
    private static final String TABLE_NAME = "THREAD_REPLY";

    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final ContentResolver contentResolver;

    public SqliteThreadReplyManager(SQLiteOpenHelper sqLiteOpenHelper, ContentResolver contentResolver) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.contentResolver = contentResolver;
    }

    @Override
    public void add(ThreadReplyDao... threadReplies) {
        // Collects each touched thread once, so five replies spread over two threads send two
        // notifications, not five.
        Set<String> changedThreadIds = new HashSet<>();

        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        long startTime = System.nanoTime();
        db.beginTransaction();
        try {
            for (ThreadReplyDao threadReplyDao : threadReplies) {
                ContentValues values = new ContentValues(10);
                values.put("THREAD_ID", threadReplyDao.getThreadId());
                values.put("_id", threadReplyDao.getReplyId());
                values.put("MSG_TEXT", threadReplyDao.getMsgText());
                values.put("FROM_USER_ID", threadReplyDao.getFromUserId());
                values.put("FROM_USER", JsonFactory.serialize(threadReplyDao.getFromUser()));
                // Stored as epoch milliseconds so that ordering by CREATED_ON in getReplies is
                // chronological.
                values.put("CREATED_ON", threadReplyDao.getCreatedOn().getTime());
                // Stored as the enum constant's name, which transform turns back with
                // SendStatus.valueOf.
                values.put("SEND_STATUS", threadReplyDao.getSendStatus().name());
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                changedThreadIds.add(threadReplyDao.getThreadId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Log.i(TAG, "Records count: " + threadReplies.length + " time: " + ((System.nanoTime() - startTime) / 1000 / 1000));

        // Notifications go out only after the transaction has finished, so observers see the
        // committed rows.
        for (String threadId : changedThreadIds) {
            notifyChange(threadId);
        }
    }

    @Override
    public void delete(String... threadIds) {
        Set<String> changedThreadIds = new HashSet<>();

        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        long startTime = System.nanoTime();
        db.beginTransaction();
        for (String threadId : threadIds) {
            db.delete(TABLE_NAME, "THREAD_ID = ? ", new String[] { threadId });
            changedThreadIds.add(threadId);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.i(TAG, "Records count: " + threadIds.length + " time: " + ((System.nanoTime() - startTime) / 1000 / 1000));

        for (String threadId : changedThreadIds) {
            notifyChange(threadId);
        }
    }

    @Override
    public void delete(String threadId, String replyId) {
        sqLiteOpenHelper.getWritableDatabase().delete(TABLE_NAME, "THREAD_ID = ? and " +
                "_id = ? ", new String[] { threadId, replyId });
        notifyChange(threadId);
    }

    @Override
    public Cursor getReplies(String threadId) {
        // Replies of one thread, oldest first.
        Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(true, TABLE_NAME,
                null, "THREAD_ID = ? ", new String[] { threadId }, null, null, "CREATED_ON", null);
        // Ties the cursor to the thread's URI so the notifyChange calls in this class invalidate
        // it.
        register(cursor, threadId);
        return cursor;
    }

    @Override
    public void markSent(String threadId, String replyId) {
        ContentValues values = new ContentValues();
        values.put("SEND_STATUS", SendStatus.sent.name());

        sqLiteOpenHelper.getWritableDatabase().update(TABLE_NAME, values, "THREAD_ID = ? and " +
                "_id = ? ", new String[] { threadId, replyId });
        notifyChange(threadId);
    }

    private void notifyChange(String threadId) {
        contentResolver.notifyChange(createUri(threadId), null);
    }

    private void register(Cursor cursor, String threadId) {
        cursor.setNotificationUri(contentResolver, createUri(threadId));
    }

    private Uri createUri(String threadId) {
        return Uri.parse("content://com.dc.donut/chat/thread/" + threadId);
    }

    /**
     * Expects the cursor on a row; valueOf throws IllegalArgumentException if SEND_STATUS holds a
     * name that is not a SendStatus constant.
     */
    public static ThreadReplyDao transform(Cursor cursor) {
        ThreadReplyDao threadReplyDao = new ThreadReplyDao();
        threadReplyDao.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        threadReplyDao.setReplyId(cursor.getString(cursor.getColumnIndex("_id")));
        threadReplyDao.setMsgText(cursor.getString(cursor.getColumnIndex("MSG_TEXT")));
        threadReplyDao.setFromUserId(cursor.getString(cursor.getColumnIndex("FROM_USER_ID")));
        threadReplyDao.setFromUser(JsonFactory.deserialize(cursor.getString(cursor.getColumnIndex("FROM_USER")), ChatUser.class));
        threadReplyDao.setCreatedOn(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_ON"))));
        threadReplyDao.setSendStatus(SendStatus.valueOf(cursor.getString(cursor.getColumnIndex("SEND_STATUS"))));
        return threadReplyDao;
    }

}
