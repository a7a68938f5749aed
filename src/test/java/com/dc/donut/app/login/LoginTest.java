/*
 * Exercises LoginActivity's Facebook and Google buttons against device accounts added through
 * Robolectric's AccountManager shadow. A sign-up must leave exactly one signUp row in OUT_MESSAGE
 * carrying the user id, a started InMessageService, the fresh-login flag set, and TitlesActivity
 * launched as the login screen finishes. Every screen is opened through openLogin so closeScreens
 * can tear it down afterwards. The helpers read the outgoing table with SQL ordered by creation
 * time. startedServices drains the application's queue of started services, so it sees each start
 * only once.
 */
package com.dc.donut.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.R;
import com.dc.donut.app.TitlesActivity;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.inmessage.InMessageService;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.model.AuthProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoginTest extends AppTestSupport {

	/**
	 * Every login screen opened during a test, kept so closeScreens can destroy them all.
	 */
	private final List<ActivityController<LoginActivity>> screens = new ArrayList<>();

	@Test
	public void facebookAccountSignsUpAndOpensTheFeed() {
		// The account name serves as both the Facebook user name and the email.
		addAccount("ann.lee@example.com", "com.facebook.auth.login");
		ActivityController<LoginActivity> login = openLogin();

		login.get().findViewById(R.id.fb_login_button).performClick();
		idle();

		IAuthProvider provider = DonutAuthManager.getAuthProvider(context);
		assertEquals(AuthProvider.facebook, provider.getAuthToken().getAuthProvider());
		assertEquals("ann.lee@example.com", provider.getUserName());
		assertEquals("ann.lee@example.com", provider.getEmailId());
		assertSignedUp(login, provider);

		// Next visit (after a sign-out) the login screen recalls the provider used last.
		DonutAuthManager.unsetAuthProvider(context);
		openLogin();
		// The hint toast names the provider used at the last sign-in.
		assertTrue(ShadowToast.showedToast(context.getString(R.string.login_hint_facebook)));
	}

	@Test
	public void googleAccountSignsUpAndOpensTheFeed() {
		addAccount("ann.lee@gmail.com", "com.google");
		ActivityController<LoginActivity> login = openLogin();
		// turned: the restored login fragments stay the only ones
		login.recreate();
		// After recreation exactly two fragments remain, so the restored ones were not added a
		// second time.
		assertEquals(2, login.get().getSupportFragmentManager().getFragments().size());

		login.get().findViewById(R.id.google_login_button).performClick();
		// Google sign-in completes asynchronously. This waits up to 250 rounds of idling plus 20
		// ms sleeps, about 5 s, and the assertions below report it if the screen never finishes.
		for (int i = 0; i < 250 && !login.get().isFinishing(); i++) {
			idle();
			sleep();
		}

		IAuthProvider provider = DonutAuthManager.getAuthProvider(context);
		assertEquals(AuthProvider.google, provider.getAuthToken().getAuthProvider());
		// The Google user name is expected as the email's local part with its dot turned into a
		// space, whereas Facebook keeps the whole account name.
		assertEquals("ann lee", provider.getUserName());
		assertEquals("ann.lee@gmail.com", provider.getEmailId());
		assertSignedUp(login, provider);

		DonutAuthManager.unsetAuthProvider(context);
		openLogin();
		assertTrue(ShadowToast.showedToast(context.getString(R.string.login_hint_google)));
	}

	@Test
	public void withoutADeviceAccountNobodySignsInUntilOneIsAdded() throws Exception {
		ActivityController<LoginActivity> login = openLogin();

		// Facebook: the session closes and the code's error dialog shows.
		login.get().findViewById(R.id.fb_login_button).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Couldn't connect to facebook", shadowOf(dialog).getMessage().toString());
		// The positive button dismisses the error dialog before the Google attempt starts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Google: the connection fails and the system's add-account screen opens for the result.
		login.get().findViewById(R.id.google_login_button).performClick();
		idle();
		// No dialog is left showing once the Google connection has failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(GoogleLoginFragment.RC_SIGN_IN, shadowOf(login.get()).getLastIntentSenderRequest().requestCode);
		Intent addAccount = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
		assertEquals("com.google", addAccount.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES)[0]);

		// With no account nothing is persisted: no provider, no fresh-login flag, no outgoing
		// message, and no further activity beyond the add-account screen already taken.
		assertFalse(login.get().isFinishing());
		assertNull(DonutAuthManager.getAuthProvider(context));
		assertFalse(LoginActivity.isFreshLogin(context));
		assertTrue(outMessageTypes().isEmpty());
		assertNull(shadowOf(login.get()).getNextStartedActivity());

		// back with an account added there, sign-in completes
		addAccount("ann.lee@gmail.com", "com.google");
		// Simulates returning from the add-account screen with RESULT_OK and no data, which makes
		// the fragment try again.
		shadowOf(login.get()).callOnActivityResult(GoogleLoginFragment.RC_SIGN_IN, Activity.RESULT_OK, null);
		waitFor(() -> login.get().isFinishing());
		assertSignedUp(login, DonutAuthManager.getAuthProvider(context));
	}

	private void assertSignedUp(ActivityController<LoginActivity> login, IAuthProvider provider) {
		assertEquals(Collections.singletonList("signUp"), outMessageTypes());
		// The signUp payload must carry the provider's user id.
		assertTrue(outMessage(0).contains(provider.getAuthToken().getUserId()));
		assertTrue(startedServices().contains(InMessageService.class.getName()));
		assertTrue(LoginActivity.isFreshLogin(context));
		assertTrue(login.get().isFinishing());
		// Takes the next started activity, which must be the feed.
		Intent next = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(TitlesActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The screens are closed after each test: a resumed one would go on hearing Facebook sessions. */
	@After
	public void closeScreens() {
		for (ActivityController<LoginActivity> screen : screens) {
			// Each controller is taken through pause, stop and destroy in that order.
			screen.pause().stop().destroy();
		}
	}

	private ActivityController<LoginActivity> openLogin() {
		ActivityController<LoginActivity> screen = launch(LoginActivity.class, new Intent(context, LoginActivity.class));
		screens.add(screen);
		return screen;
	}

	private void addAccount(String name, String type) {
		shadowOf(AccountManager.get(context)).addAccount(new Account(name, type));
	}

	private List<String> outMessageTypes() {
		List<String> types = new ArrayList<>();
		// CREATED_ON ordering makes index 0 the earliest outgoing message.
		try (Cursor cursor = Providers.getSqLiteOpenHelper(context).getReadableDatabase()
				.rawQuery("SELECT EVENT_TYPE FROM OUT_MESSAGE ORDER BY CREATED_ON", null)) {
			while (cursor.moveToNext()) {
				types.add(cursor.getString(0));
			}
		}
		return types;
	}

	private String outMessage(int index) {
		try (Cursor cursor = Providers.getSqLiteOpenHelper(context).getReadableDatabase()
				.rawQuery("SELECT EVENT FROM OUT_MESSAGE ORDER BY CREATED_ON", null)) {
			cursor.moveToPosition(index);
			return cursor.getString(0);
		}
	}

	private List<String> startedServices() {
		List<String> names = new ArrayList<>();
		// Takes started services one by one until none remain, which empties the shadow's queue.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// An interrupt is turned into a test failure.
			throw new AssertionError(e);
		}
	}
}
