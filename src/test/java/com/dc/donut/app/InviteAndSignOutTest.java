/*
 * Opens the feed for a signed-in user and tests inviting friends and signing out. The invite tests
 * register an account with the AccountManager shadow, open the invite dialog from the menu or the
 * drawer, and check which toast follows each button. The sign-out test first builds up state: an
 * open Facebook session, a queued new thread, a system notification and rows in several tables. It
 * also listens on the master channel. After the confirmation it checks the published signOut
 * event, the stopped services, empty tables, cleared preferences and the start of LoginActivity.
 */
package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.inmessage.InMessageService;
import com.dc.donut.app.location.LocationListenerService;
import com.dc.donut.app.login.LoginActivity;
import com.dc.donut.app.outmessage.OutMessageService;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.SimpleNotification;
import com.facebook.Session;
import com.facebook.SessionState;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 12 and 13 from the feed of a signed-in user. */
public class InviteAndSignOutTest extends AppTestSupport {

	private TitlesActivity titles;

	@Before
	public void openFeed() {
		// Because the user is signed in with a stored location, the feed opens directly instead of
		// the welcome overlay.
		signInReady(AuthProvider.facebook, 48.2, 16.37, "12 Main St, Springfield");
		titles = launch(TitlesActivity.class, new Intent(context, TitlesActivity.class)).get();
	}

	@Test
	public void inviteFromTheMenuSendsRequests() {
		// The account is registered under the Facebook account type, so the invite finds an
		// account to send from and the success toast follows.
		addFacebookAccount();
		// performIdentifierAction returns true only if the activity handled the menu item.
		assertTrue(shadowOf(titles).getOptionsMenu().performIdentifierAction(R.id.invite_friends, 0));
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.inviteFriendsTitle), shadowOf(dialog).getTitle().toString());
		assertEquals(context.getString(R.string.inviteFriendsMessage), shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(context.getString(R.string.inviteFriendsSuccess)));
	}

	@Test
	public void inviteFromTheDrawerReportsErrorAndIgnoresCancel() {
		// No Facebook account to send from: the error toast.
		titles.findViewById(R.id.drawer_invite_friends_item).performClick();
		idle();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(context.getString(R.string.inviteFriendsError)));

		// Cancelled by the user: no toast at all.
		ShadowToast.reset();
		addFacebookAccount();
		titles.findViewById(R.id.drawer_invite_friends_item).performClick();
		idle();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowToast.showedToast(context.getString(R.string.inviteFriendsError)));
		assertFalse(ShadowToast.showedToast(context.getString(R.string.inviteFriendsSuccess)));
	}

	@Test
	public void logoutSignsOutAndClearsEverything() throws Exception {
		addFacebookAccount();
		// The session is opened with a callback that does nothing, and idling lets it reach OPENED
		// so that sign-out has an open session to close.
		Session session = Session.openActiveSession(context, null, true, null, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
			}
		});
		idle();
		assertEquals(SessionState.OPENED, session.getState());
		// A new thread is queued for sending at the stored location, which fills THREAD,
		// THREAD_SUBSCRIPTION and OUT_MESSAGE, as checked below.
		Providers.getOutMessageProcessor(context).newThread("Hello Springfield", DonutLocationManager.getLocation(context), null, null);
		SimpleNotification notification = new SimpleNotification();
		notification.setMessage("Welcome");
		// One system notification is posted so that sign-out's clearing of notifications can be
		// seen as the count dropping from 1 to 0.
		Providers.getSystemNotificationBuilder(context).createNotification(notification);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notificationManager).size());
		assertTrue(nonEmptyTables().containsAll(Arrays.asList("THREAD", "THREAD_SUBSCRIPTION", "OUT_MESSAGE")));
		// The listener subscribes before logout so the signOut message is not missed.
		final List<JSONObject> published = listenOnMasterChannel();

		// Cancel in the confirmation keeps the user signed in.
		titles.findViewById(R.id.drawer_logout_item).performClick();
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.logout_alert_message), shadowOf(confirm).getMessage().toString());
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(titles.isFinishing());
		assertNotNull(DonutAuthManager.getAuthProvider(context));

		titles.findViewById(R.id.drawer_logout_item).performClick();
		idle();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		// The message arrives on another thread, so this waits up to about 5 s (250 × 20 ms) for
		// the first one.
		for (int i = 0; i < 250 && published.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals("signOut", published.get(0).getString("event"));
		assertEquals("u1", published.get(0).getJSONObject("authToken").getString("userId"));
		assertEquals(0, shadowOf(notificationManager).size());
		// This drains the queue of stopped services, so it reflects every stop request made during
		// sign-out.
		assertTrue(stoppedServices().containsAll(Arrays.asList(InMessageService.class.getName(),
				LocationListenerService.class.getName(), OutMessageService.class.getName())));
		assertEquals(Collections.emptyList(), nonEmptyTables());
		assertTrue(session.getState().isClosed());
		assertNull(DonutAuthManager.getAuthProvider(context));
		assertNull(GcmRegistrationManager.getSavedRegId(context));
		assertNull(DonutLocationManager.getLocation(context));
		SharedPreferences saved = GlobalInitializer.getPreferences(context);
		// contains() requires each key to be removed outright, not just set to an empty value.
		for (String key : new String[] {"accessToken", "userId", "GCM_REG_ID", "autoLocation"}) {
			assertFalse(key, saved.contains(key));
		}
		assertTrue(titles.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(titles).getNextStartedActivity().getComponent().getClassName());
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private void addFacebookAccount() {
		shadowOf(AccountManager.get(context)).addAccount(new Account("ann.lee@example.com", "com.facebook.auth.login"));
	}

	/** A listener of the server's channel on the PubNub network; dropped after the test. */
	private List<JSONObject> listenOnMasterChannel() throws Exception {
		// The list is synchronized because the callback adds to it on the network thread while the
		// test thread reads it.
		final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
		final Pubnub server = new Pubnub("", "", false);
		server.subscribe(PubnubClient.getMasterchannel(), new Callback() {
			@Override
			public void successCallback(String channel, Object message) {
				messages.add((JSONObject) message);
				// Unsubscribing after the first message ends the listener, so it stops once the
				// signOut event is caught.
				server.unsubscribeAll();
			}
		});
		return messages;
	}

	private List<String> stoppedServices() {
		List<String> names = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	private List<String> nonEmptyTables() {
		SQLiteDatabase db = Providers.getSqLiteOpenHelper(context).getReadableDatabase();
		List<String> tables = new ArrayList<>();
		// Android's and SQLite's own bookkeeping tables are skipped, so an empty result means
		// every app table has no rows.
		try (Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
			while (names.moveToNext()) {
				// Each table name read from sqlite_master is concatenated into a separate COUNT(*)
				// query.
				try (Cursor rows = db.rawQuery("SELECT COUNT(*) FROM " + names.getString(0), null)) {
					rows.moveToFirst();
					if (rows.getInt(0) > 0) {
						tables.add(names.getString(0));
					}
				}
			}
		}
		return tables;
	}
}
