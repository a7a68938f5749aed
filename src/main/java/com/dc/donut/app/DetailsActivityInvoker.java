/*
 * Opens the details screen for a thread: PollActivity for polls, DetailsActivity otherwise. Both
 * get the thread id and the launching activity's simple class name as extras; a null thread shows
 * a toast instead.
 */
package com.dc.donut.app;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.dc.donut.client.inmessage.db.ThreadDao;

public class DetailsActivityInvoker {

	public static final String THREAD_ID_EXTRA = "threadId";
	public static final String CALL_SOURCE = "CALL_SOURCE";
	/**
	 * Set by a details screen in onStart and cleared in its onStop; null when no details screen is
	 * open.
	 */
	public static String CURRENT_OPEN_THREAD_ID = null;

	public static void invoke(FragmentActivity sourceActivity, ThreadDao threadDao) {
		if (threadDao == null) {
			UiHelper.displayShortToast(R.string.thread_missing_msg, sourceActivity);
		} else {
			Intent intent;
			if (threadDao.isPoll()) {
				intent = new Intent(sourceActivity, PollActivity.class);
			} else {
				intent = new Intent(sourceActivity, DetailsActivity.class);
			}
			intent.putExtra(DetailsActivityInvoker.THREAD_ID_EXTRA, threadDao.getThreadId());
			intent.putExtra(CALL_SOURCE, sourceActivity.getClass().getSimpleName());
			sourceActivity.startActivity(intent);
		}
	}

}
