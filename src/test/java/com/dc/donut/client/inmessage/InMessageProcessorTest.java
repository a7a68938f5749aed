/*
 * Feeds InMessageProcessor.process batches of server events as JSON strings and checks the result
 * through the providers and through the content URIs that changes are notified on. Each test
 * starts from GlobalInitializer.initialize(). Helpers write thread, reply, notification and sync
 * payloads with single quotes, and ev wraps each one as an event type plus a serialized payload.
 * observe registers ContentObservers that record into the shared notified set, so they must be
 * registered before the process call whose notifications a test checks. The tests cover storage,
 * purging by batch, bolding, mapping syncs, notification dedup, multi-part sync completion and
 * all-or-nothing batches.
 */
package com.dc.donut.client.inmessage;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.data.common.ObservedUrls;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.notif.SqliteNotificationManager;
import com.dc.donut.app.data.thread.SubscribedThreadProvider;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.inmessage.InMemorySyncStateManager;
import com.dc.donut.app.inmessage.StaticSyncStateManager;
import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.client.inmessage.db.OpenedThreadManager;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.client.inmessage.db.ThreadReplyDao;
import com.dc.donut.model.ChatUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Server events in the JSON the server sends, through the processor the app's services use.
 */
public class InMessageProcessorTest extends AppTestSupport {

	private InMessageProcessor processor;
	private SubscribedThreadProvider threads;
	/**
	 * Filled by observe's observers; only registered URIs can appear, so assertions on it say
	 * nothing about URIs a test did not observe.
	 */
	private final Set<Uri> notified = new HashSet<>();

	@Before
	public void setUp() {
		GlobalInitializer.initialize();
		processor = Providers.getInMessageProcessor(context);
		threads = Providers.getSubscribedThreadManager(context);
	}

	@Test
	public void replySubscribeAndDeleteReachTheDatabase() throws Exception {
		observe(ObservedUrls.ALL_THREADS, Uri.parse(ObservedUrls.THREAD_URI_PREFIX + "t1"), repliesUri("t1"));
		// Two events in one call: the subscribe stores t1 as a location thread and t2 from
		// myThreads, then the reply lands on the stored t1.
		processor.process(ev("subscribe", "{'locationThreads':[" + thread("t1", 0) + "],'myThreads':[" + thread("t2", 0) + "],'batchId':'b1'}"),
				ev("reply", "{'reply':" + reply("t1", "r1") + "}"));
		processor.process(ev("subscribe", "{'favoriteThreads':[" + thread("t3", 0) + "],'batchId':'b2'}"));

		ThreadDao t1 = threads.get("t1");
		assertEquals("text of t1", t1.getMsgText());
		assertEquals("location", t1.getSubscriptions().get(0).getSubscriptionType());
		assertEquals("b1", t1.getSubscriptions().get(0).getBatchId());
		// myThreads are stored as owner, favoriteThreads as favorite and locationThreads as
		// location. The b2 subscribe adds t3 without dropping t1 or t2, since it does not set
		// removeExistingLocationThreads.
		assertEquals(Arrays.asList("t2"), threads.getAll("owner"));
		assertEquals(Arrays.asList("t1"), threads.getAll("location"));
		assertEquals(Arrays.asList("t3"), threads.getAll("favorite"));
		assertEquals(Arrays.asList("r1"), replyIds("t1"));
		// Exact set: the subscribes and the reply notified all three observed URIs.
		assertEquals(new HashSet<>(Arrays.asList(ObservedUrls.ALL_THREADS,
				Uri.parse(ObservedUrls.THREAD_URI_PREFIX + "t1"), repliesUri("t1"))), notified);

		// Cleared so that only the delete's notifications are checked next.
		notified.clear();
		// Deleting a thread also removes its replies and notifies both the thread list and the
		// replies URI.
		processor.process(ev("deleteThread", "{'threadId':'t1'}"));
		assertNull(threads.get("t1"));
		assertTrue(replyIds("t1").isEmpty());
		assertTrue(notified.contains(ObservedUrls.ALL_THREADS));
		assertTrue(notified.contains(repliesUri("t1")));
	}

	@Test
	public void subscribePurgeKeepsOwnedFavoriteRelevantAndSameBatchThreads() throws Exception {
		// t1 is only a location thread, while t2, t3 and t4 are also owned, favorite and relevant,
		// which the purge below must keep.
		processor.process(ev("subscribe", "{'batchId':'b1','locationThreads':[" + thread("t1", 0) + "," + thread("t2", 0) + ","
				+ thread("t3", 0) + "," + thread("t4", 0) + "],'myThreads':[" + thread("t2", 0) + "],'favoriteThreads':["
				+ thread("t3", 0) + "],'relevantThreads':[" + thread("t4", 0) + "]}"));
		for (String id : new String[] {"t1", "t2", "t3", "t4"}) {
			processor.process(ev("reply", "{'reply':" + reply(id, "r-" + id) + "}"));
		}

		// A new batch with removeExistingLocationThreads drops location-only threads of earlier
		// batches together with their replies. t1 goes, t2 to t4 stay with their replies, and only
		// t5 is left as location, so the kept threads lose their location subscription.
		processor.process(ev("subscribe", "{'batchId':'b2','removeExistingLocationThreads':true,'locationThreads':[" + thread("t5", 0) + "]}"));
		assertNull(threads.get("t1"));
		assertTrue(replyIds("t1").isEmpty());
		for (String id : new String[] {"t2", "t3", "t4"}) {
			assertEquals(id, threads.get(id).getThreadId());
			assertEquals(Arrays.asList("r-" + id), replyIds(id));
		}
		assertEquals(Arrays.asList("t5"), threads.getAll("location"));

		// a later part of the same batch keeps what the batch already brought
		processor.process(ev("subscribe", "{'batchId':'b2','removeExistingLocationThreads':true,'locationThreads':[" + thread("t6", 0) + "]}"));
		// Compared as sets because getAll's order is not asserted.
		assertEquals(new HashSet<>(Arrays.asList("t5", "t6")), new HashSet<>(threads.getAll("location")));
	}

	@Test
	public void threadUpdateStoresCountsAndBoldsOpenedThreadsWithNews() throws Exception {
		// All three start with replyCount 1 and are marked opened with the bold flag off.
		processor.process(ev("subscribe", "{'batchId':'b1','locationThreads':[" + thread("t1", 1) + "," + thread("t2", 1) + "," + thread("t3", 1) + "]}"));
		OpenedThreadManager opened = Providers.getOpenedThreadManager(context);
		opened.add(OpenedThreadDao.create("t1", false), OpenedThreadDao.create("t2", false), OpenedThreadDao.create("t3", false));
		observe(ObservedUrls.ALL_THREADS, Uri.parse(ObservedUrls.THREAD_URI_PREFIX + "t1"));

		// t1's count goes from 1 to 4, and t2 keeps 1 but gains a poll result (spliced in before
		// its replyCount key). t3 is unchanged and t9 was never subscribed.
		processor.process(ev("threadUpdate", "{'threads':[" + thread("t1", 4) + ","
				+ thread("t2", 1).replace("'replyCount'", "'pollResult':{'yes':2},'replyCount'") + ","
				+ thread("t3", 1) + "," + thread("t9", 1) + "]}"));

		assertEquals(4, threads.get("t1").getReplyCount());
		assertEquals(2, (int) threads.get("t2").getPollResult().get("yes"));
		// Only a thread whose count or poll result changed is bolded: t1 and t2 yes, t3 no. An
		// update for an unknown thread such as t9 creates neither a thread nor an opened row.
		assertTrue(opened.get("t1").isShouldBold());
		assertTrue(opened.get("t2").isShouldBold());
		assertFalse(opened.get("t3").isShouldBold());
		assertNull(threads.get("t9"));
		assertNull(opened.get("t9"));
		assertTrue(notified.containsAll(Arrays.asList(ObservedUrls.ALL_THREADS, Uri.parse(ObservedUrls.THREAD_URI_PREFIX + "t1"))));
		// the feed reads the flag through its join
		try (Cursor feed = threads.filter("text of t1")) {
			assertTrue(feed.moveToFirst());
			// The joined flag comes back as the text "true", so it is compared as a string.
			assertEquals("true", feed.getString(feed.getColumnIndex("SHOULD_BOLD")));
		}
	}

	@Test
	public void mappingSyncsStoreVotesRepliesPollsAndMutes() throws Exception {
		observe(ObservedUrls.ALL_THREADS, Uri.parse(ObservedUrls.THREAD_URI_PREFIX + "t2"));
		// Votes and polls arrive as maps from thread id to value, replies and mutes as thread id
		// lists. A thread missing from a list gets no row, as t2 for replies and t1 for mutes
		// show.
		processor.process(ev("threadVotesMappingSync", "{'votes':{'t1':'upvoteThread','t2':'downvoteThread'}}"),
				ev("replyMappingSync", "{'replies':['t1']}"),
				ev("pollResponseMappingSync", "{'polls':{'t1':'yes'}}"),
				ev("muteMappingSync", "{'mutes':['t2']}"));

		assertEquals("upvoteThread", Providers.getThreadVoteStatusManager(context).get("t1").getVoteStatus());
		assertEquals("downvoteThread", Providers.getThreadVoteStatusManager(context).get("t2").getVoteStatus());
		assertEquals("t1", Providers.getReplyMappingManager(context).get("t1").getThreadId());
		assertNull(Providers.getReplyMappingManager(context).get("t2"));
		assertEquals("yes", Providers.getPollResponseManager(context).get("t1").getVotedOption());
		assertEquals("t2", Providers.getMuteMappingManager(context).get("t2").getThreadId());
		assertNull(Providers.getMuteMappingManager(context).get("t1"));
		// Only ALL_THREADS and t2's URI are observed, so this exact set says nothing about t1's
		// URI.
		assertEquals(new HashSet<>(Arrays.asList(ObservedUrls.ALL_THREADS, Uri.parse(ObservedUrls.THREAD_URI_PREFIX + "t2"))), notified);
	}

	@Test
	public void notificationIsStoredOnceUnlessNewer() throws Exception {
		observe(SqliteNotificationManager.createUri());
		processor.process(ev("notification", notification("n1", "t1", 1000)));
		assertTrue(notified.contains(SqliteNotificationManager.createUri()));
		// Both are for t1: n2 repeats the stored time 1000 and n3 is older at 900, so both are
		// dropped. n4 at 2000 is newer and kept beside n1. For t2, n6 repeats n5's 3000 in the
		// same call and is dropped.
		processor.process(ev("notification", notification("n2", "t1", 1000)), ev("notification", notification("n3", "t1", 900)));
		processor.process(ev("notification", notification("n4", "t1", 2000)));
		processor.process(ev("notification", notification("n5", "t2", 3000)), ev("notification", notification("n6", "t2", 3000)));

		List<String> ids = new ArrayList<>();
		try (Cursor cursor = Providers.getNotificationProvider(context).getAll(true)) {
			while (cursor.moveToNext()) {
				ids.add(SqliteNotificationManager.transform(cursor).getNotifId());
			}
		}
		// getAll(true) yields newest first here: n5 (3000), n4 (2000), n1 (1000).
		assertEquals(Arrays.asList("n5", "n4", "n1"), ids);
	}

	@Test
	public void syncEventAppliesItsContentAndTellsBothSyncStates() throws Exception {
		// A sync batch's state is notified on its own URI, built from the batch id, here L1.
		Uri locationSync = InMemorySyncStateManager.createUri("L1");
		observe(locationSync, ObservedUrls.ALL_THREADS);
		// A full sync carries a subscribe, a thread update and notifications in one event. t2
		// reaching 7 replies shows the update ran after the subscribe stored t2, since an update
		// for an unknown thread is ignored.
		processor.process(ev("syncEventFromServer", "{'batchId':'s1','totalParts':1,'currentPart':0,'syncEventTime':500,"
				+ "'subscribeThreadEvent':{'batchId':'s1','locationThreads':[" + thread("t1", 0) + "," + thread("t2", 0) + "]},"
				+ "'threadUpdateEvent':{'threads':[" + thread("t2", 7) + "]},"
				+ "'notificationEvents':[" + notification("n1", "t1", 1000) + "]}"));
		assertEquals("t1", threads.get("t1").getThreadId());
		assertEquals(7, threads.get("t2").getReplyCount());
		// The lookup matches thread, marker, message and sender, all taken from the notification
		// helper's fields.
		assertEquals("n1", Providers.getNotificationProvider(context).get("t1", "replied on", "hi", user()).getNotifId());
		// Completing s1 records its syncEventTime, 500, as the last completed sync. Of the
		// observed URIs only ALL_THREADS changed, not L1's sync URI.
		assertEquals(500, StaticSyncStateManager.getLastCompletedSyncTime(context));
		assertEquals(Arrays.asList(ObservedUrls.ALL_THREADS), new ArrayList<>(notified));

		// A location-only sync notifies its batch URI but leaves the last completed time at 500.
		processor.process(ev("syncEventFromServer", "{'batchId':'L1','totalParts':1,'currentPart':0,'syncEventTime':900,'justLocationUpdate':true}"));
		assertTrue(notified.contains(locationSync));
		assertEquals(500, StaticSyncStateManager.getLastCompletedSyncTime(context));
	}

	@Test
	public void syncCompletesOnlyWhenEveryPartArrived() throws Exception {
		Uri locationSync = InMemorySyncStateManager.createUri("L2");
		observe(locationSync);
		// Each batch has two parts, and part 0 arrives twice yet counts once. The time stays -1
		// and nothing is notified because neither batch is complete.
		processor.process(sync("s1", 0, 2, 500, false), sync("s1", 0, 2, 500, false), sync("L2", 0, 2, 900, true), sync("L2", 0, 2, 900, true));
		assertEquals(-1, StaticSyncStateManager.getLastCompletedSyncTime(context));
		assertTrue(notified.isEmpty());

		// Part 1 completes both: s1 sets the time to 500, and L2 notifies its URI without moving
		// the time, being location-only.
		processor.process(sync("s1", 1, 2, 500, false), sync("L2", 1, 2, 900, true));
		assertEquals(500, StaticSyncStateManager.getLastCompletedSyncTime(context));
		assertEquals(Arrays.asList(locationSync), new ArrayList<>(notified));

		// an older batch completing later does not move the time back
		processor.process(sync("s0", 0, 1, 100, false));
		// s0 completes in one part with time 100, but the recorded time stays at the larger 500.
		assertEquals(500, StaticSyncStateManager.getLastCompletedSyncTime(context));
	}

	@Test
	public void unknownEventIsDroppedAndMalformedBatchStoresNothing() throws Exception {
		// An unknown event type is skipped without failing the batch, so the reply after it is
		// still stored.
		processor.process(ev("somethingNew", "{}"), ev("reply", "{'reply':" + reply("t1", "r1") + "}"));
		assertEquals(Arrays.asList("r1"), replyIds("t1"));

		// One batch entry that is not JSON at all, and one whose reply payload stops mid-object.
		for (String bad : new String[] {"{not json", ev("reply", "{'reply':{'threadId':")}) {
			try {
				// A good reply and a delete come before the bad event. The checks below show
				// neither was applied, so a batch is stored all or nothing.
				processor.process(ev("reply", "{'reply':" + reply("t2", "r2") + "}"), ev("deleteThread", "{'threadId':'t1'}"), bad);
				// fail throws AssertionError, which catch (Exception) does not catch, so an
				// accepted batch still fails the test.
				fail("malformed batch accepted");
			} catch (Exception expected) {
			}
		}
		assertTrue(replyIds("t2").isEmpty());
		assertEquals(Arrays.asList("r1"), replyIds("t1"));

		// a reply without its date fails without holding the database's transaction open
		ThreadReplyDao undated = new ThreadReplyDao();
		undated.setThreadId("t3");
		try {
			// Only threadId is set, so the reply has no date and adding it must throw
			// NullPointerException; fail's AssertionError gets past this narrower catch too.
			Providers.getThreadReplyManager(context).add(undated);
			fail("undated reply stored");
		} catch (NullPointerException expected) {
		}
		assertFalse(Providers.getSqLiteOpenHelper(context).getWritableDatabase().inTransaction());
	}

	private void observe(Uri... uris) {
		for (Uri uri : uris) {
			// Without a Handler, ContentObserver runs onChange inside the notifying call, so
			// notified is complete when process returns; false leaves descendant URIs unwatched.
			context.getContentResolver().registerContentObserver(uri, false, new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					notified.add(uri);
				}
			});
		}
	}

	private List<String> replyIds(String threadId) {
		List<String> ids = new ArrayList<>();
		try (Cursor cursor = Providers.getThreadReplyManager(context).getReplies(threadId)) {
			while (cursor.moveToNext()) {
				// Reply ids are read from the _id column.
				ids.add(cursor.getString(cursor.getColumnIndex("_id")));
			}
		}
		return ids;
	}

	private static Uri repliesUri(String threadId) {
		// The URI that reply changes are notified on, as the tests assert; it is written out here,
		// not built from ObservedUrls.
		return Uri.parse("content://com.dc.donut/chat/thread/" + threadId);
	}

	private static ChatUser user() {
		// Same user as the fromUser in notification, which the notification lookup matches on.
		return JsonFactory.deserialize("{\"userId\":\"u1\",\"userName\":\"Ann\"}", ChatUser.class);
	}

	/**
	 * A sync part with no content: only batch id, part index, part count, time and location-only
	 * flag.
	 */
	private static String sync(String batchId, int part, int total, long time, boolean justLocation) throws Exception {
		return ev("syncEventFromServer", "{'batchId':'" + batchId + "','totalParts':" + total + ",'currentPart':" + part
				+ ",'syncEventTime':" + time + ",'justLocationUpdate':" + justLocation + "}");
	}

	/**
	 * msgText is "text of <id>", which the feed filter looks for. replyCount is the value a thread
	 * update compares against.
	 */
	private static String thread(String id, int replyCount) {
		return "{'threadId':'" + id + "','replyCount':" + replyCount + ",'updatedOn':2000,'threadStart':"
				+ "{'threadId':'" + id + "','msgText':'text of " + id + "','fromUserId':'u1','fromUser':{'userId':'u1','userName':'Ann'},"
				+ "'timestamp':1000,'location':{'latitude':12.97,'longitude':77.59}}}";
	}

	private static String reply(String threadId, String replyId) {
		// Every reply has timestamp 1500 and sender u2; only the thread and reply ids vary.
		return "{'threadId':'" + threadId + "','replyId':'" + replyId + "','msgText':'re','fromUserId':'u2','fromUser':{'userId':'u2'},'timestamp':1500}";
	}

	private static String notification(String id, String threadId, long timestamp) {
		return "{'notification':{'notifId':'" + id + "','threadId':'" + threadId + "','messageMarker':'replied on','message':'hi',"
				+ "'fromUser':{'userId':'u1','userName':'Ann'},'timestamp':" + timestamp + "}}";
	}

	/** A server event as it comes from the channel: the payload travels as a JSON string. */
	private static String ev(String type, String payload) throws Exception {
		// Every single quote becomes a double quote, so helpers write JSON unescaped but payload
		// text cannot hold an apostrophe. The payload then travels as a string value that
		// JSONObject escapes.
		return new JSONObject().put("event", type).put("serializedEvent", payload.replace('\'', '"')).toString();
	}
}
