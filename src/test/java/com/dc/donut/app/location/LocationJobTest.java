/*
 * Drives LocationListenerService with GPS fixes simulated through Robolectric's location manager.
 * It checks what DonutLocationManager stores, what is queued as a locationUpdate, and the change
 * notices announced on the manager's URIs. The DeviceGeocoder shadow stands in for Geocoder so
 * each test picks the addresses returned, and setUp resets it to none, which is why unprepared
 * fixes end up with "No address found". fix() moves a shared fix time forward a minute per call so
 * every fix is newer than the last. observe() counts notices delivered on the main looper, so
 * tests call idle() before reading the counts.
 */
package com.dc.donut.app.location;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.TitlesActivity;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.Location;
import com.dc.donut.model.LocationUpdateEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: fixes from the device, geocoded, stored and sent; the polling flag behind the spinner. */
@Config(shadows = LocationJobTest.DeviceGeocoder.class)
public class LocationJobTest extends AppTestSupport {

	/** The device's geocoder, answering with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static and therefore shared by every Geocoder; setUp resets it so one test's addresses
		 * do not leak into the next.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Coordinates and maxResults are ignored: every lookup returns the same list.
			return addresses;
		}
	}

	private long fixTime;

	@Before
	public void setUp() {
		DeviceGeocoder.addresses = Collections.emptyList();
		// Base for fix times; each fix() call adds a minute before using it.
		fixTime = System.currentTimeMillis();
		signIn(AuthProvider.google);
	}

	@Test
	public void fixIsGeocodedStoredAndQueued() throws Exception {
		// The stored text is expected to be the two address lines and the country name joined by
		// commas.
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main St");
		address.setAddressLine(1, "Springfield");
		address.setLocality("Springfield");
		address.setCountryName("USA");
		DeviceGeocoder.addresses = Collections.singletonList(address);
		startLocationService();

		fix(40.0, -74.0);
		// The service stores the fix asynchronously. idle() then lets queued main-thread work,
		// such as queuing the event, finish.
		waitFor(() -> DonutLocationManager.getLocation(context) != null);
		idle();

		Location stored = DonutLocationManager.getLocation(context);
		assertEquals("1 Main St, Springfield, USA", stored.getAddress());
		assertEquals(40.0, stored.getLatitude(), 1e-9);
		List<ClientEvent> queued = queued();
		assertEquals(1, queued.size());
		assertEquals("locationUpdate", queued.get(0).getEvent());
		// The queued event is keyed by the stored location's id, which ties the outgoing update to
		// that record.
		assertEquals(stored.getId(), queued.get(0).getEventUniqueId());
		LocationUpdateEvent event = JsonFactory.deserialize(queued.get(0).getSerializedEvent(), LocationUpdateEvent.class);
		assertEquals("1 Main St, Springfield, USA", event.getNewLocation().getAddress());
	}

	@Test
	public void laterFixesCountOnlyBeyond100mAndMayHaveNoAddress() throws Exception {
		// Observed before the service starts, so the first stored fix is counted too.
		int[] changes = observe(DonutLocationManager.URI);
		startLocationService();
		fix(40.0, -74.0);
		waitFor(() -> DonutLocationManager.getLocation(context) != null);
		fix(40.0005, -74.0); // about 55 m away: dropped
		fix(40.02, -74.0); // about 2 km away: taken
		waitFor(() -> DonutLocationManager.getLocation(context).getLatitude() == 40.02);
		idle();

		Location stored = DonutLocationManager.getLocation(context);
		assertEquals("No address found", stored.getAddress());
		// Two changes are counted: the first fix and the one 2 km away. The 55 m fix announced
		// nothing.
		assertEquals(2, changes[0]);
		List<ClientEvent> queued = queued(); // only the latest pending locationUpdate is kept
		assertEquals(1, queued.size());
		assertEquals(stored.getId(), queued.get(0).getEventUniqueId());
	}

	@Test
	public void storedFixWithoutAddressIsReplacedByANearOne() {
		// A stored location without an address is replaced by a fix 0.0001 degrees (about 11 m)
		// away that has one. Once an address is stored, a fix 0.0009 degrees (about 100 m) away
		// leaves it unchanged.
		DonutLocationManager.setAutoLocation(at(40.0, -74.0, null), context);
		DonutLocationManager.setAutoLocation(at(40.0001, -74.0, "Near"), context);
		assertEquals("Near", DonutLocationManager.getLocation(context).getAddress());
		DonutLocationManager.setAutoLocation(at(40.0009, -74.0, "Still near"), context);
		assertEquals("Near", DonutLocationManager.getLocation(context).getAddress());
	}

	@Test
	public void customLocationWinsUntilCleared() {
		int[] changes = observe(DonutLocationManager.URI);
		DonutLocationManager.setAutoLocation(at(40.0, -74.0, "Auto"), context);
		// While a custom location is set, getLocation returns it, and the later automatic fix is
		// stored without being announced: three calls, two changes.
		DonutLocationManager.setCustomLocation(at(48.85, 2.35, "Custom"), context);
		DonutLocationManager.setAutoLocation(at(41.0, -74.0, "Auto moved"), context);
		assertEquals("Custom", DonutLocationManager.getLocation(context).getAddress());
		idle();
		assertEquals(2, changes[0]);

		// Clearing with null falls back to the latest automatic fix. That record keeps an id, and
		// the switch is announced as a third change.
		DonutLocationManager.setCustomLocation(null, context);
		Location back = DonutLocationManager.getLocation(context);
		assertEquals("Auto moved", back.getAddress());
		assertNotNull(back.getId());
		idle();
		assertEquals(3, changes[0]);
	}

	@Test
	public void pollingFlagsTheFeedSpinner() throws Exception {
		// A registration id and a stored location are in place before the service starts, and the
		// subscriber must still be idle until the feed opens.
		GcmRegistrationManager.saveRegId("reg", context);
		DonutLocationManager.setAutoLocation(at(40.0, -74.0, "Home"), context);
		startLocationService();
		// Observed only after the service starts, so the count reflects changes caused by opening
		// the feed.
		int[] changes = observe(DonutCommonActiveLocationSubscriber.URI);
		DonutCommonActiveLocationSubscriber subscriber = Providers.getLocationPollingManager(context).getSubscriber();
		assertFalse(subscriber.isStarted());

		TitlesActivity feed = launch(TitlesActivity.class, new Intent(context, TitlesActivity.class)).get();
		waitFor(subscriber::isStarted);
		idle();

		assertTrue(changes[0] > 0);
		assertTrue(spinnerShown(feed.getWindow().getDecorView()));

		// the flag drops 15 s after the connect, and that is announced too
		long shown = System.currentTimeMillis();
		int announced = changes[0];
		// Allows up to 20 s. The next check requires more than 14 s to have passed, a margin just
		// under the 15 s the flag stays up.
		waitFor(() -> !subscriber.isStarted(), 20000);
		assertTrue(System.currentTimeMillis() - shown > 14000);
		waitFor(() -> changes[0] > announced);
		// polling is no change of location: nothing goes out for it
		for (ClientEvent event : queued()) {
			assertNotEquals("locationUpdate", event.getEvent());
		}
	}

	/**
	 * Depth-first search of the view tree for any ProgressBar that is currently shown.
	 */
	private static boolean spinnerShown(View view) {
		if (view instanceof ProgressBar && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private void startLocationService() {
		Robolectric.buildService(LocationListenerService.class, new Intent(context, LocationListenerService.class))
				.create().startCommand(0, 1);
		idle();
	}

	/** A fix from the device's GPS, a minute after the previous one. */
	private void fix(double latitude, double longitude) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		// fixTime is advanced before use, so consecutive fixes are 60000 ms apart. The
		// elapsed-realtime stamp is the same instant in nanoseconds.
		fix.setTime(fixTime += 60000);
		fix.setElapsedRealtimeNanos(fixTime * 1000000L);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The shadow delivers the fix to the location listeners registered by the service.
		shadowOf(locationManager).simulateLocation(fix);
	}

	private static Location at(double latitude, double longitude, String address) {
		Location location = new Location();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAddress(address);
		return location;
	}

	/** Counts the changes announced on uri, delivered on the main thread. */
	private int[] observe(Uri uri) {
		final int[] changes = {0};
		// notifyForDescendants is true, so changes announced on URIs below uri are counted too.
		context.getContentResolver().registerContentObserver(uri, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		return changes;
	}
}
