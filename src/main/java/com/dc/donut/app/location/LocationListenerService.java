/*
 * A sticky background service. It keeps the passive location listener running, geocodes each fix
 * and stores it as the automatic location. Each change to the stored location is forwarded to the
 * out-message processor with the last completed sync time. Listener and observer are built in
 * onCreate, started on the first onStartCommand only, and released in onDestroy.
 */
package com.dc.donut.app.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.inmessage.StaticSyncStateManager;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.dc.donut.model.Location;

public class LocationListenerService extends Service {

    private static final String TAG;

    static {
        // Runs the global initialization before TAG or anything else in this class is set up.
        GlobalInitializer.initialize();
        TAG = LocationListenerService.class.getSimpleName();
    }

    private DonutLocationListener locationListener;
    private ContentObserver observer;

    private boolean started = false;

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating service");
        final Context context = this.getApplicationContext();
        final IOutMessageProcessor outMessageProcessor = Providers.getOutMessageProcessor(context);
        // Also fires for changes this service causes through setAutoLocation. Each time, it sends
        // the currently stored location with the last completed sync time.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                outMessageProcessor.locationUpdate(DonutLocationManager.getLocation(context), StaticSyncStateManager.getLastCompletedSyncTime(context));
            }
        };
        locationListener = new DonutLocationListener(this) {
            @Override
            public void onLocationChanged(final Location newLocation) {
                Log.v(TAG, "Got new location: " + newLocation);
                // The lookup runs on a background thread. onPostExecute then gives the result a
                // fresh id and stores it; if geocoding threw, the location is stored without an
                // address.
                new GetAddressTask(LocationListenerService.this) {
                    @Override
                    protected void onPostExecute(Location result) {
                        result.setId(outMessageProcessor.uniqueId());
                        DonutLocationManager.setAutoLocation(result, getBaseContext());
                    }
                }.execute(newLocation);
            }
        };
        Log.i(TAG, "Created service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs again on every start request, so the flag keeps the listener and
        // observer from starting twice.
        if (!started) {
            locationListener.start();
            getContentResolver().registerContentObserver(DonutLocationManager.URI, true, observer);
        }
        started = true;
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Shutting down");
        if (locationListener != null) {
            locationListener.stop();
        }
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
        }
        Log.i(TAG, "Shutting down");
    }
}
