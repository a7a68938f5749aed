/*
 * Counts app sessions across launches with one shared instance: start loads the stored count, and
 * stop adds one and writes it back.
 */
package com.dc.donut.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.dc.donut.app.global.CommonTasksManager;
import com.dc.donut.app.global.GlobalInitializer;

/**
 * Keeps a persisted count of Donut sessions.
 * 
 */
public class DonutSessionManager extends CommonTasksManager {

	private static DonutSessionManager instance;
	private final Context context;
	private int count;
	private static final String DONUT_SESSION_COUNT = "DONUT_SESSION_COUNT";

	public synchronized static DonutSessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new DonutSessionManager(context);
		}
		return instance;
	}

	private DonutSessionManager(Context context) {
		super(true);
		this.context = context;
		// -1 means start has not yet loaded the stored count.
		count = -1;
	}

	@Override
	protected void start() {
		count = GlobalInitializer.getPreferences(context).getInt(DONUT_SESSION_COUNT, 0);
	}

	@Override
	protected void stop() {
		SharedPreferences prefs = GlobalInitializer.getPreferences(context);
		// For example, start loads a stored 3, then stop makes it 4 and saves it with apply, which
		// writes asynchronously.
		count++;
		prefs.edit().putInt(DONUT_SESSION_COUNT, count).apply();
	}
	
	public int getSessionCount() {
		return count;
	}
}
