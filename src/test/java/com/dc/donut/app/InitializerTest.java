/*
 * Drives the welcome overlay that a signed-in TitlesActivity shows while it still lacks a GCM id
 * and a location. The first test follows the happy path: the GCM registration task, then a
 * simulated GPS fix geocoded by the StreetGeocoder shadow, then Done opening an empty feed. The
 * second covers location switched off: the settings alert, a wait that times out, and a retry.
 * Progress is observed through the button's state, the stored location and the rows queued in the
 * OUT_MESSAGE table. The shared controller lets closeScreen tear the screen down after every test.
 */
package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.location.LocationListenerService;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Job 3: the welcome overlay over a signed-in TitlesActivity that has no GCM id or location yet. */
@Config(shadows = InitializerTest.StreetGeocoder.class)
public class InitializerTest extends AppTestSupport {

	/**
	 * This is a shadow of the system location manager, so simulateLocation delivers fixes to
	 * whatever listeners the app registered.
	 */
	private ShadowLocationManager locationManager;
	/**
	 * Each test assigns the controller so that closeScreen can pause, stop and destroy the same
	 * screen.
	 */
	private ActivityController<TitlesActivity> controller;

	@Before
	public void signIn() {
		// Only the auth provider is stored here, with no GCM id and no location, which is what
		// makes the welcome overlay appear on launch.
		DonutAuthManager.setAuthProvider(new DonutAuthManager.IAuthProviderImpl("Ann Lee", "u1", "token-1",
				AuthProvider.facebook, "ann@example.com"), context);
		locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Stopping the screen stops the fragment's location wait, which would outlive the test. */
	@After
	public void closeScreen() {
		controller.pause().stop().destroy();
	}

	@Test
	public void firstRunRegistersLocatesAndOpensTheFeed() throws Exception {
		controller = launch(TitlesActivity.class, new Intent(context, TitlesActivity.class));
		TitlesActivity titles = controller.get();
		Button done = (Button) titles.findViewById(R.id.welcome_done);
		// The greeting uses only the first word of the stored user name.
		assertEquals("Welcome, Ann!", text(titles, R.id.welcome_screen_self_user_name));
		assertFalse(titles.getSupportActionBar().isShowing());

		// The GCM id comes first: saved and sent, but without a location Done stays off.
		finishAsyncTasks();
		String regId = GcmRegistrationManager.getSavedRegId(context);
		// Exactly one message is queued, of type gcmRegister, and its payload must contain the id
		// that was just saved.
		assertEquals(Collections.singletonList("gcmRegister"), outMessages("EVENT_TYPE"));
		assertTrue(outMessages("EVENT").get(0).contains(regId));
		assertFalse(done.isEnabled());

		// The device gets a fix: geocoded, stored with its address, sent; now Done is on.
		locationListenerService();
		locationManager.simulateLocation(fix(48.2, 16.37));
		finishAsyncTasks();
		Location stored = DonutLocationManager.getLocation(context);
		assertEquals(48.2, stored.getLatitude(), 1e-9);
		// The stored address is the shadow geocoder's three address lines joined with ", ".
		assertEquals("12 Main St, Springfield, USA", stored.getAddress());
		assertTrue(outMessages("EVENT_TYPE").contains("locationUpdate"));
		assertTrue(done.isEnabled());
		assertEquals(context.getString(R.string.welcome_done), done.getText().toString());

		done.performClick();
		idle();
		// Done removes the overlay fragment by its tag and brings back the action bar with the
		// feed title.
		assertNull(titles.getSupportFragmentManager().findFragmentByTag("InitializerFragment"));
		assertTrue(titles.getSupportActionBar().isShowing());
		assertEquals(context.getString(R.string.myFeed), titles.getSupportActionBar().getTitle());
		final TextView feedEmpty = (TextView) titles.findViewById(R.id.titlesEmptyView);
		// The empty-feed text is filled in only after loading, so this waits until it is non-empty
		// before comparing it.
		waitUntil(() -> feedEmpty.getText().length() > 0);
		assertEquals(context.getString(R.string.no_threads_message), feedEmpty.getText().toString());
		assertTrue(feedEmpty.isShown());
	}

	@Test
	public void locationOffThenNoFixShowsRetryAndRetryWorks() throws Exception {
		// With both GPS and network turned off, opening the screen brings up the location alert.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		controller = launch(TitlesActivity.class, new Intent(context, TitlesActivity.class));
		TitlesActivity titles = controller.get();
		Button done = (Button) titles.findViewById(R.id.welcome_done);

		// Location is off: the alert sends the user to the location settings.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.locationAlertMessage), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(titles).getNextStartedActivity().getAction());
		// Pausing and stopping the screen must dismiss the alert. GPS is then enabled before the
		// restart, as if the user had changed the setting.
		controller.pause().stop();
		assertFalse(alert.isShowing());
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		controller.restart().resume();
		finishAsyncTasks();

		// Back with GPS on, but no fix comes: after the wait the button offers a retry.
		waitUntil(done::isEnabled);
		assertEquals(context.getString(R.string.welcome_error), done.getText().toString());
		assertTrue(ShadowToast.showedToast(context.getString(R.string.welcome_error_message)));

		// Pressing the button in its error state retries: it is disabled and shows the retrying
		// text until a fix arrives.
		done.performClick();
		idle();
		assertEquals(context.getString(R.string.welcome_retrying), done.getText().toString());
		assertFalse(done.isEnabled());

		locationListenerService();
		locationManager.simulateLocation(fix(48.2, 16.37));
		finishAsyncTasks();
		assertTrue(done.isEnabled());
		assertEquals(context.getString(R.string.welcome_done), done.getText().toString());
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The loop gives up silently after 500 rounds (about 10 s); a timeout surfaces through the
		// caller's next assertion.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
	}

	/** Runs the LocationListenerService the fragment started, as the system would. */
	private void locationListenerService() {
		// Drains the queue of started services, discarding any other service, until
		// LocationListenerService is found. It is then created and sent one start command with
		// flags 0 and start id 1.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(LocationListenerService.class.getName())) {
				Robolectric.buildService(LocationListenerService.class, intent).create().startCommand(0, 1);
				idle();
				return;
			}
		}
		// The queue ran empty without LocationListenerService in it.
		throw new AssertionError("LocationListenerService was not started");
	}

	/** AsyncTasks run one after another: once a task queued now runs, earlier ones have posted their results. */
	private static void finishAsyncTasks() throws InterruptedException {
		idle();
		// The latch counts down only when the marker task runs, which is after every task queued
		// before it. The final idle then delivers the results those tasks posted to the main
		// looper.
		final CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				latch.countDown();
			}
		});
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		idle();
	}

	private static android.location.Location fix(double latitude, double longitude) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private List<String> outMessages(String column) {
		List<String> values = new ArrayList<>();
		// The column name is concatenated into the SQL. Ordering by CREATED_ON puts the earliest
		// queued message at index 0.
		try (Cursor cursor = Providers.getSqLiteOpenHelper(context).getReadableDatabase()
				.rawQuery("SELECT " + column + " FROM OUT_MESSAGE ORDER BY CREATED_ON", null)) {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		}
		return values;
	}

	private static String text(TitlesActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The device's geocoder: every point is at 12 Main St, Springfield. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present makes the app geocode the fix instead of skipping
			// that step.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "12 Main St");
			address.setAddressLine(1, "Springfield");
			address.setAddressLine(2, "USA");
			address.setLocality("Springfield");
			address.setCountryName("USA");
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return Collections.singletonList(address);
		}
	}
}
