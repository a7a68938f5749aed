/*
 * Contract for a source of the current location that is told of each change from an old location
 * to a new one.
 */
package com.dc.donut.app.location;

import android.location.Location;

public interface ILocationManager {

    Location currentLocation();

    void onLocationUpdate(Location oldLocation, Location currentLocation);
}
