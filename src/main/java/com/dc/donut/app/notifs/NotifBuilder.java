/*
 * Posts one system notification for an incoming thread event or a plain message, and cancels it on
 * request. The thread path builds the text from the sender, the marker and the quoted text, and
 * targets NotificationActivity with redirect allowed. The plain path targets TitlesActivity. Both
 * go through buildInternal, which sets sound, lights, vibration and a back stack, then posts under
 * one fixed ID. Because the ID is shared, each new notification replaces the previous one, and
 * clearNotification removes whichever is showing.
 */
package com.dc.donut.app.notifs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.DetailsActivityInvoker;
import com.dc.donut.app.R;
import com.dc.donut.app.TitlesActivity;
import com.dc.donut.client.inmessage.SystemNotificationBuilder;
import com.dc.donut.client.inmessage.db.NotificationDao;
import com.dc.donut.model.SimpleNotification;

public class NotifBuilder implements SystemNotificationBuilder {
	/**
	 * The same ID is used by both create paths and by clearNotification, so at most one of this
	 * builder's notifications is visible at a time.
	 */
	private static final int NOTIFICATION_ID = 1;
	private final Context context;

	public NotifBuilder(Context context) {
		this.context = context;
	}

	@Override
	public void createNotification(NotificationDao notificationDao) {
		// Nothing is posted for the thread the user already has open. getThreadId must be non-null
		// here, since equals is called on it.
		if (!notificationDao.getThreadId().equals(DetailsActivityInvoker.CURRENT_OPEN_THREAD_ID)) {
			Intent intent = new Intent(context, NotificationActivity.class);
			// Lets NotificationActivity skip the list and open the thread directly when all its
			// notifications come from one thread.
			intent.putExtra(NotificationActivity.CAN_REDIRECT, true);
			// Example: user "ann", marker "replied to", text "hi" and post marker "in Chat" give:
			// ann replied to "hi" in Chat.
			String notifHint = "" + notificationDao.getFromUser().getUserName() + " "
					+ notificationDao.getNotifTextMarker() + " \"" + notificationDao.getNotifText() + "\"";
			if (notificationDao.getPostNotifTextMarker() != null) {
				notifHint += " " + notificationDao.getPostNotifTextMarker();
			}
			// A SecurityException from building or posting is logged to Crashlytics and swallowed;
			// the SimpleNotification path does not catch it.
			try {
				buildInternal(intent, notifHint, NotificationActivity.class);
			} catch (SecurityException e) {
				Crashlytics.logException(e);
			}
		}
	}
	
	/**
	 * The parent stack of clazzToRedirectIfUnique is placed under the intent, so Back from the
	 * opened screen goes to its declared parent. Request code 0 with FLAG_UPDATE_CURRENT reuses
	 * one PendingIntent and replaces its extras with the newest intent's.
	 */
	private void buildInternal(Intent intent, CharSequence text, Class<? extends Activity> clazzToRedirectIfUnique) {
		Resources res = context.getResources();
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context).setSmallIcon(R.drawable.donut_system_notification)
						.setContentTitle(res.getString(R.string.system_notification_title)).setContentText(text);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(clazzToRedirectIfUnique);
		stackBuilder.addNextIntent(intent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(Notification.PRIORITY_HIGH);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// The LED is white, on for 500 ms and off for 2000 ms; the vibration pattern waits 500 ms,
		// then vibrates for 500 ms.
		mBuilder.setLights(Color.WHITE, 500, 2000);
		mBuilder.setVibrate(new long[] { 500, 500 });
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	@Override
	public void clearNotification() {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	@Override
	public void createNotification(SimpleNotification notification) {
		// No CAN_REDIRECT extra is added here, and TitlesActivity is both the target and the
		// source of the parent stack.
		Intent intent = new Intent(context, TitlesActivity.class);
		buildInternal(intent, notification.getMessage(), TitlesActivity.class);		
	}
}
