/*
 * Checks that OUT_MESSAGE rows, queued by the out-message processor or added straight to the
 * out-message manager, are published to the master channel by OutMessageService, then removed from
 * the queue and marked sent. A Pubnub client subscribed before each test turns every
 * master-channel message back into a ClientEvent and appends it to published. Tests poll that list
 * and the queue with waitFor rather than asserting as soon as the service starts.
 * runOutMessageService starts the service from the start Robolectric recorded, or from a fresh
 * intent. The retry test instead calls onHandleIntent directly with a replaced sender, so the
 * whole run ends on the test thread.
 */
package com.dc.donut.app.outmessage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.replies.SqliteThreadReplyManager;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.dc.donut.client.outmessage.db.OutMessageDao;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.Location;
import com.dc.donut.model.SyncThreadsEvent;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Job 14: queued OUT_MESSAGE rows go to the master channel through OutMessageService. */
public class OutMessageServiceTest extends AppTestSupport {

	private final Pubnub server = new Pubnub("", "", true);
	/**
	 * Filled from the Pubnub callback, which may run on a Pubnub thread, hence the synchronized
	 * list; iterating it still needs a lock on the list, as ids takes.
	 */
	private final List<ClientEvent> published = Collections.synchronizedList(new ArrayList<ClientEvent>());

	@Before
	public void listenOnMasterChannel() throws Exception {
		GlobalInitializer.initialize();
		// queue reads the auth token from the provider signed in here.
		signIn(AuthProvider.google);
		server.subscribe(PubnubClient.getMasterchannel(), new Callback() {
			@Override
			public void successCallback(String channel, Object message) {
				// Events come back as the ClientEvent the service sent, so tests compare unique
				// ids and access tokens rather than raw JSON.
				published.add(JsonFactory.deserialize(message.toString(), ClientEvent.class));
			}
		});
	}

	@After
	public void stopListening() {
		server.unsubscribeAll();
	}

	@Test
	public void userActionsAreQueuedThenPublishedDeletedAndMarkedSent() throws Exception {
		// Each of the three user actions queues one row: a new thread, a reply to it and a
		// favorite. The thread and its reply are stored locally as sending until their rows go
		// out.
		IOutMessageProcessor processor = Providers.getOutMessageProcessor(context);
		ChatThread thread = processor.newThread("What a fine day today", location("home"), null, null);
		processor.reply(thread.getThreadId(), "It is indeed", location("home"), null);
		processor.favorite(thread.getThreadId(), null);

		List<ClientEvent> queued = queued();
		assertEquals(3, queued.size());
		for (ClientEvent event : queued) {
			assertEquals("token", event.getAuthToken().getAccessToken());
		}
		assertEquals(SendStatus.sending, Providers.getSubscribedThreadManager(context).get(thread.getThreadId()).getSendStatus());
		assertEquals(asList(SendStatus.sending), replyStatuses(thread.getThreadId()));

		// The run must empty the queue, publish all three events and flip the single reply to
		// sent; this is polled because those steps finish after the service is started.
		runOutMessageService();
		waitFor(() -> queued().isEmpty() && published.size() == 3
				&& replyStatuses(thread.getThreadId()).equals(asList(SendStatus.sent)));
		assertEquals(SendStatus.sent, Providers.getSubscribedThreadManager(context).get(thread.getThreadId()).getSendStatus());
		List<String> sentIds = new ArrayList<>();
		for (ClientEvent event : published) {
			sentIds.add(event.getEventUniqueId());
			assertEquals("token", event.getAuthToken().getAccessToken());
		}
		// containsAll, not equality: the published order is not checked here, only that every
		// queued id went out.
		assertTrue(sentIds.containsAll(ids(queued)));
	}

	@Test
	public void rowsAreSentInCreationOrderNotInsertionOrder() throws Exception {
		// Creation times order the rows c (now-3000), a (now-2000), b (now-1000), while they are
		// inserted a, b, c. Publishing c, a, b therefore shows the service sorts on createdOn.
		long now = System.currentTimeMillis();
		// Neither insertion nor id order is creation order.
		queue("a", now - 2000);
		queue("b", now - 1000);
		queue("c", now - 3000);

		runOutMessageService();
		waitFor(() -> published.size() == 3);
		assertEquals(asList("c", "a", "b"), ids(published));
		waitFor(() -> queued().isEmpty());
	}

	@Test
	public void locationSyncAndFullSyncKeepOnlyTheirLatestRow() throws Exception {
		// Each action runs twice with other values: syncThreads, locationUpdate and fullSync
		// replace their earlier row, while both favorites stay.
		IOutMessageProcessor processor = Providers.getOutMessageProcessor(context);
		processor.syncThreads(100);
		processor.locationUpdate(location("home"), 1);
		processor.fullSync();
		processor.favorite("t1", null);
		processor.syncThreads(200);
		processor.locationUpdate(location("work"), 2);
		processor.fullSync();
		processor.favorite("t1", null);

		List<ClientEvent> queued = queued();
		List<String> types = new ArrayList<>();
		for (ClientEvent event : queued) {
			types.add(event.getEvent());
		}
		Collections.sort(types);
		// Eight calls leave five rows: two favorites plus one each of fullSync, locationUpdate and
		// syncThreads.
		assertEquals(asList("favorite", "favorite", "fullSync", "locationUpdate", "syncThreads"), types);
		for (ClientEvent event : queued) {
			if (event.getEvent().equals("syncThreads")) {
				// The kept syncThreads row holds the second time, 200, not 100. A location row's
				// unique id is the location's id, so "work" shows the later update survived.
				assertEquals(200, JsonFactory.deserialize(event.getSerializedEvent(), SyncThreadsEvent.class).getLastSyncTime());
			} else if (event.getEvent().equals("locationUpdate")) {
				assertEquals("work", event.getEventUniqueId());
			}
		}

		// The kept rows carry the latest ids, so each is deleted once sent.
		runOutMessageService();
		waitFor(() -> queued().isEmpty() && published.size() == 5);
	}

	@Test
	public void aFailedSendIsRetriedAndHoldsBackLaterRows() throws Exception {
		long now = System.currentTimeMillis();
		queue("a", now - 3000);
		queue("b", now - 2000);
		queue("c", now - 1000);
		// The network stand-in never fails, so the service's sender is swapped for one that fails
		// "a" once and "b" always; it also cuts the service's 5 s pause after a failure short.
		final List<String> attempts = new ArrayList<>();
		// Created but not started, so no run begins until onHandleIntent is called below on the
		// test thread.
		OutMessageService service = Robolectric.buildService(OutMessageService.class).create().get();
		// Reflection on the private field messageSender; renaming that field makes this test fail
		// with NoSuchFieldException.
		Field sender = OutMessageService.class.getDeclaredField("messageSender");
		sender.setAccessible(true);
		sender.set(service, new IMessageSender() {
			@Override
			public boolean sendSync(ClientEvent event) {
				String id = event.getEventUniqueId();
				attempts.add(id);
				// "a" succeeds only from its second attempt, "b" never and "c" always.
				boolean ok = id.equals("c") || (id.equals("a") && Collections.frequency(attempts, "a") > 1);
				if (!ok) {
					// With the interrupt flag set, the service's next sleep throws
					// InterruptedException at once instead of waiting.
					Thread.currentThread().interrupt();
				}
				return ok;
			}
		});
		service.onHandleIntent(new Intent(context, OutMessageService.class));

		// A failed row is retried in place: "a" goes through on its second try, "b" is tried three
		// times and the run then stops. "c" is never attempted, and "b" and "c" stay queued.
		assertEquals(asList("a", "a", "b", "b", "b"), attempts);
		assertEquals(asList("b", "c"), ids(queued()));
	}

	/**
	 * Takes and removes the service start that Robolectric recorded for the app, or builds the
	 * intent itself if none was recorded; the assertion checks the start targets
	 * OutMessageService.
	 */
	private void runOutMessageService() {
		Application application = (Application) context;
		Intent intent = shadowOf(application).getNextStartedService();
		if (intent == null) {
			intent = new Intent(context, OutMessageService.class);
		}
		assertEquals(OutMessageService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(OutMessageService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Adds a favorite row straight through the out-message manager, bypassing the processor, so a
	 * test sets the unique id and createdOn itself.
	 */
	private void queue(String id, long createdOn) {
		OutMessageDao message = new OutMessageDao();
		message.setEventType("favorite");
		message.setEventUniqueId(id);
		message.setSerializedEvent("{\"threadId\":\"t1\"}");
		message.setAuthToken(DonutAuthManager.getAuthProvider(context).getAuthToken());
		message.setCreatedOn(new Date(createdOn));
		Providers.getOutMessageManager(context).add(message);
	}

	/**
	 * Send status of each stored reply of the thread, read row by row through the reply manager's
	 * transform; empty when the thread has no replies.
	 */
	private List<SendStatus> replyStatuses(String threadId) {
		List<SendStatus> statuses = new ArrayList<>();
		try (Cursor cursor = Providers.getThreadReplyManager(context).getReplies(threadId)) {
			while (cursor.moveToNext()) {
				statuses.add(SqliteThreadReplyManager.transform(cursor).getSendStatus());
			}
		}
		return statuses;
	}

	private static List<String> ids(List<ClientEvent> events) {
		List<String> ids = new ArrayList<>();
		// Iterating a Collections.synchronizedList needs this lock, or a Pubnub callback adding an
		// event could break the loop with ConcurrentModificationException.
		synchronized (events) {
			for (ClientEvent event : events) {
				ids.add(event.getEventUniqueId());
			}
		}
		return ids;
	}

	/**
	 * Coordinates never change; only the id differs, and for a locationUpdate that id becomes the
	 * event's unique id.
	 */
	private static Location location(String id) {
		Location location = new Location();
		location.setId(id);
		location.setLatitude(52.37);
		location.setLongitude(4.89);
		return location;
	}
}
