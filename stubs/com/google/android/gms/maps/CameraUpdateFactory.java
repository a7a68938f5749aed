// Stand-in for Google Play services' CameraUpdateFactory (not served here): makes the camera moves
// the stand-in GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, 0, 0);
    }

    /**
     * Moves the target by pixels at the current zoom; positive values go right and down.
     */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(null, Float.NaN, xPixel, yPixel);
    }
}
