// Stand-in for Google Play services' CameraPosition (not served here): where the stand-in
// GoogleMap's camera looks, and at which zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * Null target kept; Play services throws.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
