/*
 * Tests the thread details and poll screens by feeding server events into the app's in-message
 * processor to create threads and replies, then launching the screens and acting on their views.
 * thread() and reply() build the event text, json() wraps it in a ServerEvent envelope, and
 * serverEvent() processes it as if received, so stored data goes through the same path as server
 * data. After each action, queuedEvents() lists the queued client events' types in sorted order
 * and records each event's serialized body in the queued map, where later checks look at the
 * contents. Thread ids include System.nanoTime(), so rows left by other tests never match.
 */
package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.replies.SqliteThreadReplyManager;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.ServerEvent;
import com.pubnub.api.Callback;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 7, 8 and 9: reading, replying and answering polls on DetailsActivity and PollActivity. */
public class DetailsTest extends AppTestSupport {

	/**
	 * Fixed once per test instance, so reply timestamps built from it keep a stable order: now -
	 * 2000 sorts before now - 1000.
	 */
	private final long now = System.currentTimeMillis();
	/**
	 * Filled by queuedEvents(). A later event of the same type overwrites the earlier body.
	 */
	private final Map<String, String> queued = new HashMap<>();

	@Before
	public void setUp() {
		GlobalInitializer.initialize();
		signInReady(AuthProvider.google, 52.52, 13.40, "Alexanderplatz, Berlin");
	}

	@Test
	public void readAndReply() throws Exception {
		String threadId = "t" + System.nanoTime();
		thread(threadId, false, "");
		// Reply r2 arrives directly as a server event and is stored before the screen opens.
		serverEvent("reply", reply(threadId, "r2", "Luigis, no doubt", now - 1000));
		// an older reply the app has not received yet waits in the thread's channel
		CountDownLatch published = new CountDownLatch(1);
		// Reply r1 is published to the channel named after the thread id. The test then waits up
		// to 5 seconds for the success callback.
		PubnubClient.getInstance(context).publish(threadId,
				new JSONObject(json("reply", reply(threadId, "r1", "Try the corner place", now - 2000))), new Callback() {
					@Override
					public void successCallback(String channel, Object response) {
						published.countDown();
					}
				});
		published.await(5, TimeUnit.SECONDS);
		Thread.sleep(2); // the screen's history poll ends at its own millisecond
		ActivityController<DetailsActivity> controller = launch(DetailsActivity.class, open(threadId));
		DetailsActivity details = controller.get();
		ListView list = (ListView) details.findViewById(R.id.details_list);
		// Three rows: the thread head plus two replies. r1 comes from the channel and is placed
		// before r2 because its timestamp is older.
		waitFor(() -> list.getAdapter().getCount() == 3);
		View head = details.findViewById(R.id.titles_row_in_details_screen_id);
		assertEquals("Best pizza around here?", text(head, R.id.thread_start_text));
		assertEquals("Bob", text(head, R.id.from_user_name));
		assertEquals("Try the corner place", text(row(list, 1), R.id.thread_start_text));
		// Replies received from others show no send status.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.send_status).getVisibility());
		assertEquals("Luigis, no doubt", text(row(list, 2), R.id.thread_start_text));

		EditText replyText = (EditText) details.findViewById(R.id.replyText);
		View send = details.findViewById(R.id.replyButton);
		// At 315 characters the hint reads -1, and the Send button is hidden.
		replyText.setText(new String(new char[315]).replace('\0', 'x'));
		assertFalse(send.isShown());
		assertEquals("-1", ((TextView) details.findViewById(R.id.charCountView)).getHint().toString());
		// the keyboard's send key offers no more than the hidden Send button
		replyText.onEditorAction(EditorInfo.IME_ACTION_SEND);
		replyText.setText("  ");
		replyText.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		assertTrue(queuedEvents().isEmpty());
		// The padded text is trimmed in the new fourth row, and the field is cleared.
		replyText.setText(" Going there tonight ");
		send.performClick();
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("", replyText.getText().toString());
		assertEquals("Going there tonight", text(row(list, 3), R.id.thread_start_text));
		// The user's own new reply shows its send status and is stored as sending.
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.send_status).getVisibility());
		// Sending a reply also queues favorite, and the stored thread and the toggle both become
		// favorite.
		assertEquals(events("reply", "favorite"), queuedEvents());
		try (Cursor replies = Providers.getThreadReplyManager(context).getReplies(threadId)) {
			replies.moveToLast();
			assertEquals(SendStatus.sending, SqliteThreadReplyManager.transform(replies).getSendStatus());
		}
		assertTrue(Providers.getSubscribedThreadManager(context).get(threadId).contains("favorite"));
		assertTrue(((ToggleButton) details.findViewById(R.id.favoriteToggleButton)).isChecked());

		// Opening the screen alone stores no opened-thread record. It appears once the screen
		// stops, with shouldBold false.
		assertNull(Providers.getOpenedThreadManager(context).get(threadId));
		controller.pause().stop();
		assertFalse(Providers.getOpenedThreadManager(context).get(threadId).isShouldBold());
	}

	@Test
	public void scrollButtons() throws Exception {
		String threadId = "t" + System.nanoTime();
		thread(threadId, false, "");
		// Ten replies with timestamps 1 ms apart keep their numeric order.
		for (int i = 0; i < 10; i++) {
			serverEvent("reply", reply(threadId, "r" + i, "Reply " + i, now - 10000 + i));
		}
		DetailsActivity details = launch(DetailsActivity.class, open(threadId)).get();
		ListView list = (ListView) details.findViewById(R.id.details_list);
		// 11 rows: the head plus ten replies.
		waitFor(() -> list.getAdapter().getCount() == 11);
		View toEnd = details.findViewById(R.id.scroll_to_end_button);
		View toStart = details.findViewById(R.id.scroll_to_start_button);
		assertFalse(toEnd.isShown() || toStart.isShown());
		// Selecting row 4 moves the list away from the end, so the scroll-to-end button appears.
		list.setSelection(4);
		idle();
		assertTrue(toEnd.isShown());
		toEnd.performClick();
		// Position 10 is the last reply, so the click scrolled to the end.
		waitFor(() -> list.getLastVisiblePosition() == 10);
		list.setSelection(3);
		idle();
		// Selecting row 3 from the end shows scroll-to-start and hides scroll-to-end.
		assertTrue(toStart.isShown() && !toEnd.isShown());
		toStart.performClick();
		waitFor(() -> list.getFirstVisiblePosition() == 0);
	}

	@Test
	public void favoriteMuteAndUnfavoriteOnLeave() throws Exception {
		String threadId = "t" + System.nanoTime();
		thread(threadId, false, "");
		ActivityController<DetailsActivity> controller = launch(DetailsActivity.class, open(threadId));
		DetailsActivity details = controller.get();
		ToggleButton favorite = (ToggleButton) details.findViewById(R.id.favoriteToggleButton);
		assertFalse(favorite.isChecked());
		// A thread that is neither favorite nor the user's own has no mute item at all.
		assertNull(details.findViewById(R.id.mute_thread));

		favorite.performClick();
		idle();
		assertTrue(details.findViewById(R.id.mute_thread).isShown());
		ThreadDao thread = Providers.getSubscribedThreadManager(context).get(threadId);
		assertTrue(thread.contains("favorite"));
		// One click raises the favorite count from 0 to 1.
		assertEquals(1, thread.getFavoriteCount());

		details.findViewById(R.id.mute_thread).performClick();
		idle();
		assertEquals(details.getString(R.string.mute_button_muted_msg), ShadowToast.getTextOfLatestToast());
		assertNotNull(Providers.getMuteMappingManager(context).get(threadId));
		// After muting, the menu item offers unmuting.
		assertEquals(details.getString(R.string.unmute_item_message), details.muteMenuItem.getTitle().toString());

		// Unfavoriting removes the mute item, drops the mute mapping and queues unmuteThread. The
		// stored favorite flag stays set until the screen is destroyed.
		favorite.performClick();
		idle();
		assertNull(details.findViewById(R.id.mute_thread));
		assertNull(Providers.getMuteMappingManager(context).get(threadId));
		assertEquals(events("favorite", "muteThread", "unmuteThread"), queuedEvents());
		assertTrue(Providers.getSubscribedThreadManager(context).get(threadId).contains("favorite"));

		// Destroying the screen queues unfavorite and clears the stored flag.
		controller.pause().stop().destroy();
		assertEquals(events("favorite", "muteThread", "unmuteThread", "unfavorite"), queuedEvents());
		assertFalse(Providers.getSubscribedThreadManager(context).get(threadId).contains("favorite"));
	}

	@Test
	public void muteOwnThreadAndFlag() throws Exception {
		String threadId = "t" + System.nanoTime();
		// With mine set to true, the thread arrives among the user's own threads, where the mute
		// item shows without favoriting.
		thread(threadId, true, "");
		serverEvent("reply", reply(threadId, "r1", "Buy cheap watches", now - 1000));
		DetailsActivity details = launch(DetailsActivity.class, open(threadId)).get();
		ListView list = (ListView) details.findViewById(R.id.details_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Two clicks mute and then unmute, so the last toast and the menu title reflect the
		// unmuted state.
		details.findViewById(R.id.mute_thread).performClick();
		idle();
		details.findViewById(R.id.mute_thread).performClick();
		idle();
		assertEquals(details.getString(R.string.mute_button_unmuted_msg), ShadowToast.getTextOfLatestToast());
		assertNull(Providers.getMuteMappingManager(context).get(threadId));
		assertEquals(details.getString(R.string.mute_item_message), details.muteMenuItem.getTitle().toString());

		// The thread is flagged from the menu with entry 0. A long press on reply row 1 flags that
		// reply with entry 1. The queued bodies then hold the matching reason labels and the reply
		// id.
		shadowOf(details).clickMenuItem(R.id.flag_thread);
		pickFlag(0);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
		pickFlag(1);
		assertEquals(details.getString(R.string.flag_item_thank_you_message), ShadowToast.getTextOfLatestToast());
		assertEquals(events("muteThread", "unmuteThread", "flagThread", "flagReply"), queuedEvents());
		assertTrue(queued.get("flagThread").contains("Spam"));
		assertTrue(queued.get("flagReply").contains("Inappropriate") && queued.get("flagReply").contains("r1"));
	}

	@Test
	public void answerPoll() throws Exception {
		String threadId = poll();
		// The same intent is redirected to the poll screen class, keeping the thread id extra.
		PollActivity screen = launch(PollActivity.class, open(threadId).setClass(context, PollActivity.class)).get();
		RadioGroup options = (RadioGroup) screen.findViewById(R.id.pollRadioGroup);
		// Options show in the order of their pollOptions indexes: Green 0, Red 1, Blue 2.
		assertEquals(3, options.getChildCount());
		assertEquals("Green", ((RadioButton) options.getChildAt(0)).getText().toString());
		assertEquals("Red", ((RadioButton) options.getChildAt(1)).getText().toString());
		assertEquals("Blue", ((RadioButton) options.getChildAt(2)).getText().toString());
		// The message is formatted with the total vote count, 2 + 1 + 0 = 3.
		assertEquals(String.format(screen.getString(R.string.poll_message_to_poll), 3), text(screen, R.id.poll_message));
		View submit = screen.findViewById(R.id.pollResponseSubmitButton);
		PieChart chart = (PieChart) screen.findViewById(R.id.details_poll_piechart);
		assertFalse(submit.isShown() || chart.isShown());

		options.getChildAt(1).performClick();
		assertTrue(submit.isShown());
		submit.performClick();
		idle();
		// Voting also queues favorite.
		assertEquals(events("pollResponse", "favorite"), queuedEvents());
		assertEquals("Red", Providers.getPollResponseManager(context).get(threadId).getVotedOption());
		// Red's count rises from 2 to 3, and the screen shows the winning message because Red
		// leads.
		assertEquals(3, (int) Providers.getSubscribedThreadManager(context).get(threadId).getPollResult().get("Red"));
		assertEquals(screen.getString(R.string.poll_message_after_polled_winning), text(screen, R.id.poll_message));
		assertTrue(chart.isShown() && !submit.isShown() && !options.getChildAt(1).isShown());
		assertEquals(3, chart.getData().size());
		// The pie has one slice per option: Red 3, Green 1, Blue 0.
		for (PieModel slice : chart.getData()) {
			assertEquals(slice.getLegendLabel().equals("Red") ? 3 : slice.getLegendLabel().equals("Green") ? 1 : 0,
					slice.getValue(), 0);
		}
	}

	@Test
	public void pollVotedElsewhereShowsResults() throws Exception {
		String threadId = poll();
		// The mapping sync marks the poll as already answered with Blue. The screen shows results
		// at once, with the normal message because Blue does not lead.
		serverEvent("pollResponseMappingSync", "{polls:{'" + threadId + "':'Blue'}}");
		PollActivity screen = launch(PollActivity.class, open(threadId).setClass(context, PollActivity.class)).get();
		assertEquals(screen.getString(R.string.poll_message_after_polled_normal), text(screen, R.id.poll_message));
		assertTrue(screen.findViewById(R.id.details_poll_piechart).isShown());
		assertFalse(screen.findViewById(R.id.pollResponseSubmitButton).isShown());
	}

	/** A poll whose options show in the order Green, Red, Blue; Red leads the votes. */
	private String poll() throws Exception {
		String threadId = "t" + System.nanoTime();
		// The pollOptions values give the display order, and pollResult gives the counts.
		thread(threadId, false, ",pollOptions:{Red:1,Green:0,Blue:2},pollResult:{Red:2,Green:1,Blue:0}");
		return threadId;
	}

	/** Taps an entry of the flag menu dialog. */
	private static void pickFlag(int position) {
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) menu.findViewById(R.id.items_list);
		// Checks entry 2's label to confirm that the right dialog is open. The position is passed
		// as both position and id.
		assertEquals("Not interesting", text(items.getAdapter().getView(2, null, items), R.id.flag_menu_item_label));
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		idle();
		// Any pick closes the dialog.
		assertFalse(menu.isShowing());
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row from the adapter with no view to reuse, so a row can be read whether
		// or not it is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Event types in a stable order: rows queued in the same millisecond have no order. */
	private static List<String> events(String... types) {
		// Sorted so the list can be compared with the sorted queuedEvents result.
		List<String> list = new ArrayList<>(Arrays.asList(types));
		Collections.sort(list);
		return list;
	}

	private Intent open(String threadId) {
		return new Intent(context, DetailsActivity.class).putExtra(DetailsActivityInvoker.THREAD_ID_EXTRA, threadId);
	}

	/** Bob's thread nearby, or the user's own, as the server sends it; more holds extra fields. */
	private void thread(String threadId, boolean mine, String more) throws Exception {
		// The text uses unquoted keys and single quotes. more is appended inside the thread object
		// right after updatedOn, so it must begin with a comma or be empty.
		serverEvent("subscribe", "{" + (mine ? "myThreads" : "locationThreads") + ":[{threadId:'" + threadId
				+ "',threadStart:{msgText:'Best pizza around here?',fromUserId:'" + (mine ? "u1" : "u2")
				+ "',fromUser:{userName:'Bob'},location:{latitude:52.52,longitude:13.4},timestamp:" + (now - 60000)
				+ "},updatedOn:" + (now - 60000) + more + "}]}");
	}

	private static String reply(String threadId, String replyId, String text, long time) {
		// The text is placed inside single quotes unescaped, so it must not contain a single
		// quote.
		return "{reply:{threadId:'" + threadId + "',replyId:'" + replyId + "',msgText:'" + text
				+ "',fromUserId:'u3',fromUser:{userName:'Cid'},timestamp:" + time + "}}";
	}

	private static String json(String type, String event) {
		// The event text goes into the envelope's serializedEvent, and the whole envelope is
		// serialized again for the processor.
		ServerEvent serverEvent = new ServerEvent();
		serverEvent.setEvent(type);
		serverEvent.setSerializedEvent(event);
		return JsonFactory.serialize(serverEvent);
	}

	/** As the server's events reach the app. */
	private void serverEvent(String type, String event) throws Exception {
		// Processed on the calling thread, before the test goes on.
		Providers.getInMessageProcessor(context).process(json(type, event));
	}

	/** The OUT_MESSAGE rows' types; each row's event is kept in {@link #queued} by type. */
	private List<String> queuedEvents() {
		// Types are sorted because events queued in the same millisecond have no defined order.
		List<String> types = new ArrayList<>();
		for (ClientEvent event : queued()) {
			types.add(event.getEvent());
			queued.put(event.getEvent(), event.getSerializedEvent());
		}
		Collections.sort(types);
		return types;
	}
}
