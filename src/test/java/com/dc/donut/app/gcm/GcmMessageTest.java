/*
 * Delivers GCM pushes as ordered broadcasts with the receive action, runs by hand each service the
 * receiver started, then checks the result in the database, in the notification manager or in the
 * outgoing queue. A reply is stored only when signed in, a simple notification is shown in either
 * state, and a deleted_messages push queues a sync only when signed in. Each push that starts the
 * service needs its own runGcmService call, made in the order the pushes were sent, since each
 * call takes the next intent from the started-service queue.
 */
package com.dc.donut.app.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.ReplyEvent;
import com.dc.donut.model.ServerEvent;
import com.dc.donut.model.SimpleNotification;
import com.dc.donut.model.SimpleNotificationEvent;
import com.dc.donut.model.SyncThreadsEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Job 15: server events pushed through GCM, GcmMessageReceiver -> GcmMessageService. */
public class GcmMessageTest extends AppTestSupport {

	/**
	 * Set before each test and read through its shadow to count and inspect the posted
	 * notifications.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() {
		GlobalInitializer.initialize();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void serverEventPushedThroughGcmReachesTheDatabase() throws Exception {
		signIn(AuthProvider.google);
		receive(message(serverEvent("reply", reply())));
		runGcmService(null);
		// The service may finish its work off the calling thread, so the test polls until the one
		// reply row for t1 appears instead of checking once.
		waitFor(() -> replyCount() == 1);
	}

	@Test
	public void simpleNotificationIsShownEvenSignedOutWhileOtherEventsAreIgnored() throws Exception {
		// Signed out here: the reply push must be dropped while the notification push gets
		// through.
		receive(message(serverEvent("reply", reply())));
		receive(message(serverEvent("simpleNotification", simpleNotification("Donut has news"))));
		// One service handles both, in order, as Android runs a started IntentService.
		ServiceController<GcmMessageService> service = runGcmService(null);
		// The second start reuses the created service with start id 2, taking the second intent
		// from the queue.
		runGcmService(service);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Donut has news", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The reply, handled first, left no row because no user was signed in.
		assertEquals(0, replyCount());
	}

	@Test
	public void deletedMessagesRequestASyncWhenSignedIn() throws Exception {
		Intent deleted = new Intent().putExtra("message_type", "deleted_messages");
		// No service is run in this test, so any sync request must be queued while the broadcast
		// is handled; signed out, nothing is queued.
		receive(deleted);
		assertEquals(0, queued().size());

		signIn(AuthProvider.google);
		receive(new Intent().putExtra("message_type", "deleted_messages"));
		List<ClientEvent> queued = queued();
		// A single event, so the earlier signed-out push left nothing behind.
		assertEquals(1, queued.size());
		assertEquals("syncThreads", queued.get(0).getEvent());
		assertEquals(-1, JsonFactory.deserialize(queued.get(0).getSerializedEvent(), SyncThreadsEvent.class).getLastSyncTime());
	}

	/** Delivers a push as the system does: an ordered broadcast to the manifest's receiver. */
	private void receive(Intent push) {
		// Action, category and package match the receive filter and keep delivery inside this app;
		// idle then runs the delivery on the main looper.
		push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
				.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(push, null);
		idle();
	}

	private ServiceController<GcmMessageService> runGcmService(ServiceController<GcmMessageService> running) {
		// Takes the next intent from the application's started-service queue; if the receiver
		// started nothing, the intent is null and the next line throws.
		Intent intent = shadowOf((Application) context).getNextStartedService();
		assertEquals(GcmMessageService.class.getName(), intent.getComponent().getClassName());
		if (running == null) {
			// create, then startCommand with flags 0 and start id 1, as for a service's first
			// start.
			return Robolectric.buildService(GcmMessageService.class, intent).create().startCommand(0, 1);
		}
		return running.withIntent(intent).startCommand(0, 2);
	}

	private static Intent message(ServerEvent event) {
		// The serverEvent extra holds the whole ServerEvent as JSON, whose serializedEvent field
		// holds the inner event as JSON again.
		return new Intent().putExtra("serverEvent", JsonFactory.serialize(event));
	}

	private static ServerEvent serverEvent(String type, Object event) {
		ServerEvent serverEvent = new ServerEvent();
		serverEvent.setEvent(type);
		serverEvent.setSerializedEvent(JsonFactory.serialize(event));
		return serverEvent;
	}

	private static ReplyEvent reply() {
		ChatThreadReply reply = new ChatThreadReply();
		reply.setThreadId("t1");
		reply.setReplyId("r1");
		reply.setMsgText("Pushed reply");
		reply.setFromUserId("u2");
		reply.setTimestamp(System.currentTimeMillis());
		ReplyEvent event = new ReplyEvent();
		event.setReply(reply);
		return event;
	}

	private static SimpleNotificationEvent simpleNotification(String text) {
		SimpleNotification notification = new SimpleNotification();
		notification.setMessage(text);
		SimpleNotificationEvent event = new SimpleNotificationEvent();
		event.setSimpleNotification(notification);
		return event;
	}

	private int replyCount() {
		// The row count is the number of replies stored for t1, and the try block closes the
		// cursor.
		try (Cursor cursor = Providers.getThreadReplyManager(context).getReplies("t1")) {
			return cursor.getCount();
		}
	}
}
