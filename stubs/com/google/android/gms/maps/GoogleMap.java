// Stand-in for Google Play services' GoogleMap (not served here): no map renderer is served, so
// this keeps the camera (target, zoom) and shows a plain surface that dragging scrolls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private Runnable animation;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private boolean myLocationEnabled;
    private View myLocationButton;

    GoogleMap() {
    }

    public float getMaxZoomLevel() {
        // Fixed at 21, where the real value depends on the camera's position and the map type.
        return 21;
    }

    /**
     * Applies the update at once, ending an animation under way.
     */
    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        apply(update);
    }

    /**
     * Applies the update on the main thread once the current work is done, as the end of an
     * animation; a later move or drag ends it first.
     */
    public void animateCamera(final CameraUpdate update) {
        stopAnimation();
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                apply(update);
            }
        };
        handler.post(animation);
    }

    /**
     * Shows the my-location button; the marker for the device itself is not drawn.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (myLocationButton != null) {
            myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * The listener is told of clicks on the my-location button. Without one, or when it returns
     * false, nothing else happens: no recentring on the device's fix.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    private void stopAnimation() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            animation = null;
        }
    }

    private void apply(CameraUpdate update) {
        // Zoom is not clamped and stays as given, where the real map limits it to its minimum and
        // maximum zoom levels.
        camera = update.applyTo(camera);
        reportCameraChange();
    }

    private void reportCameraChange() {
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    View createView(Context context) {
        FrameLayout surface = new Surface(context);
        surface.setBackgroundColor(Color.rgb(229, 227, 223));
        ImageButton button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_menu_mylocation);
        button.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMyLocationButtonClickListener != null) {
                    onMyLocationButtonClickListener.onMyLocationButtonClick();
                }
            }
        });
        surface.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        myLocationButton = button;
        return surface;
    }

    /**
     * Dragging moves the camera with the finger; the change is reported when the finger lifts.
     */
    private class Surface extends FrameLayout {

        private float lastX;
        private float lastY;
        private boolean dragged;

        Surface(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only one-finger drags are handled: no pinch, tilt or double-tap zoom as on the real
            // map.
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                camera = CameraUpdateFactory.scrollBy(lastX - event.getX(), lastY - event.getY())
                        .applyTo(camera);
                dragged = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged) {
                    reportCameraChange();
                }
                dragged = false;
                break;
            default:
                break;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
