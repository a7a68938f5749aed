/*
 * Runs the in-message service under Robolectric and publishes server events to channels through a
 * Pubnub client, then polls the app's database and outgoing queue until the effects appear. Each
 * test starts the service through GlobalInitializer.startBackgroundServices, checks the intent
 * that call produced, and drives it with a ServiceController. The server field publishes in place
 * of the server and records every returned timetoken in the shared list, and the history test
 * derives its expected page bounds from that list. setUp must run initialize and signIn before any
 * service starts, and stopServer unsubscribes the publisher after each test.
 */
package com.dc.donut.app.inmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.replies.SqliteThreadReplyManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.login.LoginActivity;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.ThreadPollHistoryManager;
import com.dc.donut.client.inmessage.db.ThreadReplyDao;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.ReplyEvent;
import com.dc.donut.model.ServerEvent;
import com.dc.donut.model.SyncThreadsEvent;
import com.dc.donut.model.SyncThreadsFromServerEvent;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job 15: the signed-in user's PubNub channel, and a thread channel's history. */
public class InMessageServiceTest extends AppTestSupport {

	/**
	 * Publishes events in place of the server. It is shared by the tests in this class and
	 * unsubscribed after each one.
	 */
	private final Pubnub server = new Pubnub("", "", true);
	/**
	 * Filled from publish callbacks on the client's threads while the test thread reads it, hence
	 * the synchronized wrapper. The history test reads index 19 and index 24 as the 20th and 25th
	 * published message, so it relies on callbacks completing in publish order.
	 */
	private final List<Long> timetokens = Collections.synchronizedList(new ArrayList<Long>());

	@Before
	public void setUp() {
		GlobalInitializer.initialize();
		// The service subscribes to the channel "u1", which is why events published there reach
		// it.
		signIn(AuthProvider.facebook);
	}

	@After
	public void stopServer() {
		server.unsubscribeAll();
	}

	@Test
	public void freshLoginConnectSetsUpTheChannelAndServerEventsReachTheDatabase() throws Exception {
		// With the fresh-login flag set, the first connect queues "channelSetup" rather than
		// "syncThreads".
		LoginActivity.freshLogin(context, true);
		startInMessageService();
		// Waiting for the flag to clear as well as for the single queued event means the connect
		// handling has finished before the event type is read.
		waitFor(() -> queued().size() == 1 && !LoginActivity.isFreshLogin(context));
		assertEquals("channelSetup", queued().get(0).getEvent());

		// Published on "u1", the user's own channel, so this reply reaches the database only
		// through the subscription set up above.
		publish("u1", serverEvent("reply", reply("t1", "r1")));
		waitFor(() -> replies("t1").size() == 1);
		ThreadReplyDao stored = replies("t1").get(0);
		assertEquals("r1", stored.getReplyId());
		assertEquals("Reply r1", stored.getMsgText());
	}

	@Test
	public void laterConnectSyncsFromTheLastCompletedSync() throws Exception {
		// No sync has completed yet, so the first connect asks for everything with a last sync
		// time of -1.
		ServiceController<InMessageService> service = startInMessageService();
		waitFor(() -> queued().size() == 1);
		assertEquals(-1, lastSyncTime(queued().get(0)));

		// Part 1 of 1 completes batch "b1" at once, so its event time 12345 becomes the last
		// completed sync time.
		SyncThreadsFromServerEvent sync = new SyncThreadsFromServerEvent();
		sync.setBatchId("b1");
		sync.setTotalParts(1);
		sync.setCurrentPart(1);
		sync.setSyncEventTime(12345);
		publish("u1", serverEvent("syncEventFromServer", sync));
		waitFor(() -> StaticSyncStateManager.getLastCompletedSyncTime(context) == 12345);

		// After a restart the new connect must carry 12345. The queue still holds one event, so
		// the second syncThreads did not pile up beside the first.
		service.destroy();
		startInMessageService();
		waitFor(() -> lastSyncTime(queued().get(0)) == 12345);
		assertEquals(1, queued().size());
	}

	@Test
	public void historyPagesIntoTheDatabaseAndMovesThePollMark() throws Exception {
		// Each run gets a fresh channel name, so history left on the channel by earlier runs is
		// never read back.
		final String channel = "thread-" + System.nanoTime();
		for (int i = 1; i <= 25; i++) {
			publish(channel, serverEvent("reply", reply(channel, "r" + i)));
		}
		waitFor(() -> timetokens.size() == 25);
		// The poll's upper bound is the clock, so let it pass the last timetoken.
		waitFor(() -> System.currentTimeMillis() * 10000 > timetokens.get(24));

		final ThreadPollHistoryManager marks = Providers.getThreadPollHistoryManager(context);
		// -1 means the channel has never been polled.
		assertEquals(-1, marks.get(channel));
		final List<long[]> pages = Collections.synchronizedList(new ArrayList<long[]>());
		final AtomicBoolean done = new AtomicBoolean();
		// The first callback receives each history page and the second is called once paging has
		// ended.
		Providers.getMessagePoller(context).history(channel, new Callback() {
			@Override
			public void successCallback(String channel, Object message) {
				JSONArray page = (JSONArray) message;
				// Each page is recorded as its message count, its end timetoken at index 2, and
				// the poll mark as it stands once the page has been handled.
				pages.add(new long[]{page.optJSONArray(0).length(), page.optLong(2), marks.get(channel)});
			}
		}, new Callback() {
			@Override
			public void successCallback(String channel, Object message) {
				done.set(true);
			}
		});
		waitFor(done::get);

		// Worked case with 25 messages: page one holds 20 and ends at t20, and the mark becomes
		// t20 - 1. Page two therefore starts below t20 and returns messages 20 to 25 (6 of them),
		// with the mark set to t25. Page three is empty, reports 0, and leaves the mark alone.
		long t20 = timetokens.get(19);
		long t25 = timetokens.get(24);
		// A full page of 20 continues from one below its last timetoken, so that one comes again.
		assertArrayEquals(new long[]{20, t20, t20 - 1}, pages.get(0));
		assertArrayEquals(new long[]{6, t25, t25}, pages.get(1));
		assertArrayEquals(new long[]{0, 0, t25}, pages.get(2));
		assertEquals(3, pages.size());
		// Message 20 arrives twice, yet only 25 replies are stored, so a repeated reply id does
		// not add a row.
		assertEquals(25, replies(channel).size());
	}

	private ServiceController<InMessageService> startInMessageService() {
		// Cleared first so that getNextStartedService returns the service started by the call
		// below.
		shadowOf((Application) context).clearStartedServices();
		GlobalInitializer.startBackgroundServices(context);
		Intent intent = shadowOf((Application) context).getNextStartedService();
		assertEquals(InMessageService.class.getName(), intent.getComponent().getClassName());
		// Start flags 0 and start id 1, as the system would pass for a first start.
		return Robolectric.buildService(InMessageService.class, intent).create().startCommand(0, 1);
	}

	private void publish(String channel, Object serverEvent) throws Exception {
		// The callback's message is the publish timetoken, which is appended to the shared list.
		server.publish(channel, new JSONObject(JsonFactory.serialize(serverEvent)), new Callback() {
			@Override
			public void successCallback(String channel, Object timetoken) {
				timetokens.add((Long) timetoken);
			}
		});
	}

	/**
	 * The inner event is serialized to a JSON string and carried as a field of the envelope, so
	 * the payload is serialized twice.
	 */
	private static ServerEvent serverEvent(String type, Object event) {
		ServerEvent serverEvent = new ServerEvent();
		serverEvent.setEvent(type);
		serverEvent.setSerializedEvent(JsonFactory.serialize(event));
		return serverEvent;
	}

	/**
	 * Builds a reply from "u2" with the text "Reply " plus its id, which the first test checks
	 * after storage.
	 */
	private static ReplyEvent reply(String threadId, String replyId) {
		ChatThreadReply reply = new ChatThreadReply();
		reply.setThreadId(threadId);
		reply.setReplyId(replyId);
		reply.setMsgText("Reply " + replyId);
		reply.setFromUserId("u2");
		reply.setTimestamp(System.currentTimeMillis());
		ReplyEvent event = new ReplyEvent();
		event.setReply(reply);
		return event;
	}

	/**
	 * Fails unless the event is a syncThreads event, then decodes its inner payload.
	 */
	private static long lastSyncTime(ClientEvent event) {
		assertEquals("syncThreads", event.getEvent());
		return JsonFactory.deserialize(event.getSerializedEvent(), SyncThreadsEvent.class).getLastSyncTime();
	}

	private List<ThreadReplyDao> replies(String threadId) {
		List<ThreadReplyDao> replies = new ArrayList<>();
		// try-with-resources closes the cursor once every row has been mapped to a ThreadReplyDao.
		try (Cursor cursor = Providers.getThreadReplyManager(context).getReplies(threadId)) {
			while (cursor.moveToNext()) {
				replies.add(SqliteThreadReplyManager.transform(cursor));
			}
		}
		return replies;
	}
}
