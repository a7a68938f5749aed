/*
 * Checks FeedOrderHelper.score against the default constants for distance, age and engagement. It
 * then builds a feed from threads delivered in a subscribe event and checks their order, the
 * poll-only filter, the new order after a feedOrderConstantsUpdate event, and that the new
 * constants are read back from storage once the static cache is cleared. Events are written with
 * single quotes, which ev swaps for double quotes.
 */
package com.dc.donut.app.data.common;

import android.database.Cursor;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.data.thread.FeedOrderedCursorHelper;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.model.Location;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Feed score (default constants), and the feed order as the feed builds it, before and after the
 * server sends new constants.
 */
public class FeedOrderTest extends AppTestSupport {

	/**
	 * One week in minutes, 10080; as the age argument to score it falls in the oldest bucket,
	 * worth 10.
	 */
	private static final int WEEK = 7 * 24 * 60;

	@Test
	public void scoreBucketsDistanceAndAgeAndClipsEngagement() {
		GlobalInitializer.initialize();
		// distance buckets 40/30/20/10 below 100/500/1000, for an old thread (age bucket 10)
		int[][] distances = {{99, 50}, {100, 40}, {499, 40}, {500, 30}, {999, 30}, {1000, 20}, {-99, 50}};
		// Each pair is a distance and its expected score; the age bucket adds 10, so 99 gives 40 +
		// 10 = 50 and 1000 gives 10 + 10 = 20, and -99 scores like the nearest bucket.
		for (int[] c : distances) {
			assertEquals("distance " + c[0], c[1], FeedOrderHelper.score(c[0], WEEK, 0, 0, 0, 0, context));
		}
		// age buckets: new-thread boost under 5 minutes, then 40/30/20/10 below an hour/day/week
		int[][] ages = {{4, 110}, {5, 50}, {59, 50}, {60, 40}, {1439, 40}, {1440, 30}, {WEEK - 1, 30}, {WEEK, 20}, {-4, 110}};
		// With distance 1000 (bucket 10), age 4 gives 10 plus a boost of 100 in place of the age
		// bucket, age 5 gives 10 + 40 = 50, WEEK gives 10 + 10 = 20, and a negative age also gets
		// the boost.
		for (int[] c : ages) {
			assertEquals("age " + c[0], c[1], FeedOrderHelper.score(1000, c[0], 0, 0, 0, 0, context));
		}
		// replies, poll votes and favorites scale with the age bucket (10 here) up to their clips
		assertEquals(20 + 20, FeedOrderHelper.score(1000, WEEK, 2, 0, 0, 0, context));
		// The base of 20 is 10 for distance plus 10 for age. Two replies add 2 × 10 = 20, while
		// four would add 40 but stop at 30; three poll votes add 3 × 10 × 0.7 = 21, and five stop
		// at 30; three favorites add 15, and five stop at 20; the last argument, 7, is added
		// unscaled.
		assertEquals(20 + 30, FeedOrderHelper.score(1000, WEEK, 4, 0, 0, 0, context));
		assertEquals(20 + 21, FeedOrderHelper.score(1000, WEEK, 0, 3, 0, 0, context));
		assertEquals(20 + 30, FeedOrderHelper.score(1000, WEEK, 0, 5, 0, 0, context));
		assertEquals(20 + 15, FeedOrderHelper.score(1000, WEEK, 0, 0, 3, 0, context));
		assertEquals(20 + 20, FeedOrderHelper.score(1000, WEEK, 0, 0, 5, 0, context));
		assertEquals(20 + 7, FeedOrderHelper.score(1000, WEEK, 0, 0, 0, 7, context));
	}

	@Test
	public void feedOrderFollowsScoreAndTheConstantsTheServerSends() throws Exception {
		GlobalInitializer.initialize();
		Location here = new Location();
		here.setLatitude(12.97);
		here.setLongitude(77.59);
		here.setTimestamp(System.currentTimeMillis());
		// The device sits at the latitude and longitude of near, so the other threads differ only
		// in latitude: near is at the same point, and the others are at 13.02.
		DonutLocationManager.setAutoLocation(here, context);
		long now = System.currentTimeMillis();
		// near: 40 + 20 = 60; farPoll: 10 + 20 + 1 vote * 20 * 0.7 = 44; farNew: 10 + 100 + 1 = 111
		Providers.getInMessageProcessor(context).process(ev("subscribe", "{'batchId':'b1','locationThreads':["
				+ thread("near", 12.97, now - 2 * 1440 * 60000L, "") + ","
				+ thread("farPoll", 13.02, now - 2 * 1440 * 60000L, "'pollOptions':{'yes':0,'no':1},'pollResult':{'yes':1},") + ","
				+ thread("farNew", 13.02, now - 2 * 60000L, "'score':1,") + "]}"));
		// Descending score gives farNew 111, near 60, farPoll 44; only farPoll has poll options,
		// so the poll filter keeps it alone.
		assertEquals(Arrays.asList("farNew", "near", "farPoll"), feed(false));
		assertEquals(Arrays.asList("farPoll"), feed(true));

		// far first, no new-thread boost, two threads at most:
		// near: 10 + 30 = 40; farPoll: 40 + 30 + 21 = 91; farNew: 40 + 0 + 1 = 41
		Providers.getInMessageProcessor(context).process(ev("feedOrderConstantsUpdate", "{'constants':{'b1':10,'b2':20,'b3':30,'b4':40,"
				+ "'newThreadBoost':0,'maxThreads':2,'tw':1.0,'timeMultiplierFactor':1.0,'favoritesFactor':2.0,"
				+ "'pollResponseFactor':0.7,'pollResponseClip':30,'commentsClip':30,'favoritesClip':20}}"));
		// maxThreads of 2 keeps the two highest scores, so near, at 40, drops out although three
		// threads are stored.
		assertEquals(Arrays.asList("farPoll", "farNew"), feed(false));

		// the constants outlive the process
		Field cache = FeedOrderConstantsManager.class.getDeclaredField("constants");
		cache.setAccessible(true);
		cache.set(null, null);
		assertEquals(2, FeedOrderConstantsManager.getConstants(context).getMaxThreads());
		assertEquals(40, FeedOrderConstantsManager.getConstants(context).getB4());
	}

	/** The feed's cursor, as TitlesActivity builds it for "My feed" and "Polls". */
	private List<String> feed(boolean onlyPolls) {
		// The THREAD_ID values are copied out in the order the reordered cursor gives, and the try
		// block closes the cursor afterwards.
		List<String> ids = new ArrayList<>();
		try (Cursor cursor = FeedOrderedCursorHelper.ReorderCursor(Providers.getSubscribedThreadManager(context).filter(""),
				context, ObservedUrls.ALL_THREADS, onlyPolls)) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
			}
		}
		return ids;
	}

	private static String thread(String id, double latitude, long createdOn, String extra) {
		// extra is spliced in as raw JSON and must end with a comma; updatedOn and the start
		// timestamp both take createdOn, which sets the thread's age, and the longitude is always
		// 77.59.
		return "{'threadId':'" + id + "'," + extra + "'updatedOn':" + createdOn + ",'threadStart':{'threadId':'" + id
				+ "','msgText':'text of " + id + "','fromUserId':'u1','fromUser':{'userId':'u1'},'timestamp':" + createdOn
				+ ",'location':{'latitude':" + latitude + ",'longitude':77.59}}}";
	}

	private static String ev(String type, String payload) throws Exception {
		// Every single quote in the payload becomes a double quote, including any inside message
		// text.
		return new JSONObject().put("event", type).put("serializedEvent", payload.replace('\'', '"')).toString();
	}
}
