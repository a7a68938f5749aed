/*
 * Checks when the app's onboarding hints appear by driving real screens under Robolectric and
 * reading the hint on screen after each step. State is seeded in two ways: opening counters are
 * written to shared preferences, and threads, poll answers and notifications are fed in as server
 * events through the in-message processor. Each screen is launched through the support class, and
 * hint() is the single probe: it idles the main looper, searches the view tree depth-first for a
 * visible ShowcaseView and reads its text by reflection. A null result means no hint is showing.
 */
package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ServerEvent;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

/** Job 19: each hint shows in its session or open-count window, and only once. */
public class HintsTest extends AppTestSupport {


	@Before
	public void setUp() {
		GlobalInitializer.initialize();
		signInReady(AuthProvider.google, 52.52, 13.40, "Alexanderplatz, Berlin");
	}

	@Test
	public void feedShowsComposeThenBellHint() throws Exception {
		// one session has ended before; this one was started by an earlier screen
		setCount("DONUT_SESSION_COUNT", 1);
		Providers.getSessionManager(context).requestStart();
		for (int i = 0; i < 250 && Providers.getSessionManager(context).getSessionCount() != 1; i++) {
			Thread.sleep(20);
		}
		TitlesActivity feed = launch(TitlesActivity.class, new Intent(context, TitlesActivity.class)).get();
		assertEquals(feed.getString(R.string.showcase_compose_button_message), hint(feed));

		// A notification arrives while the compose hint is still up, so the bell hint becomes due
		// but has to queue behind it.
		serverEvent("notification", "{notification:{notifId:'n1',threadId:'t1',messageMarker:'Bob',"
				+ "message:'Bob replied',postMessageMarker:' replied',fromUser:{},timestamp:1}}");
		idle();
		// the bell hint waits for the compose hint
		assertEquals(feed.getString(R.string.showcase_compose_button_message), hint(feed));
		// Clicking the highlighted button dismisses the compose hint, and the queued bell hint
		// takes its place.
		feed.findViewById(R.id.compose_button).performClick();
		assertEquals(feed.getString(R.string.showcase_notification_icon_message), hint(feed));
		feed.findViewById(R.id.notifications).performClick();
		assertNull(hint(feed));
	}

	@Test
	public void makePollHintOnSecondComposeOnly() throws Exception {
		// On the first compose opening there is no hint, on the second the poll hint shows, and on
		// the third there is none, because the hint was dismissed once.
		assertNull(hint(compose()));
		ComposeActivity second = compose();
		assertEquals(second.getString(R.string.showcase_make_poll_button_message), hint(second));
		second.findViewById(R.id.make_poll_button).performClick();
		assertNull(hint(second));
		assertNull(hint(compose()));
	}

	@Test
	public void noMakePollHintOnceAPollIsMade() throws Exception {
		seed(true, "Tea", "Coffee");
		// With the counter at 1 this launch counts as the second opening. Even so, no hint shows,
		// because the user's own thread already carries a poll.
		setCount("COMPOSE_OPENED_COUNT", 1);
		assertNull(hint(compose()));
	}

	@Test
	public void detailsHintsFavoriteMuteAutoFavorite() throws Exception {
		String threadId = seed(false);
		// With the counter at 1, the first details() call is the second opening and shows nothing.
		// The favorite hint starts on the third opening.
		setCount("DETAILS_OPENED_COUNT", 1);
		assertNull(hint(details(threadId)));
		DetailsActivity third = details(threadId);
		assertEquals(third.getString(R.string.showcase_favorite_button_message), hint(third));
		third.findViewById(R.id.favoriteToggleButton).performClick();
		assertEquals(third.getString(R.string.showcase_mute_icon_message), hint(third));
		third.findViewById(R.id.mute_thread).performClick();
		assertNull(hint(third));
		((EditText) third.findViewById(R.id.replyText)).setText("Count me in");
		third.findViewById(R.id.replyButton).performClick();
		assertEquals(third.getString(R.string.showcase_auto_favorite_button_message), hint(third));

		// A fresh thread opened a fourth time shows no hint at all, since every hint in this chain
		// has already been shown.
		assertNull(hint(details(seed(false))));
	}

	@Test
	public void pollSpinHintFromThirdOpening() throws Exception {
		String threadId = seed(false, "Tea", "Coffee");
		// This event records "Tea" as the user's answer for the seeded thread, so the poll screen
		// opens with an answer already given.
		serverEvent("pollResponseMappingSync", "{polls:{'" + threadId + "':'Tea'}}");
		// Starting from 2, the launch below is the third opening, and the assertion after it
		// checks that the launch raised the counter to 3.
		setCount("POLL_OPENED_COUNT", 2);

		PollActivity screen = launch(PollActivity.class, new Intent(context, PollActivity.class)
				.putExtra(DetailsActivityInvoker.THREAD_ID_EXTRA, threadId)).get();
		assertEquals(3, GlobalInitializer.getPreferences(context).getInt("POLL_OPENED_COUNT", 0));
		String shown = null;
		// The spin hint shows only some time after the screen opens, so this polls for up to about
		// 7 s (350 × 20 ms), plus the looper idle inside each hint() call.
		for (int i = 0; i < 350 && shown == null; i++) {
			Thread.sleep(20);
			shown = hint(screen);
		}
		assertEquals(screen.getString(R.string.showcase_poll_spin_message), shown);
		long time = SystemClock.uptimeMillis();
		// A single touch-down at (10, 10) on the pie chart is enough to dismiss the spin hint.
		screen.findViewById(R.id.details_poll_piechart)
				.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull(hint(screen));
	}

	/** The text of the hint on the screen, or null when none shows; hints fade in and out. */
	private static String hint(Activity activity) throws Exception {
		// Advancing the paused main looper by one second lets the fade-in and fade-out animations
		// finish before the tree is searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShowcaseView shown = find((ViewGroup) activity.getWindow().getDecorView());
		if (shown == null) {
			return null;
		}
		// the library draws its text itself, so it is read where the view keeps it
		Field drawerField = ShowcaseView.class.getDeclaredField("textDrawer");
		drawerField.setAccessible(true);
		Object drawer = drawerField.get(shown);
		Field details = drawer.getClass().getDeclaredField("mDetails");
		details.setAccessible(true);
		return details.get(drawer).toString();
	}

	private static ShowcaseView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Both checks are needed. isShowing is the library's own state, while isShown also
			// rejects a view whose parent is hidden.
			if (child instanceof ShowcaseView && ((ShowcaseView) child).isShowing() && child.isShown()) {
				return (ShowcaseView) child;
			}
			// The search is depth-first over the children in order, and it returns the first
			// visible hint it finds.
			ShowcaseView inside = child instanceof ViewGroup ? find((ViewGroup) child) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	private ComposeActivity compose() {
		return launch(ComposeActivity.class, new Intent(context, ComposeActivity.class)).get();
	}

	private DetailsActivity details(String threadId) {
		return launch(DetailsActivity.class, new Intent(context, DetailsActivity.class)
				.putExtra(DetailsActivityInvoker.THREAD_ID_EXTRA, threadId)).get();
	}

	private void setCount(String key, int count) {
		// commit() writes synchronously, so the counter is stored before the next launch reads it.
		GlobalInitializer.getPreferences(context).edit().putInt(key, count).commit();
	}

	/** Bob's thread nearby, or the user's own, with the given poll options in their order. */
	private String seed(boolean mine, String... pollOptions) throws Exception {
		// nanoTime gives each seeded thread a distinct id, so several seeds in one test do not
		// overwrite each other.
		String threadId = "t" + System.nanoTime();
		String options = "";
		for (int i = 0; i < pollOptions.length; i++) {
			// Options become name:index pairs, e.g. "Tea", "Coffee" gives "Tea:0,Coffee:1". With
			// no options the string stays empty and the event carries pollOptions:{}.
			options += (i == 0 ? "" : ",") + pollOptions[i] + ":" + i;
		}
		// The mine flag selects both the list and the author: myThreads with u1, or
		// locationThreads with u2.
		serverEvent("subscribe", "{" + (mine ? "myThreads" : "locationThreads") + ":[{threadId:'" + threadId
				+ "',threadStart:{msgText:'Tea or coffee?',fromUserId:'" + (mine ? "u1" : "u2")
				+ "',fromUser:{userName:'Bob'},location:{latitude:52.52,longitude:13.4},timestamp:1}"
				+ ",updatedOn:1,pollOptions:{" + options + "}}]}");
		return threadId;
	}

	/** As the server's events reach the app. */
	private void serverEvent(String type, String event) throws Exception {
		ServerEvent serverEvent = new ServerEvent();
		serverEvent.setEvent(type);
		serverEvent.setSerializedEvent(event);
		// The event is wrapped and serialized the same way a message from the server would be,
		// then handed to the processor that handles incoming messages.
		Providers.getInMessageProcessor(context).process(JsonFactory.serialize(serverEvent));
	}
}
