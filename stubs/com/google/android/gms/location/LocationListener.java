// Stand-in for Google Play services' LocationListener (not served here): receives the fixes a
// LocationClient forwards from the platform's providers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
