/*
 * Keeps two cached locations, one from automatic updates and one chosen by the user, stored as
 * JSON in the shared preferences and loaded lazily once. When a custom location is set,
 * getLocation and getLatLong return it ahead of the automatic one. The setters skip saving when
 * the new point lies within a distance threshold of the current one, and they notify observers of
 * URI when the effective location may have changed.
 */
package com.dc.donut.app.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.dc.donut.model.Location;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class DonutLocationManager {
	
	public static final Uri URI = Uri.parse("content://com.dc.donut/location");
	/**
	 * Both thresholds are in meters because they are compared with distanceTo results;
	 * AUTO_LOCATION_DELTA also bounds the accuracy in isAccurate.
	 */
	private static final float CUSTOM_LOCATION_DELTA = 1;
	private static final float AUTO_LOCATION_DELTA = 100;
	private static Location autoLocation;
	private static Location customLocation;
	private static boolean initialized = false;

	public static boolean hasRecentPreciseLocation(Context context) {
		initialize(context);
		// Precise means an accuracy under 100 and a timestamp within the last 15 minutes; both
		// helpers assume autoLocation is non-null, which the first check ensures.
		return autoLocation != null && isRecent() && isAccurate();
	}
	
	private static boolean isAccurate() {
		return autoLocation.getAccuracy() < AUTO_LOCATION_DELTA;
	}
	
	private static boolean isRecent() {
		// The age is in milliseconds, so 15 * 60 * 1000 gives 900000 ms.
		return new Date().getTime() - autoLocation.getTimestamp() < (15 * 60 * 1000);
	}

	public static LatLng getAutoLatLong(Context context) {
		initialize(context);
		Location loc = autoLocation;
		return loc == null ? null : new LatLng(loc.getLatitude(), loc.getLongitude());
	}
	
	public static LatLng getLatLong(Context context) {
		Location loc = getLocation(context);
		return loc == null ? null : new LatLng(loc.getLatitude(), loc.getLongitude());
	}
	
	public static Location getLocation(Context context) {
		initialize(context);
		return customLocation != null ? customLocation : autoLocation;
	}

	private static synchronized void initialize(Context context) {
		if (!initialized) {
			SharedPreferences preferences = GlobalInitializer.getPreferences(context);
			String autoLocationString = preferences.getString("autoLocation", null);
			if (autoLocationString != null)
				autoLocation = JsonFactory.deserialize(autoLocationString, Location.class);
			String customLocationString = preferences.getString("customLocation", null);
			if (customLocationString != null)
				customLocation = JsonFactory.deserialize(customLocationString, Location.class);
			initialized = true;
		}
	}

	public static void setAutoLocation(Location location, Context context) {
		setAutoLocation(location, context, false);
	}

	private static void setAutoLocation(Location location, Context context, boolean forceSave) {
		initialize(context);
		// A non-null location is saved when forced, when nothing is cached, when the cached one
		// has no address, or when it moved over 100 m; for example, a point 60 m from a cached
		// point that has an address is dropped.
		if (location != null && (forceSave || autoLocation == null
				|| autoLocation.getAddress() == null
				|| getDistance(autoLocation, location) > AUTO_LOCATION_DELTA)) {
			autoLocation = location;
			SharedPreferences preferences = GlobalInitializer.getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("autoLocation", JsonFactory.serialize(location));
			editor.commit();
			// Observers hear of the change only when no custom location overrides the automatic
			// one.
			if (customLocation == null) {
				context.getContentResolver().notifyChange(URI, null);
			}
		}
	}
	
	@SuppressWarnings("unused")
	private static boolean shouldTakeUpdate(Location location) {
		Location myCoords = autoLocation;
		return !(location.getAccuracy() > myCoords.getAccuracy() * 3.0) ||
				(location.getTimestamp() - myCoords.getTimestamp()) >= 20 * 60 * 1000;
	}
	
	public static void setCustomLocation(Location location, Context context) {
		initialize(context);
		// Null clears the custom location; otherwise a move of 1 m or less is ignored.
		if (customLocation == null || location == null || getDistance(customLocation, location) > CUSTOM_LOCATION_DELTA) {
			customLocation = location;
			SharedPreferences preferences = GlobalInitializer.getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			if (location == null)
				editor.remove("customLocation");
			else 
				editor.putString("customLocation", JsonFactory.serialize(location));
			editor.commit();
			// Once cleared, the automatic location becomes effective again and gets a new id from
			// the out-message processor.
			if (location == null && autoLocation != null) {
				IOutMessageProcessor outMessageProcessor = Providers.getOutMessageProcessor(context);
				autoLocation.setId(outMessageProcessor.uniqueId());
			}
			context.getContentResolver().notifyChange(URI, null);
		}
	}

	public static float getDistance(Location p1, Location p2) {
		// The distance is 0 when either point is null; otherwise distanceTo gives meters.
		float distance = 0;
		if (p1 != null && p2 != null) {
			android.location.Location location1 = new android.location.Location("");
			location1.setLatitude(p1.getLatitude());
			location1.setLongitude(p1.getLongitude());
			android.location.Location location2 = new android.location.Location("");
			location2.setLatitude(p2.getLatitude());
			location2.setLongitude(p2.getLongitude());
			distance = location1.distanceTo(location2);
		}
		return distance;
	}

	public static void unsetLocation(Context context) {
		autoLocation = null;
		customLocation = null;
		SharedPreferences preferences = GlobalInitializer.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("autoLocation");
		editor.remove("customLocation");
		// apply saves asynchronously, while the in-memory values are cleared at once.
		editor.apply();
	}
	
}
