/*
 * Persists in-app notifications in the NOTIFICATIONS table and exposes them both as mapped objects
 * and as live cursors. The writes, add and the mark-read variants, end in notifyChange, which
 * posts on the single notifications URI that getAll registers on its cursors, so any open listing
 * re-queries. notifyChange then clears the system notification once no unread rows remain. The
 * FROM_USER column holds the sender as JSON, written by add and decoded by transform.
 */
package com.dc.donut.app.data.notif;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.NotificationDao;
import com.dc.donut.model.ChatUser;

import java.util.Date;

public class SqliteNotificationManager implements NotificationProvider {

    private static final String TAG = SqliteNotificationManager.class.getSimpleName();
    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final ContentResolver contentResolver;
    private final Context context;
    private static final String TABLE_NAME = "NOTIFICATIONS";

    public SqliteNotificationManager(Context context,
                                     SQLiteOpenHelper sqLiteOpenHelper,
                                     ContentResolver contentResolver) {
        this.context = context;
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.contentResolver = contentResolver;
    }

    @Override
    public void add(NotificationDao... notificationDaos) {
        SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();

        long startTime = System.nanoTime();
        sqLiteDatabase.beginTransaction();

        for (NotificationDao daoModel : notificationDaos) {
            ContentValues values = new ContentValues(10);
            values.put("_id", daoModel.getNotifId());
            values.put("THREAD_ID", daoModel.getThreadId());
            values.put("NOTIF_TEXT_MARKER", daoModel.getNotifTextMarker());
            values.put("POST_NOTIF_TEXT_MARKER", daoModel.getPostNotifTextMarker());
            values.put("NOTIF_TEXT", daoModel.getNotifText());
            values.put("FROM_USER", JsonFactory.serialize(daoModel.getFromUser()));
            // CREATED_ON is stored as epoch milliseconds, so getCreatedOn() must not return null
            // or the getTime call throws a NullPointerException. getAll sorts on this number.
            values.put("CREATED_ON", daoModel.getCreatedOn().getTime());
            values.put("IS_READ", daoModel.getIsRead());

            // A row that breaks a unique constraint, such as a repeated key, replaces the stored
            // row instead of failing the insert.
            sqLiteDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();

        Log.i(TAG, "Records count: " + notificationDaos.length + " time: " + ((System.nanoTime() - startTime) / 1000 / 1000));

        // An empty batch skips notifyChange, which avoids both an observer wake-up and the
        // unread-count query.
        if (notificationDaos.length > 0) {
            notifyChange();
        }
    }

    @Override
    public void markRead(String notifId) {
        markReadInternal("_id = ? ", new String[]{ notifId });
    }

    @Override
    public void markReadForThread(String threadId) {
        markReadInternal("THREAD_ID = ? ", new String[]{ threadId });
    }

    @Override
    public void markReadAll() {
        markReadInternal(null, null);
    }

    /**
     * A null predicate with null parameters makes SQLite update every row, which is how
     * markReadAll works. notifyChange runs even when no row matched.
     */
    private void markReadInternal(String predicate, String[] parameters){
        SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();

        ContentValues values = new ContentValues(1);
        values.put("IS_READ", 1);

        sqLiteDatabase.update(TABLE_NAME, values, predicate, parameters);

        notifyChange();
    }

    @Override
    public Cursor getAll(boolean readToo) {
        String predicate = null;
        // With readToo false only unread rows (IS_READ = 0) are listed. With true there is no
        // WHERE clause.
        if (!readToo) {
            predicate = "IS_READ = 0";
        }

        // Returns distinct rows, newest CREATED_ON first, capped at 200. The caller owns the
        // returned cursor and must close it.
        Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(true, TABLE_NAME, null, predicate, null, null, null, "CREATED_ON desc", "200");
        // Registering the notifications URI lets the cursor learn of the changes that notifyChange
        // posts.
        register(cursor);
        return cursor;
    }

    @Override
    public NotificationDao get(String threadId, String notifTextMarker, String notifText, ChatUser fromUser) {
        String predicate = "THREAD_ID = ?  and NOTIF_TEXT_MARKER = ? and NOTIF_TEXT = ? and FROM_USER = ? ";
        // The sender is matched by its serialized JSON text, so a row is found only if serializing
        // fromUser yields exactly the stored string. The limit of "1" returns at most one record.
        String[] argument = new String[]{ threadId, notifTextMarker, notifText, JsonFactory.serialize(fromUser) };

        try (Cursor cursor = sqLiteOpenHelper.getReadableDatabase().query(true, TABLE_NAME, null,
                predicate, argument, null, null, null, "1")) {
            if (cursor.moveToNext()) {
                return transform(cursor);
            } else {
                return null;
            }
        }
    }

    private void notifyChange() {
        contentResolver.notifyChange(createUri(), null);

        // The unread listing is used only for its count and is closed at once. A count of zero
        // clears the system-level notification.
        try (Cursor cursor = getAll(false)) {
            if (cursor.getCount() == 0) {
                Providers.getSystemNotificationBuilder(context).clearNotification();
            }
        }
    }

    private void register(Cursor cursor){
        cursor.setNotificationUri(contentResolver, createUri());
    }

    /**
     * notifyChange and register both call this method, so cursors from getAll are told of every
     * change this class posts.
     */
    public static Uri createUri() {
        return Uri.parse("content://com.dc.donut/chat/notifications/");
    }

    /**
     * Reverses the column mapping of add: the JSON sender becomes a ChatUser again, epoch
     * milliseconds become a Date, and IS_READ is read as an int. The cursor must be on a row that
     * has all eight columns.
     */
    public static NotificationDao transform(Cursor cursor) {
        NotificationDao model = new NotificationDao();
        model.setNotifId(cursor.getString(cursor.getColumnIndex("_id")));
        model.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        model.setNotifTextMarker(cursor.getString(cursor.getColumnIndex("NOTIF_TEXT_MARKER")));
        model.setPostNotifTextMarker(cursor.getString(cursor.getColumnIndex("POST_NOTIF_TEXT_MARKER")));
        model.setNotifText(cursor.getString(cursor.getColumnIndex("NOTIF_TEXT")));
        model.setFromUser(JsonFactory.deserialize(cursor.getString(cursor.getColumnIndex("FROM_USER")), ChatUser.class));
        model.setCreatedOn(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_ON"))));
        model.setIsRead(cursor.getInt(cursor.getColumnIndex("IS_READ")));
        return model;
    }
}
