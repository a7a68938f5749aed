/*
 * Tests the main feed, search and custom-location screens, with native graphics so icon colours
 * can be read from bitmap pixels. Setup signs in, stores a registration id and sets an automatic
 * location with id loc-1 at fixed coordinates. thread() builds model threads at a latitude offset
 * from that point, and serverSends() serializes them into server events that the app processes as
 * if received. Most checks go through awaitFeed(), which idles and polls until the list shows the
 * expected texts in order and then returns those rows. customLocation swaps in PlaceGeocoder so
 * reverse geocoding returns one of two fixed addresses depending on latitude.
 */
package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.location.LocationListenerService;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ChatUser;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.LocationUpdateEvent;
import com.dc.donut.model.Location;
import com.dc.donut.model.PollResponseMappingSyncEvent;
import com.dc.donut.model.ReplyMappingSyncEvent;
import com.dc.donut.model.ServerEvent;
import com.dc.donut.model.SubscribeThreadEvent;
import com.dc.donut.model.ThreadUpdateEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Icons are told apart by colour, so images are drawn natively. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest extends AppTestSupport {

	/**
	 * The automatic location. Every test thread is placed dLat degrees north of it.
	 */
	private static final double LAT = 48.8566, LNG = 2.3522;

	@Before
	public void setUp() {
		GlobalInitializer.initialize();
		signIn(AuthProvider.facebook);
		GcmRegistrationManager.saveRegId("reg-1", context);
		Location here = location(LAT, LNG);
		// loc-1 is checked at the end: clearing a custom location must send a different id.
		here.setId("loc-1");
		here.setAddress("Rue de Rivoli, Paris, France");
		DonutLocationManager.setAutoLocation(here, context);
	}

	/** Job 4: the drawer's feeds show the stored threads, scored, with distance, counts and icons. */
	@Test
	public void browseTheFeed() throws Exception {
		SubscribeThreadEvent subscribe = new SubscribeThreadEvent();
		// Scored a 190, c 75, b 63: not the server's own SCORE order (c, b, a).
		ChatThread a = thread("a", "Coffee at the corner", 0, 1, 3, 2, 0);
		// Thread b is 0.045 degrees north and two days old. It is a poll with 2 + 1 = 3 votes.
		ChatThread b = thread("b", "Lunch: pizza or sushi?", 0.045, 2 * 24 * 60, 0, 0, 3);
		b.getPollOptions().put("Pizza", 1);
		b.getPollOptions().put("Sushi", 2);
		b.getPollResult().put("Pizza", 2);
		b.getPollResult().put("Sushi", 1);
		// Thread c is 3 degrees north and is the user's own thread.
		ChatThread c = thread("c", "Anyone up for a run?", 3, 120, 1, 0, 5);
		// Thread a is both nearby and favorite, yet the feed shows it once.
		subscribe.getLocationThreads().addAll(Arrays.asList(a, b));
		subscribe.getFavoriteThreads().add(a);
		subscribe.getMyThreads().add(c);
		ReplyMappingSyncEvent replied = new ReplyMappingSyncEvent();
		replied.getReplies().add("a");
		PollResponseMappingSyncEvent voted = new PollResponseMappingSyncEvent();
		voted.getPolls().put("b", "Pizza");
		serverSends("subscribe", subscribe);
		serverSends("replyMappingSync", replied);
		serverSends("pollResponseMappingSync", voted);

		TitlesActivity feed = launch(TitlesActivity.class, null).get();
		ListView list = (ListView) feed.findViewById(R.id.titles_list);
		// The feed order is a, c, b.
		List<View> rows = awaitFeed(list, "Coffee at the corner", "Anyone up for a run?", "Lunch: pizza or sushi?");
		assertEquals("My feed", feed.getSupportActionBar().getTitle().toString());

		View rowA = rows.get(0), rowC = rows.get(1), rowB = rows.get(2);
		assertEquals("Nearby", text(rowA, R.id.distance));
		// 0.045 degrees of latitude is about 0.045 × 111 ≈ 5.0 km.
		assertEquals("5.0 kms away", text(rowB, R.id.distance));
		// 3 degrees is about 333 km, shown as "Far away" instead of a distance.
		assertEquals("Far away", text(rowC, R.id.distance));
		assertEquals("3", text(rowA, R.id.reply_count));
		assertEquals("2", text(rowA, R.id.favorite_count));
		// The poll count is the total number of votes, 2 + 1 = 3.
		assertEquals("3", text(rowB, R.id.poll_count));
		assertEquals(View.VISIBLE, rowA.findViewById(R.id.reply_count).getVisibility());
		assertEquals(View.GONE, rowA.findViewById(R.id.poll_count).getVisibility());
		assertEquals(View.GONE, rowB.findViewById(R.id.reply_count).getVisibility());
		assertEquals(View.VISIBLE, rowB.findViewById(R.id.poll_status).getVisibility());
		// replied / favorite / voted icons are on, the others off
		assertEquals(0xFF009688, icon(rowA, R.id.replyStatusToggle));
		assertEquals(0xFFE91E63, icon(rowA, R.id.favorite_count_image));
		assertEquals(0xFF3F51B5, icon(rowB, R.id.poll_status));
		assertEquals(0xFFBDBDBD, icon(rowC, R.id.replyStatusToggle));
		assertEquals(0xFFBDBDBD, icon(rowC, R.id.favorite_count_image));
		// Thread c was never opened, so it is not bold.
		assertFalse(bold(rowC));

		// a and c were opened before; news on c reaches the feed at once, in bold
		Providers.getOpenedThreadManager(context).add(OpenedThreadDao.create("a", false),
				OpenedThreadDao.create("c", false));
		c.setReplyCount(4);
		ThreadUpdateEvent update = new ThreadUpdateEvent();
		update.getThreads().add(c);
		serverSends("threadUpdate", update);
		// Waits for the new count before reading the rows again, since the update reaches the list
		// asynchronously.
		await(() -> text(rows(list).get(1), R.id.reply_count).equals("4"));
		rows = awaitFeed(list, "Coffee at the corner", "Anyone up for a run?", "Lunch: pizza or sushi?");
		assertEquals("4", text(rows.get(1), R.id.reply_count));
		assertTrue(bold(rows.get(1)));
		assertFalse(bold(rows.get(0)));

		// Each drawer entry filters the same list. The checks below expect Polls to hold b only,
		// My threads c, Favorites a, Nearby a and b, and My feed all three again.
		clickDrawer(feed, "Polls");
		View poll = awaitFeed(list, "Lunch: pizza or sushi?").get(0);
		assertEquals("Polls", feed.getSupportActionBar().getTitle().toString());
		// Tapping the poll's row opens the poll screen with thread id b.
		list.performItemClick(poll, 1, list.getItemIdAtPosition(1));
		Intent opened = shadowOf(feed).getNextStartedActivity();
		assertEquals(PollActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("b", opened.getStringExtra(DetailsActivityInvoker.THREAD_ID_EXTRA));
		clickDrawer(feed, "My threads");
		awaitFeed(list, "Anyone up for a run?");
		assertEquals("My threads", feed.getSupportActionBar().getTitle().toString());
		clickDrawer(feed, "Favorites");
		awaitFeed(list, "Coffee at the corner");
		assertEquals("Favorites", feed.getSupportActionBar().getTitle().toString());
		clickDrawer(feed, "Nearby");
		awaitFeed(list, "Coffee at the corner", "Lunch: pizza or sushi?");
		assertEquals("Nearby", feed.getSupportActionBar().getTitle().toString());
		clickDrawer(feed, "My feed");
		awaitFeed(list, "Coffee at the corner", "Anyone up for a run?", "Lunch: pizza or sushi?");
		assertEquals("My feed", feed.getSupportActionBar().getTitle().toString());
	}

	/** Job 5: search text filters the feed, blank text and closing bring the feed back. */
	@Test
	public void searchThreads() throws Exception {
		SubscribeThreadEvent subscribe = new SubscribeThreadEvent();
		subscribe.getLocationThreads().add(thread("a", "Coffee at the corner", 0, 1, 3, 2, 0));
		subscribe.getLocationThreads().add(thread("b", "Run to the river", 0.01, 30, 0, 0, 2));
		subscribe.getMyThreads().add(thread("c", "Anyone up for a run?", 0, 120, 1, 0, 1));
		serverSends("subscribe", subscribe);
		TitlesActivity feed = launch(TitlesActivity.class, null).get();
		ListView list = (ListView) feed.findViewById(R.id.titles_list);
		String[] all = {"Coffee at the corner", "Anyone up for a run?", "Run to the river"};
		awaitFeed(list, all);

		SearchView search = find(feed.getWindow().getDecorView(), SearchView.class);
		search.findViewById(R.id.search_button).performClick();
		EditText query = (EditText) search.findViewById(R.id.search_src_text);
		// "run" matches both texts regardless of case. The order b then c differs from the full
		// feed's c then b.
		query.setText("run");
		awaitFeed(list, "Run to the river", "Anyone up for a run?");
		query.setText("coffee");
		awaitFeed(list, "Coffee at the corner");
		// A blank query brings back the full feed.
		query.setText("  ");
		awaitFeed(list, all);
		query.setText("river");
		awaitFeed(list, "Run to the river");
		// Back closes the search, which restores the feed, iconifies the search view and keeps the
		// title.
		feed.onBackPressed();
		awaitFeed(list, all);
		assertTrue(search.isIconified());
		assertEquals("My feed", feed.getSupportActionBar().getTitle().toString());
	}

	/**
	 * Job 11: moving the map picks a point and shows its address; Update makes it the location
	 * (locationUpdate queued, feed distances from it); Clear goes back to the automatic one.
	 */
	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void customLocation() throws Exception {
		SubscribeThreadEvent subscribe = new SubscribeThreadEvent();
		// The same thread is both nearby and the user's own.
		ChatThread mine = thread("a", "Coffee at the corner", 0, 1, 0, 0, 0);
		subscribe.getLocationThreads().add(mine);
		subscribe.getMyThreads().add(mine);
		serverSends("subscribe", subscribe);
		ActivityController<TitlesActivity> feedScreen = launch(TitlesActivity.class, null);
		TitlesActivity feed = feedScreen.get();
		ListView list = (ListView) feed.findViewById(R.id.titles_list);
		assertEquals("Nearby", text(awaitFeed(list, "Coffee at the corner").get(0), R.id.distance));
		// The feed asks the system to start the location service, which is run here as the system
		// would run it before the picker opens.
		runStartedService(LocationListenerService.class);

		CustomLocationActivity picker = openPicker(feedScreen);
		TextView label = (TextView) picker.findViewById(R.id.mapLocationLabel);
		// The label shows the automatic location reverse geocoded. A latitude at or below 49 gives
		// the Paris address.
		awaitText(label, "1 Rue de Rivoli, Paris, France");
		SupportMapFragment map = (SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		// LAT + 0.18 = 49.0366, which is above 49, so PlaceGeocoder returns the second place.
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.18, LNG), 12));
		awaitText(label, "1 Chemin du Lac, Luzarches, France");
		picker.findViewById(R.id.updateLocation).performClick();
		// Update finishes the picker and makes the map point the location, with the geocoded
		// address.
		assertTrue(picker.isFinishing());
		Location custom = DonutLocationManager.getLocation(context);
		assertEquals(LAT + 0.18, custom.getLatitude(), 1e-9);
		assertEquals("1 Chemin du Lac, Luzarches, France", custom.getAddress());
		idle();
		// Idling lets the queued locationUpdate appear, carrying the new latitude.
		assertEquals(LAT + 0.18, queuedLocationUpdate().getNewLocation().getLatitude(), 1e-9);
		// sent under the location's own id, whose sync/<id> ends the feed's refresh spinner
		assertNotNull(custom.getId());
		assertEquals(custom.getId(), queuedLocationUpdate().getNewLocation().getId());

		// back on the feed, the server's answer for the new place comes in
		feedScreen.restart().resume();
		subscribe = new SubscribeThreadEvent();
		// The server's answer replaces the previous location threads, under a new batch id.
		subscribe.setRemoveExistingLocationThreads(true);
		subscribe.setBatchId("batch-2");
		// Thread n sits at the custom point, so it shows "Nearby". Thread a is now 0.18 × 111 ≈ 20
		// km away.
		subscribe.getLocationThreads().add(thread("n", "Picnic by the lake", 0.18, 1, 0, 0, 0));
		serverSends("subscribe", subscribe);
		List<View> rows = awaitFeed(list, "Picnic by the lake", "Coffee at the corner");
		assertEquals("Nearby", text(rows.get(0), R.id.distance));
		assertEquals("20 kms away", text(rows.get(1), R.id.distance));

		picker = openPicker(feedScreen);
		awaitText((TextView) picker.findViewById(R.id.mapLocationLabel), "1 Chemin du Lac, Luzarches, France");
		// Clear restores the automatic location's latitude and address.
		picker.findViewById(R.id.clearCustomLocation).performClick();
		Location auto = DonutLocationManager.getLocation(context);
		assertEquals(LAT, auto.getLatitude(), 1e-9);
		assertEquals("Rue de Rivoli, Paris, France", auto.getAddress());
		idle();
		LocationUpdateEvent update = queuedLocationUpdate();
		assertEquals(LAT, update.getNewLocation().getLatitude(), 1e-9);
		// The location update is sent under a fresh id, not loc-1.
		assertFalse("loc-1".equals(update.getNewLocation().getId()));
	}

	/** The person picks "Pick location" in the feed's menu; the feed goes to the background. */
	private static CustomLocationActivity openPicker(ActivityController<TitlesActivity> feedScreen) {
		// Picks the menu item and captures the picker intent. The feed is paused and stopped
		// before the picker launches, as happens when one screen covers another.
		shadowOf(feedScreen.get()).clickMenuItem(R.id.pick_location);
		Intent intent = shadowOf(feedScreen.get()).getNextStartedActivity();
		feedScreen.pause().stop();
		return launch(CustomLocationActivity.class, intent).get();
	}

	/** The single pending locationUpdate event. */
	private LocationUpdateEvent queuedLocationUpdate() {
		// Collects every pending locationUpdate and asserts that exactly one exists when called.
		List<LocationUpdateEvent> updates = new ArrayList<>();
		for (ClientEvent event : queued()) {
			if (event.getEvent().equals("locationUpdate")) {
				updates.add(JsonFactory.deserialize(event.getSerializedEvent(), LocationUpdateEvent.class));
			}
		}
		assertEquals(1, updates.size());
		return updates.get(0);
	}

	/** Runs a service the app asked the system to start, as the system would. */
	private void runStartedService(Class<? extends Service> type) throws Exception {
		// Up to 250 rounds, about 5 seconds. Each round drains the started-service queue, and
		// intents for other services are taken off the queue and dropped.
		for (int i = 0; i < 250; i++) {
			Intent intent;
			while ((intent = shadowOf((Application) context).getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().equals(type.getName())) {
					// Creates the service and delivers one start with flags 0 and start id 1.
					Robolectric.buildService(type, intent).create().startCommand(0, 1);
					return;
				}
			}
			idle();
			Thread.sleep(20);
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	private static void awaitText(TextView view, String text) throws Exception {
		// await gives up silently, so the assert reports a timeout as a text mismatch.
		await(() -> view.getText().toString().equals(text));
		assertEquals(text, view.getText().toString());
	}

	/** The geocoding service: two known places. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * A latitude above 49 selects the second place, anything else the first. maxResults is
		 * ignored and one address is always returned.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.FRANCE);
			address.setAddressLine(0, latitude > 49 ? "1 Chemin du Lac" : "1 Rue de Rivoli");
			address.setLocality(latitude > 49 ? "Luzarches" : "Paris");
			address.setCountryName("France");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Depth-first search that returns the first view of the type, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The event object is serialized into the envelope's serializedEvent, then the envelope itself
	 * is serialized for the processor.
	 */
	private void serverSends(String type, Object event) throws Exception {
		ServerEvent serverEvent = new ServerEvent();
		serverEvent.setEvent(type);
		serverEvent.setSerializedEvent(JsonFactory.serialize(event));
		Providers.getInMessageProcessor(context).process(JsonFactory.serialize(serverEvent));
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTimestamp(System.currentTimeMillis());
		return location;
	}

	/** A thread dLat degrees north of here, started minutesAgo by Bob. */
	private static ChatThread thread(String id, String text, double dLat, long minutesAgo, int replies,
			int favorites, int score) {
		ChatUser bob = new ChatUser();
		bob.setUserId("u2");
		bob.setAuthProvider("facebook");
		bob.setUserName("Bob");
		ChatThreadReply start = new ChatThreadReply();
		start.setThreadId(id);
		start.setMsgText(text);
		start.setFromUserId("u2");
		start.setFromUser(bob);
		start.setLocation(location(LAT + dLat, LNG));
		// The start time is minutesAgo × 60000 ms before now. updatedOn is the same time, so the
		// thread has had no later activity.
		start.setTimestamp(System.currentTimeMillis() - minutesAgo * 60000);
		ChatThread thread = new ChatThread();
		thread.setThreadId(id);
		thread.setThreadStart(start);
		thread.setUpdatedOn(start.getTimestamp());
		thread.setReplyCount(replies);
		thread.setFavoriteCount(favorites);
		thread.setScore(score);
		return thread;
	}

	/** Waits until the feed shows these texts in this order; returns their rows. */
	private static List<View> awaitFeed(ListView list, String... texts) throws Exception {
		// await stops silently after about 5 seconds, and the assert then shows the actual texts.
		List<String> expected = Arrays.asList(texts);
		await(() -> texts(rows(list)).equals(expected));
		List<View> rows = rows(list);
		assertEquals(expected, texts(rows));
		return rows;
	}

	/** The list's rows as it shows them when scrolled through, header and footer left out. */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		// Starts after the headers and stops before the footers, so index 0 of the result is the
		// first thread.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static List<String> texts(List<View> rows) {
		List<String> texts = new ArrayList<>();
		for (View row : rows) {
			texts.add(text(row, R.id.thread_start_text));
		}
		return texts;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean bold(View row) {
		Typeface typeface = ((TextView) row.findViewById(R.id.thread_start_text)).getTypeface();
		// A null typeface counts as not bold.
		return typeface != null && typeface.isBold();
	}

	/** Centre colour of the image Picasso puts in the row's view. */
	private static int icon(View row, int id) throws Exception {
		ImageView view = (ImageView) row.findViewById(id);
		// The image loads asynchronously, so the test waits until a bitmap drawable is set. The
		// result is the centre pixel's ARGB value.
		await(() -> view.getDrawable() instanceof BitmapDrawable);
		android.graphics.Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static void clickDrawer(TitlesActivity feed, String label) {
		ListView drawer = (ListView) feed.findViewById(R.id.drawer_thread_items);
		// Skips header rows. If no entry carries the label, the test fails.
		for (int i = drawer.getHeaderViewsCount(); i < drawer.getCount(); i++) {
			View item = drawer.getAdapter().getView(i, null, drawer);
			if (text(item, R.id.drawer_label).equals(label)) {
				drawer.performItemClick(item, i, drawer.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer entry " + label);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 250 checks with idle and a 20 ms sleep between them, about 5 seconds. On timeout
		// it returns without failing, and callers assert afterwards.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			idle();
			Thread.sleep(20);
		}
	}
}
