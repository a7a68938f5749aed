/*
 * Extends the notification store contract with a cursor-returning listing query.
 */
package com.dc.donut.app.data.notif;

import android.database.Cursor;

import com.dc.donut.client.inmessage.db.NotificationManager;

public interface NotificationProvider extends NotificationManager {
    Cursor getAll(boolean readToo);
}
