/*
 * Checks the distance text produced for a count of meters at every bucket edge, and which text
 * getDisplayText picks for a location with an address and for one without.
 */
package com.dc.donut.app.location;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.model.Location;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DistanceBucketingHandlerTest extends AppTestSupport {

	@Test
	public void distanceTextAtEveryBucketBoundary() {
		// Up to 100 m reads "Nearby". From 101 m it is one decimal with "km". From 1050 m the
		// value rounds to 1.1 and takes "kms". From 10050 m it shows whole numbers (15600 becomes
		// 16). Past 200000 m it reads "Far away".
		String[][] cases = {
				{"-5", "Nearby"}, {"100", "Nearby"},
				{"101", "0.1 km away"}, {"1049", "1.0 km away"}, {"1050", "1.1 kms away"},
				{"10049", "10.0 kms away"}, {"10050", "10 kms away"}, {"15600", "16 kms away"},
				{"200000", "200 kms away"}, {"200001", "Far away"}};
		for (String[] c : cases) {
			// The meter string doubles as the failure message, so a failing case names its own
			// input.
			assertEquals(c[0], c[1], DistanceBucketingHandler.bucket(context, Integer.parseInt(c[0])));
		}

		// the details title shows the thread's address, the feed the distance from the user
		GlobalInitializer.initialize();
		// The user's point and the place share a longitude and lie 0.05 degrees of latitude apart,
		// which is expected to read "5.5 kms away".
		DonutLocationManager.setAutoLocation(location(12.97, null), context);
		Location place = location(13.02, "MG Road");
		assertEquals("MG Road", DistanceBucketingHandler.getDisplayText(context, place, true));
		assertEquals("5.5 kms away", DistanceBucketingHandler.getDisplayText(context, place, false));
		// Without an address the details title falls back to the distance.
		assertEquals("5.5 kms away", DistanceBucketingHandler.getDisplayText(context, location(13.02, null), true));
	}

	private static Location location(double latitude, String address) {
		Location location = new Location();
		location.setLatitude(latitude);
		location.setLongitude(77.59);
		location.setAddress(address);
		return location;
	}
}
