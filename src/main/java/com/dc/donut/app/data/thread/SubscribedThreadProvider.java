/*
 * Extends SubscribedThreadManager with cursor reads: all threads of one subscription type, and a
 * text filter.
 */
package com.dc.donut.app.data.thread;

import android.database.Cursor;

import com.dc.donut.client.inmessage.db.SubscribedThreadManager;

public interface SubscribedThreadProvider extends SubscribedThreadManager{

    Cursor getAllThreads(String threadSubsType);

    Cursor filter(String filter);

}
