/*
 * Feeds raw server-event JSON into the InMessageProcessor and inspects the NotificationManager
 * shadow to see what was posted. ev() turns single-quoted payloads into JSON and wraps each one as
 * the serializedEvent string of an envelope with an event type. The tests expect at most one
 * system notification at a time, and they rely on DetailsActivityInvoker.CURRENT_OPEN_THREAD_ID,
 * static state that suppresses notifications for the thread being read.
 */
package com.dc.donut.app.notifs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.DetailsActivityInvoker;
import com.dc.donut.app.TitlesActivity;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.inmessage.InMessageProcessor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * System notifications raised by server events, as NotifBuilder builds them for the app.
 */
public class NotifBuilderTest extends AppTestSupport {

	private InMessageProcessor processor;
	private ShadowNotificationManager shown;

	@Before
	public void setUp() {
		GlobalInitializer.initialize();
		processor = Providers.getInMessageProcessor(context);
		// Shadow of the notification manager, whose size counts the notifications currently
		// posted.
		shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void threadNotificationOpensNotificationsExceptForTheThreadBeingRead() throws Exception {
		// The postMessageMarker 'today' is appended after the quoted message, giving "Ann replied
		// on \"hi\" today".
		processor.process(notification("n1", "t1", 1000, ",'postMessageMarker':'today'"));
		assertEquals(1, shown.size());
		Notification notification = shown.getAllNotifications().get(0);
		assertEquals("Ann replied on \"hi\" today", shadowOf(notification).getContentText().toString());
		// The content intent carries a stack: TitlesActivity at the bottom and
		// NotificationActivity on top, allowed to redirect.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(TitlesActivity.class.getName(), stack[0].getComponent().getClassName());
		Intent opens = stack[stack.length - 1];
		assertEquals(NotificationActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra(NotificationActivity.CAN_REDIRECT, false));

		// Cleared first so that the counts below reflect only the events that follow.
		Providers.getSystemNotificationBuilder(context).clearNotification();
		DetailsActivityInvoker.CURRENT_OPEN_THREAD_ID = "t1";
		// n2 belongs to the thread marked open and posts nothing; n3 on another thread posts one
		// notification.
		processor.process(notification("n2", "t1", 2000, ""));
		assertEquals(0, shown.size());
		processor.process(notification("n3", "t2", 3000, ""));
		assertEquals(1, shown.size());
	}

	@Test
	public void simpleNotificationOpensTheFeedWithTheNewestMessage() throws Exception {
		// Two simple notifications in one process call give a single notification that shows the
		// later message.
		processor.process(simple("first"), simple("Polls are here"));
		assertEquals(1, shown.size());
		Notification notification = shown.getAllNotifications().get(0);
		assertEquals("Polls are here", shadowOf(notification).getContentText().toString());
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		Intent opens = stack[stack.length - 1];
		assertEquals(TitlesActivity.class.getName(), opens.getComponent().getClassName());
		// A simple notification opens the feed directly and carries no CAN_REDIRECT extra.
		assertFalse(opens.hasExtra(NotificationActivity.CAN_REDIRECT));
	}

	@Test
	public void clearedWhenNothingIsUnread() throws Exception {
		// Two unread threads share one notification, which disappears only after both have been
		// marked read.
		processor.process(notification("n1", "t1", 1000, ""), notification("n2", "t2", 2000, ""));
		assertEquals(1, shown.size());
		Providers.getNotificationProvider(context).markReadForThread("t1");
		assertEquals(1, shown.size());
		Providers.getNotificationProvider(context).markReadForThread("t2");
		assertEquals(0, shown.size());
	}

	/**
	 * extra is spliced in right after the timestamp, so a non-empty one must begin with a comma.
	 */
	private static String notification(String id, String threadId, long timestamp, String extra) throws Exception {
		return ev("notification", "{'notification':{'notifId':'" + id + "','threadId':'" + threadId
				+ "','messageMarker':'replied on','message':'hi','fromUser':{'userId':'u1','userName':'Ann'},'timestamp':"
				+ timestamp + extra + "}}");
	}

	private static String simple(String message) throws Exception {
		return ev("simpleNotification", "{'simpleNotification':{'message':'" + message + "'}}");
	}

	private static String ev(String type, String payload) throws Exception {
		// serializedEvent is put as a string, so the inner JSON is escaped inside the envelope.
		return new JSONObject().put("event", type).put("serializedEvent", payload.replace('\'', '"')).toString();
	}
}
