// Stand-in for Google Play services' CameraUpdate (not served here): a camera move of the stand-in
// GoogleMap, to a target and zoom or by pixels in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** Null keeps the current target, NaN the current zoom. */
    private final LatLng target;
    private final float zoom;
    private final float xPixel;
    private final float yPixel;

    CameraUpdate(LatLng target, float zoom, float xPixel, float yPixel) {
        this.target = target;
        this.zoom = zoom;
        this.xPixel = xPixel;
        this.yPixel = yPixel;
    }

    /**
     * At zoom z the world is 256 * 2^z pixels wide; it wraps east-west and ends at the poles'
     * edges north-south.
     */
    CameraPosition applyTo(CameraPosition camera) {
        LatLng newTarget = target == null ? camera.target : target;
        float newZoom = Float.isNaN(zoom) ? camera.zoom : zoom;
        if (xPixel != 0 || yPixel != 0) {
            double world = 256 * Math.pow(2, newZoom);
            double x = (newTarget.longitude + 180) / 360 * world + xPixel;
            double sin = Math.sin(Math.toRadians(newTarget.latitude));
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world + yPixel;
            y = Math.max(0, Math.min(world, y));
            double longitude = ((x / world * 360) % 360 + 360) % 360 - 180;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
            newTarget = new LatLng(latitude, longitude);
        }
        return new CameraPosition(newTarget, newZoom);
    }
}
