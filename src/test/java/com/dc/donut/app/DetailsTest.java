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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.replies.SqliteThreadReplyManager;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ChatUser;
import com.dc.donut.model.Location;
import com.dc.donut.model.PollResponseMappingSyncEvent;
import com.dc.donut.model.ReplyEvent;
import com.dc.donut.model.ServerEvent;
import com.dc.donut.model.SubscribeThreadEvent;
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
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 7, 8 and 9: reading, replying and answering polls on DetailsActivity and PollActivity. */
public class DetailsTest extends AppTestSupport {

	private final Location here = new Location();
	private final long now = System.currentTimeMillis();

	@Before
	public void signIn() {
		GlobalInitializer.initialize();
		DonutAuthManager.setAuthProvider(new DonutAuthManager.IAuthProviderImpl("Ann", "u1", "token",
				AuthProvider.google, "ann@example.com"), context);
		GcmRegistrationManager.saveRegId("reg-1", context);
		here.setLatitude(52.52);
		here.setLongitude(13.40);
		here.setTimestamp(now);
		here.setAddress("Alexanderplatz, Berlin");
		DonutLocationManager.setAutoLocation(here, context);
	}

	@Test
	public void readAndReply() throws Exception {
		final String threadId = "t" + System.nanoTime();
		serverEvent("subscribe", subscribe(thread(threadId, "Best pizza around here?", 2), false));
		serverEvent("reply", reply(threadId, "r2", "Luigi's, no doubt", now - 1000));
		// an older reply the app has not received yet waits in the thread's channel
		PubnubClient.getInstance(context).publish(threadId,
				new JSONObject(json("reply", reply(threadId, "r1", "Try the corner place", now - 2000))), new Callback() {
				});
		ActivityController<DetailsActivity> controller = launch(DetailsActivity.class, open(threadId));
		DetailsActivity details = controller.get();
		final ListView list = (ListView) details.findViewById(R.id.details_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		View head = details.findViewById(R.id.titles_row_in_details_screen_id);
		assertEquals("Best pizza around here?", text(head, R.id.thread_start_text));
		assertEquals("Bob", text(head, R.id.from_user_name));
		View first = row(list, 1);
		assertEquals("Try the corner place", text(first, R.id.thread_start_text));
		assertEquals(View.GONE, first.findViewById(R.id.send_status).getVisibility());
		assertEquals("Luigi's, no doubt", text(row(list, 2), R.id.thread_start_text));

		EditText replyText = (EditText) details.findViewById(R.id.replyText);
		View send = details.findViewById(R.id.replyButton);
		replyText.setText(new String(new char[315]).replace('\0', 'x'));
		assertFalse(send.isShown());
		assertEquals("-1", ((TextView) details.findViewById(R.id.charCountView)).getHint().toString());
		replyText.setText(" Going there tonight ");
		send.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 4;
			}
		});
		assertEquals("", replyText.getText().toString());
		View mine = row(list, 3);
		assertEquals("Going there tonight", text(mine, R.id.thread_start_text));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.send_status).getVisibility());
		assertEquals(listOf("reply", "favorite"), queuedEvents());
		try (Cursor replies = Providers.getThreadReplyManager(context).getReplies(threadId)) {
			replies.moveToLast();
			assertEquals(SendStatus.sending, SqliteThreadReplyManager.transform(replies).getSendStatus());
		}
		assertTrue(Providers.getSubscribedThreadManager(context).get(threadId).contains("favorite"));
		assertTrue(((ToggleButton) details.findViewById(R.id.favoriteToggleButton)).isChecked());

		assertNull(Providers.getOpenedThreadManager(context).get(threadId));
		controller.pause().stop();
		assertFalse(Providers.getOpenedThreadManager(context).get(threadId).isShouldBold());
	}

	@Test
	public void scrollButtons() throws Exception {
		String threadId = "t" + System.nanoTime();
		serverEvent("subscribe", subscribe(thread(threadId, "Count to ten", 10), false));
		for (int i = 0; i < 10; i++) {
			serverEvent("reply", reply(threadId, "r" + i, "Reply " + i, now - 10000 + i));
		}
		DetailsActivity details = launch(DetailsActivity.class, open(threadId)).get();
		final ListView list = (ListView) details.findViewById(R.id.details_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 11;
			}
		});
		final View toEnd = details.findViewById(R.id.scroll_to_end_button);
		final View toStart = details.findViewById(R.id.scroll_to_start_button);
		assertFalse(toEnd.isShown() || toStart.isShown());
		list.setSelection(4);
		idle();
		assertTrue(toEnd.isShown());
		toEnd.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getLastVisiblePosition() == 10;
			}
		});
		list.setSelection(3);
		idle();
		assertTrue(toStart.isShown() && !toEnd.isShown());
		toStart.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getFirstVisiblePosition() == 0;
			}
		});
	}

	@Test
	public void favoriteMuteAndUnfavoriteOnLeave() throws Exception {
		String threadId = "t" + System.nanoTime();
		serverEvent("subscribe", subscribe(thread(threadId, "Best pizza around here?", 0), false));
		ActivityController<DetailsActivity> controller = launch(DetailsActivity.class, open(threadId));
		DetailsActivity details = controller.get();
		ToggleButton favorite = (ToggleButton) details.findViewById(R.id.favoriteToggleButton);
		assertFalse(favorite.isChecked());
		assertNull(details.findViewById(R.id.mute_thread));

		favorite.performClick();
		idle();
		assertTrue(details.muteMenuItem.isVisible());
		ThreadDao thread = Providers.getSubscribedThreadManager(context).get(threadId);
		assertTrue(thread.contains("favorite"));
		assertEquals(1, thread.getFavoriteCount());

		details.findViewById(R.id.mute_thread).performClick();
		idle();
		assertEquals(details.getString(R.string.mute_button_muted_msg), ShadowToast.getTextOfLatestToast());
		assertNotNull(Providers.getMuteMappingManager(context).get(threadId));
		assertEquals(details.getString(R.string.unmute_item_message), details.muteMenuItem.getTitle().toString());

		favorite.performClick();
		idle();
		assertNull(details.findViewById(R.id.mute_thread));
		assertNull(Providers.getMuteMappingManager(context).get(threadId));
		assertEquals(listOf("favorite", "muteThread", "unmuteThread"), queuedEvents());
		assertTrue(Providers.getSubscribedThreadManager(context).get(threadId).contains("favorite"));

		controller.pause().stop().destroy();
		assertEquals(listOf("favorite", "muteThread", "unmuteThread", "unfavorite"), queuedEvents());
		assertFalse(Providers.getSubscribedThreadManager(context).get(threadId).contains("favorite"));
	}

	@Test
	public void muteOwnThreadAndFlag() throws Exception {
		String threadId = "t" + System.nanoTime();
		ChatThread own = thread(threadId, "My own question", 1);
		own.getThreadStart().setFromUserId("u1");
		serverEvent("subscribe", subscribe(own, true));
		serverEvent("reply", reply(threadId, "r1", "Buy cheap watches", now - 1000));
		DetailsActivity details = launch(DetailsActivity.class, open(threadId)).get();
		final ListView list = (ListView) details.findViewById(R.id.details_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		details.findViewById(R.id.mute_thread).performClick();
		idle();
		details.findViewById(R.id.mute_thread).performClick();
		idle();
		assertEquals(details.getString(R.string.mute_button_unmuted_msg), ShadowToast.getTextOfLatestToast());
		assertNull(Providers.getMuteMappingManager(context).get(threadId));
		assertEquals(details.getString(R.string.mute_item_message), details.muteMenuItem.getTitle().toString());

		shadowOf(details).clickMenuItem(R.id.flag_thread);
		pickFlag(0);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
		pickFlag(1);
		assertEquals(details.getString(R.string.flag_item_thank_you_message), ShadowToast.getTextOfLatestToast());
		assertEquals(listOf("muteThread", "unmuteThread", "flagThread", "flagReply"), queuedEvents());
		try (Cursor cursor = Providers.getOutMessageManager(context).getAll()) {
			cursor.moveToPosition(2);
			assertTrue(cursor.getString(cursor.getColumnIndex("EVENT")).contains("Spam"));
			cursor.moveToNext();
			String flagReply = cursor.getString(cursor.getColumnIndex("EVENT"));
			assertTrue(flagReply.contains("Inappropriate") && flagReply.contains("r1"));
		}
	}

	@Test
	public void answerPoll() throws Exception {
		String threadId = poll();
		PollActivity screen = launch(PollActivity.class, open(threadId).setClass(context, PollActivity.class)).get();
		RadioGroup options = (RadioGroup) screen.findViewById(R.id.pollRadioGroup);
		assertEquals(3, options.getChildCount());
		assertEquals("Green", ((RadioButton) options.getChildAt(0)).getText().toString());
		assertEquals("Red", ((RadioButton) options.getChildAt(1)).getText().toString());
		assertEquals("Blue", ((RadioButton) options.getChildAt(2)).getText().toString());
		assertEquals(String.format(screen.getString(R.string.poll_message_to_poll), 3), text(screen, R.id.poll_message));
		View submit = screen.findViewById(R.id.pollResponseSubmitButton);
		PieChart chart = (PieChart) screen.findViewById(R.id.details_poll_piechart);
		assertFalse(submit.isShown() || chart.isShown());

		options.getChildAt(1).performClick();
		assertTrue(submit.isShown());
		submit.performClick();
		idle();
		assertEquals(listOf("pollResponse", "favorite"), queuedEvents());
		assertEquals("Red", Providers.getPollResponseManager(context).get(threadId).getVotedOption());
		assertEquals(3, (int) Providers.getSubscribedThreadManager(context).get(threadId).getPollResult().get("Red"));
		assertEquals(screen.getString(R.string.poll_message_after_polled_winning), text(screen, R.id.poll_message));
		assertTrue(chart.isShown() && !submit.isShown() && !options.getChildAt(1).isShown());
		assertEquals(3, chart.getData().size());
		for (PieModel slice : chart.getData()) {
			assertEquals(slice.getLegendLabel().equals("Red") ? 3 : slice.getLegendLabel().equals("Green") ? 1 : 0,
					slice.getValue(), 0);
		}
	}

	@Test
	public void pollVotedElsewhereShowsResults() throws Exception {
		String threadId = poll();
		PollResponseMappingSyncEvent voted = new PollResponseMappingSyncEvent();
		voted.getPolls().put(threadId, "Blue");
		serverEvent("pollResponseMappingSync", voted);
		PollActivity screen = launch(PollActivity.class, open(threadId).setClass(context, PollActivity.class)).get();
		assertEquals(screen.getString(R.string.poll_message_after_polled_normal), text(screen, R.id.poll_message));
		assertTrue(screen.findViewById(R.id.details_poll_piechart).isShown());
		assertFalse(screen.findViewById(R.id.pollResponseSubmitButton).isShown());
	}

	/** A poll whose options show in the order Green, Red, Blue; Red leads the votes. */
	private String poll() throws Exception {
		String threadId = "t" + System.nanoTime();
		ChatThread poll = thread(threadId, "Which colour for the bench?", 0);
		poll.getPollOptions().put("Red", 1);
		poll.getPollOptions().put("Green", 0);
		poll.getPollOptions().put("Blue", 2);
		poll.getPollResult().put("Red", 2);
		poll.getPollResult().put("Green", 1);
		poll.getPollResult().put("Blue", 0);
		serverEvent("subscribe", subscribe(poll, false));
		return threadId;
	}

	/** Taps an entry of the flag menu dialog. */
	private static void pickFlag(int position) {
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) menu.findViewById(R.id.items_list);
		assertEquals("Not interesting", text(items.getAdapter().getView(2, null, items), R.id.flag_menu_item_label));
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		idle();
		assertFalse(menu.isShowing());
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> listOf(String... items) {
		List<String> list = new ArrayList<>();
		for (String item : items) {
			list.add(item);
		}
		return list;
	}

	private Intent open(String threadId) {
		return new Intent(context, DetailsActivity.class).putExtra(DetailsActivityInvoker.THREAD_ID_EXTRA, threadId);
	}

	private ChatThread thread(String threadId, String text, int replyCount) {
		ChatThreadReply start = new ChatThreadReply();
		start.setMsgText(text);
		start.setFromUserId("u2");
		start.setFromUser(user("u2", "Bob"));
		start.setLocation(here);
		start.setTimestamp(now - 60000);
		ChatThread thread = new ChatThread();
		thread.setThreadId(threadId);
		thread.setThreadStart(start);
		thread.setUpdatedOn(now - 60000);
		thread.setReplyCount(replyCount);
		return thread;
	}

	private static SubscribeThreadEvent subscribe(ChatThread thread, boolean mine) {
		SubscribeThreadEvent event = new SubscribeThreadEvent();
		(mine ? event.getMyThreads() : event.getLocationThreads()).add(thread);
		return event;
	}

	private ReplyEvent reply(String threadId, String replyId, String text, long time) {
		ChatThreadReply reply = new ChatThreadReply();
		reply.setThreadId(threadId);
		reply.setReplyId(replyId);
		reply.setMsgText(text);
		reply.setFromUserId("u3");
		reply.setFromUser(user("u3", "Cid"));
		reply.setTimestamp(time);
		ReplyEvent event = new ReplyEvent();
		event.setReply(reply);
		return event;
	}

	private static ChatUser user(String id, String name) {
		ChatUser user = new ChatUser();
		user.setUserId(id);
		user.setUserName(name);
		user.setAuthProvider("google");
		return user;
	}

	private static String json(String type, Object event) {
		ServerEvent serverEvent = new ServerEvent();
		serverEvent.setEvent(type);
		serverEvent.setSerializedEvent(JsonFactory.serialize(event));
		return JsonFactory.serialize(serverEvent);
	}

	/** As the server's events reach the app. */
	private void serverEvent(String type, Object event) throws Exception {
		Providers.getInMessageProcessor(context).process(json(type, event));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.call());
	}

	private List<String> queuedEvents() {
		List<String> events = new ArrayList<>();
		try (Cursor cursor = Providers.getOutMessageManager(context).getAll()) {
			while (cursor.moveToNext()) {
				events.add(cursor.getString(cursor.getColumnIndex("EVENT_TYPE")));
			}
		}
		return events;
	}
}
