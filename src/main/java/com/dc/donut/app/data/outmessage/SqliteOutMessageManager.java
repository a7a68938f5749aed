/*
 * Keeps a SQLite queue of outgoing client events in the OUT_MESSAGE table. add writes a row for
 * each event, except three event types whose existing row is overwritten in place. delete removes
 * a row by its unique id once it is no longer pending. getAll reads the queue back ordered by
 * CREATED_ON, and transform turns the current cursor row into a ClientEvent.
 */
package com.dc.donut.app.data.outmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.outmessage.db.OutMessageDao;
import com.dc.donut.model.AuthToken;
import com.dc.donut.model.ClientEvent;

public class SqliteOutMessageManager implements OutMessageProvider {

    private static final String TABLE_NAME = "OUT_MESSAGE";

    private final SQLiteOpenHelper sqLiteOpenHelper;

    public SqliteOutMessageManager(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    @Override
    public void add(OutMessageDao outMessageDao) {
        ContentValues values = new ContentValues(1);
        values.put("EVENT_UNIQUE_ID", outMessageDao.getEventUniqueId());
        values.put("EVENT_TYPE", outMessageDao.getEventType());
        values.put("EVENT", outMessageDao.getSerializedEvent());
        values.put("AUTH", JsonFactory.serialize(outMessageDao.getAuthToken()));
        values.put("CREATED_ON", JsonFactory.serialize(outMessageDao.getCreatedOn()));
        // For these event types only the latest pending message is kept
        switch (outMessageDao.getEventType()) {
            // Each of these cases routes to update, which overwrites the row of the same type,
            // unique id included. Example: two locationUpdate adds leave one row carrying the
            // second message's id and content.
            case "locationUpdate" :
                update(values, outMessageDao.getEventType());
                return;
            case "syncThreads" :
                update(values, outMessageDao.getEventType());
                return;
            case "fullSync" :
                update(values, outMessageDao.getEventType());
                return;
        }

        // Any other event type gets its own row; a row that clashes on a unique constraint is
        // replaced rather than failing the insert.
        sqLiteOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Overwrites every row whose EVENT_TYPE equals event; only when none matched, so the type is
     * not yet queued, does it insert a new row.
     */
    private void update(ContentValues values, String event) {
        int rowsUpdated = sqLiteOpenHelper.getWritableDatabase().updateWithOnConflict(TABLE_NAME, values, "EVENT_TYPE = ? ",
                new String[] { event }, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowsUpdated == 0) {
            sqLiteOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    @Override
    public void delete(String eventUniqueId) {
        sqLiteOpenHelper.getWritableDatabase().delete(TABLE_NAME, "EVENT_UNIQUE_ID = ? ", new String[] { eventUniqueId });
    }

    @Override
    public Cursor getAll() {
        // Distinct rows, all columns, ordered by the stored CREATED_ON text.
        return sqLiteOpenHelper.getReadableDatabase().query(true, TABLE_NAME, null, null, null, null, null, "CREATED_ON", null);
    }

    /**
     * Reads the row the cursor is currently on, so the caller must move it onto a row first;
     * CREATED_ON is not copied into the event.
     */
    public static ClientEvent transform(Cursor cursor) {
        ClientEvent clientEvent = new ClientEvent();
        clientEvent.setEventUniqueId(cursor.getString(cursor.getColumnIndex("EVENT_UNIQUE_ID")));
        clientEvent.setEvent(cursor.getString(cursor.getColumnIndex("EVENT_TYPE")));
        clientEvent.setSerializedEvent(cursor.getString(cursor.getColumnIndex("EVENT")));
        clientEvent.setAuthToken(JsonFactory.deserialize(cursor.getString(cursor.getColumnIndex("AUTH")), AuthToken.class));
        return clientEvent;
    }
}
