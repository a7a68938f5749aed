/*
 * Adds to the out-message manager a Cursor over all stored rows.
 */
package com.dc.donut.app.data.outmessage;

import android.database.Cursor;

import com.dc.donut.client.outmessage.db.OutMessageManager;

public interface OutMessageProvider extends OutMessageManager {

    Cursor getAll();
}
