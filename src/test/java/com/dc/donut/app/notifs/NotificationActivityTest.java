/*
 * Signs in with a location and two subscribed threads, then pushes notification events through the
 * InMessageProcessor and checks NotificationActivity. It covers the rows shown and their
 * backgrounds as read markers, white for unread and transparent for read, and when the screen
 * redirects straight to a thread. Tapping a system notification is imitated by launching the top
 * intent of its content PendingIntent. Rows load asynchronously, so the helpers poll with await().
 * await() idles and sleeps for up to 250 rounds and never fails by itself, so every await is
 * followed by an assertion.
 */
package com.dc.donut.app.notifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.DetailsActivity;
import com.dc.donut.app.PollActivity;
import com.dc.donut.app.R;
import com.dc.donut.app.TitlesActivity;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ChatUser;
import com.dc.donut.model.NotificationEvent;
import com.dc.donut.model.ServerEvent;
import com.dc.donut.model.SubscribeThreadEvent;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NotificationActivityTest extends AppTestSupport {

	/**
	 * ARGB values: opaque white, and zero for fully transparent.
	 */
	private static final int WHITE = 0xFFFFFFFF, TRANSPARENT = 0;
	private NotificationManager system;

	@Before
	public void signInWithThreads() throws Exception {
		GlobalInitializer.initialize();
		signInReady(AuthProvider.facebook, 48.8566, 2.3522, "Paris");
		SubscribeThreadEvent subscribe = new SubscribeThreadEvent();
		subscribe.getMyThreads().add(thread("a", "Coffee at the corner"));
		// Thread b carries poll options, and the redirect test expects such a thread to open in
		// PollActivity.
		ChatThread poll = thread("b", "Lunch: pizza or sushi?");
		poll.getPollOptions().put("Pizza", 1);
		poll.getPollOptions().put("Sushi", 2);
		subscribe.getMyThreads().add(poll);
		// Storing both threads lets notify() read each thread's start text as the notification
		// message.
		serverSends("subscribe", subscribe);
		system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Job 10: the system notification opens the list; tap opens the thread; clear all. */
	@Test
	public void readNotifications() throws Exception {
		// minutesAgo orders the news: Dan (1 minute ago) is the newest, then Cid, then Bob.
		notify("n1", "a", "Bob", "replied to", 3);
		notify("n2", "b", "Cid", "voted on", 2);
		notify("n3", "a", "Dan", "replied to", 1);
		assertEquals(1, shadowOf(system).size());
		Notification shown = shadowOf(system).getAllNotifications().get(0);
		assertEquals("Dan replied to \"Coffee at the corner\"", shadowOf(shown).getContentText());

		// two threads have news: the list shows, newest first, all unread (white)
		NotificationActivity screen = launch(NotificationActivity.class, tap(shown)).get();
		assertFalse(screen.isFinishing());
		// Opening the list removes the system notification.
		assertEquals(0, shadowOf(system).size());
		ListView list = (ListView) screen.findViewById(R.id.notifications_list);
		List<View> rows = awaitRows(list, "Dan replied to \"Coffee at the corner\"",
				"Cid voted on \"Lunch: pizza or sushi?\"", "Bob replied to \"Coffee at the corner\"");
		for (View row : rows) {
			assertEquals(WHITE, background(row));
		}

		// tapping Bob's news opens that thread and marks all of its news read
		list.performItemClick(rows.get(2), 2, list.getItemIdAtPosition(2));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("a", opened.getStringExtra("threadId"));
		// Rows are rebuilt from the adapter on every check, because the list reloads after the
		// change.
		await(() -> background(rows(list).get(0)) == TRANSPARENT);
		rows = rows(list);
		assertEquals(TRANSPARENT, background(rows.get(0)));
		assertEquals(WHITE, background(rows.get(1)));
		assertEquals(TRANSPARENT, background(rows.get(2)));
		assertEquals(1, unread());

		// Clear marks everything read, and the button is then removed from the screen.
		screen.findViewById(R.id.clear_notifications).performClick();
		await(() -> background(rows(list).get(1)) == TRANSPARENT);
		for (View row : rows(list)) {
			assertEquals(TRANSPARENT, background(row));
		}
		assertEquals(0, unread());
		assertNull("Clear is offered only while there is news", screen.findViewById(R.id.clear_notifications));
	}

	/** All unread news on one thread: the system notification leads straight to it; the bell does not. */
	@Test
	public void redirectOnlyWhenOneThreadHasNews() throws Exception {
		// Thread a's news is read before b gets two items, so only b has unread news and the tap
		// goes straight to PollActivity for b.
		notify("n1", "a", "Bob", "replied to", 5);
		Providers.getNotificationProvider(context).markReadForThread("a");
		notify("n2", "b", "Cid", "voted on", 2);
		notify("n3", "b", "Dan", "voted on", 1);

		NotificationActivity screen = launch(NotificationActivity.class,
				tap(shadowOf(system).getAllNotifications().get(0))).get();
		assertTrue(screen.isFinishing());
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(PollActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("b", opened.getStringExtra("threadId"));

		// Opened from the feed's bell, the screen stays and lists every item, read ones included,
		// with no redirect.
		TitlesActivity feed = launch(TitlesActivity.class, null).get();
		feed.findViewById(R.id.notifications).performClick();
		Intent bell = shadowOf(feed).getNextStartedActivity();
		screen = launch(NotificationActivity.class, bell).get();
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		awaitRows((ListView) screen.findViewById(R.id.notifications_list), "Dan voted on \"Lunch: pizza or sushi?\"",
				"Cid voted on \"Lunch: pizza or sushi?\"", "Bob replied to \"Coffee at the corner\"");
	}

	private void notify(String id, String threadId, String from, String marker, int minutesAgo) throws Exception {
		com.dc.donut.model.Notification notification = new com.dc.donut.model.Notification();
		notification.setNotifId(id);
		notification.setThreadId(threadId);
		notification.setFromUser(user(from));
		notification.setMessageMarker(marker);
		// The message is the subscribed thread's start text, so threadId must be one stored in
		// setup.
		notification.setMessage(Providers.getSubscribedThreadManager(context).get(threadId).getMsgText());
		// 60000L keeps the arithmetic in long.
		notification.setTimestamp(System.currentTimeMillis() - minutesAgo * 60000L);
		NotificationEvent event = new NotificationEvent();
		event.setNotification(notification);
		serverSends("notification", event);
	}

	/** The intent the system starts when the user taps the notification. */
	private static Intent tap(Notification notification) {
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		return intents[intents.length - 1];
	}

	private int unread() {
		// getAll(false) is used here as the unread items, and its row count is the unread total.
		try (Cursor cursor = Providers.getNotificationProvider(context).getAll(false)) {
			return cursor.getCount();
		}
	}

	private void serverSends(String type, Object event) throws Exception {
		ServerEvent serverEvent = new ServerEvent();
		serverEvent.setEvent(type);
		serverEvent.setSerializedEvent(JsonFactory.serialize(event));
		// The event is serialized into the envelope, and the envelope is serialized again for the
		// processor.
		Providers.getInMessageProcessor(context).process(JsonFactory.serialize(serverEvent));
	}

	private static ChatUser user(String name) {
		ChatUser user = new ChatUser();
		// The user id is the lowercased name.
		user.setUserId(name.toLowerCase());
		user.setAuthProvider("facebook");
		user.setUserName(name);
		return user;
	}

	private static ChatThread thread(String id, String text) {
		ChatThreadReply start = new ChatThreadReply();
		start.setThreadId(id);
		start.setMsgText(text);
		start.setFromUserId("u1");
		// Thread starts are an hour old, older than any notification in these tests.
		start.setTimestamp(System.currentTimeMillis() - 3600000);
		ChatThread thread = new ChatThread();
		thread.setThreadId(id);
		thread.setThreadStart(start);
		thread.setUpdatedOn(start.getTimestamp());
		return thread;
	}

	private static List<View> awaitRows(ListView list, String... texts) throws Exception {
		List<String> expected = java.util.Arrays.asList(texts);
		await(() -> texts(rows(list)).equals(expected));
		List<View> rows = rows(list);
		assertEquals(expected, texts(rows));
		return rows;
	}

	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so each row reflects the
			// current data.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** Each row as read: sender, then the notification text. */
	private static List<String> texts(List<View> rows) {
		List<String> texts = new ArrayList<>();
		for (View row : rows) {
			texts.add(((TextView) row.findViewById(R.id.from_user_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.notif_text)).getText());
		}
		return texts;
	}

	private static int background(View row) {
		// Assumes every row's background is a ColorDrawable; any other drawable makes the cast
		// throw.
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// At most 250 rounds of 20 ms, about 5 s, stopping as soon as the condition holds.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			idle();
			Thread.sleep(20);
		}
	}
}
