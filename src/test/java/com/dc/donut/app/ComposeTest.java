package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ClientEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 6: writing a thread or a poll on ComposeActivity. */
public class ComposeTest extends AppTestSupport {

	private ComposeActivity compose;

	@Before
	public void signInAndOpenCompose() {
		GlobalInitializer.initialize();
		signInReady(AuthProvider.google, 52.52, 13.40, "Alexanderplatz, Berlin");
		compose = launch(ComposeActivity.class, new Intent(context, ComposeActivity.class)).get();
	}

	@Test
	public void threadIsStoredQueuedAndOpened() throws Exception {
		// offline, the place spinner ends with the "No places found" row
		TextView place = (TextView) compose.findViewById(R.id.places_spinner).findViewById(android.R.id.text1);
		for (int i = 0; i < 250 && !"No places found".equals(place.getText().toString()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("No places found", place.getText().toString());

		// an option typed in poll mode is dropped once poll mode is switched off again
		compose.findViewById(R.id.make_poll_button).performClick();
		type(R.id.poll_option_1, "Yes");
		compose.findViewById(R.id.make_poll_button).performClick();
		assertEquals(View.GONE, compose.findViewById(R.id.poll_option_1).getVisibility());
		type(R.id.newThreadText, "  Coffee at the corner?  ");
		send();

		assertTrue(compose.isFinishing());
		assertEquals(listOf("newThread"), queuedEvents());
		Intent next = shadowOf(compose).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
		ThreadDao thread = Providers.getSubscribedThreadManager(context)
				.get(next.getStringExtra(DetailsActivityInvoker.THREAD_ID_EXTRA));
		assertEquals("Coffee at the corner?", thread.getMsgText());
		assertTrue(thread.contains("owner") && thread.contains("location"));
		assertEquals(SendStatus.sending, thread.getSendStatus());
		assertFalse(thread.isPoll());
		assertEquals("Alexanderplatz, Berlin", thread.getLocation().getAddress());

		DetailsActivity details = launch(DetailsActivity.class, next).get();
		assertEquals("Coffee at the corner?", ((TextView) details.findViewById(R.id.thread_start_text)).getText().toString());
	}

	@Test
	public void textMustBe8To160Characters() {
		type(R.id.newThreadText, "  1234567  ");
		send();
		assertEquals(compose.getString(R.string.new_thread_too_short_msg), ShadowToast.getTextOfLatestToast());

		String text161 = new String(new char[161]).replace('\0', 'x');
		type(R.id.newThreadText, text161);
		assertEquals("-1/160", ((TextView) compose.findViewById(R.id.charCountView)).getHint().toString());
		send();
		assertEquals(compose.getString(R.string.new_thread_too_long_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(compose.isFinishing());
		assertTrue(queuedEvents().isEmpty());

		type(R.id.newThreadText, text161.substring(1));
		send();
		assertTrue(compose.isFinishing());
		assertEquals(listOf("newThread"), queuedEvents());
	}

	@Test
	public void pollNeedsTwoDistinctOptionsOfEight() {
		compose.findViewById(R.id.make_poll_button).performClick();
		assertEquals(compose.getString(R.string.make_poll_text_made),
				((TextView) compose.findViewById(R.id.makePollText)).getText().toString());
		assertEquals(View.GONE, compose.findViewById(R.id.poll_option_2).getVisibility());
		type(R.id.newThreadText, "Where shall we meet?");
		type(R.id.poll_option_1, "Park");
		type(R.id.poll_option_2, " Park ");
		send();
		assertEquals(compose.getString(R.string.make_poll_alert_message), ShadowToast.getTextOfLatestToast());
		assertTrue(queuedEvents().isEmpty());

		type(R.id.poll_option_3, "Cafe");
		type(R.id.poll_option_4, "Park");
		type(R.id.poll_option_5, "Pier");
		type(R.id.poll_option_6, "Zoo");
		type(R.id.poll_option_7, "Mall");
		type(R.id.poll_option_8, "Bar");
		assertEquals(View.VISIBLE, compose.findViewById(R.id.poll_option_8).getVisibility());
		send();

		Intent next = shadowOf(compose).getNextStartedActivity();
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());
		ThreadDao poll = Providers.getSubscribedThreadManager(context)
				.get(next.getStringExtra(DetailsActivityInvoker.THREAD_ID_EXTRA));
		Map<String, Integer> options = new HashMap<>();
		String[] distinct = {"Park", "Cafe", "Pier", "Zoo", "Mall", "Bar"};
		for (int i = 0; i < distinct.length; i++) {
			options.put(distinct[i], i);
		}
		assertEquals(options, poll.getPollOptions());
		assertEquals(0, (int) poll.getPollResult().get("Bar"));
		assertEquals(listOf("newThread"), queuedEvents());
	}

	private void type(int id, String text) {
		((EditText) compose.findViewById(id)).setText(text);
	}

	/** The send item in the action bar. */
	private void send() {
		compose.findViewById(R.id.compose_send).performClick();
		idle();
	}

	private List<String> queuedEvents() {
		List<String> events = new ArrayList<>();
		for (ClientEvent event : queued()) {
			events.add(event.getEvent());
		}
		return events;
	}

	private static List<String> listOf(String... items) {
		List<String> list = new ArrayList<>();
		for (String item : items) {
			list.add(item);
		}
		return list;
	}
}
