/*
 * Extends the reply manager contract with a per-thread Cursor of replies.
 */
package com.dc.donut.app.data.replies;

import android.database.Cursor;

import com.dc.donut.client.inmessage.db.ThreadReplyManager;

public interface ThreadReplyProvider extends ThreadReplyManager {

    Cursor getReplies(String threadId);
}
