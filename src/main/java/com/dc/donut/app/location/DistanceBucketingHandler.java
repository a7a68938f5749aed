/*
 * Turns a distance in meters into a short display label. It also picks what to show for a
 * location: its stored address, or that label measured from the device's current location.
 */
package com.dc.donut.app.location;

import android.content.Context;

import com.dc.donut.app.R;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.model.Location;

public class DistanceBucketingHandler {

    public static String bucket(Context context, int d) {
        final String text;
        // Up to 100 m reads as nearby and above 200 km as far. Everything in between is shown in
        // kilometers.
        if (d <= 100) {
            text = context.getResources().getString(R.string.distance_nearby);
        } else if (d > 200 * 1000) {
            text = context.getResources().getString(R.string.distance_far);
        } else {
            // Rounds to the nearest tenth of a kilometer. For example, 1260 m gives 1260/100 =
            // 12.6, which rounds to 13 tenths, so km is 1.3.
            int tenthsOfKm = Math.round(d / 100f);
            float km = (float) tenthsOfKm / 10;
            final String unit;
            if (km > 1) {
                unit = context.getResources().getString(R.string.distance_kms_far_suffix);
            } else {
                unit = context.getResources().getString(R.string.distance_a_km_far_suffix);
            }
            // Above 10 km the value is rounded to a whole number, so 15.4 becomes 15. Otherwise
            // the format gets the float with its tenth.
            if (km > 10) {
                text = String.format(unit, Math.round(km));
            } else {
                text = String.format(unit, km);
            }
        }
        return text;
    }

    public static String getDisplayText(Context context, Location location, boolean message) {
        final String displayText;
        // The address is used only when message is true and an address exists. Otherwise the label
        // is the distance from the current location, truncated to whole meters.
        if (message && location.getAddress() != null) {
            displayText = location.getAddress();
        } else {
            Location myLocation = DonutLocationManager.getLocation(context);
            int distance = (int) DonutLocationManager.getDistance(myLocation, location);
            displayText = DistanceBucketingHandler.bucket(context, distance);
        }
        return displayText;
    }

}
