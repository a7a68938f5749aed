/*
 * Runs on a worker thread for each wakeful intent that the receiver starts, reading the serialized
 * server event from the intent's extra. Simple-notification events become a local notification
 * whether or not a user is signed in. Other events go to the in-message processor only when an
 * auth provider exists. The receiver's wake lock is released in `finally` on every path.
 */
package com.dc.donut.app.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.notifs.NotifBuilder;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.model.ServerEvent;
import com.dc.donut.model.SimpleNotificationEvent;

/**
 * This {@link IntentService} incapsulates GCM data and uses it.
 * <p/>
 * GcmMessageReceiver, which receives GCM intent, delegates the data to this IntentService.
 */
public class GcmMessageService extends IntentService {

    private static final String TAG;

    /**
     * The application context is captured in `onCreate`, which runs before any `onHandleIntent`.
     */
    private Context context;

    static {
        GlobalInitializer.initialize();
        TAG = GcmMessageService.class.getSimpleName();
    }

    public GcmMessageService() {
        super("GcmMessageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String serializedServerEvent = intent.getExtras().getString(GcmMessageReceiver.SERVER_EVENT_EXTRA);
            // The envelope is parsed only to branch on its event name; the whole original string
            // is what gets passed to `process`.
            ServerEvent serverEvent = JsonFactory.deserialize(serializedServerEvent, ServerEvent.class);
            if ("simpleNotification".equals(serverEvent.getEvent())) {
                SimpleNotificationEvent simpleNotificationEvent = JsonFactory.deserialize(serverEvent.getSerializedEvent(), SimpleNotificationEvent.class);
                new NotifBuilder(context).createNotification(simpleNotificationEvent.getSimpleNotification());
                // Returning early still runs the `finally` block, so the wake lock is released.
                return;
            }
            if (DonutAuthManager.getAuthProvider(context) == null) {
                Log.w(TAG, "User not signed-in. Ignoring the message");
            } else {
                Providers.getInMessageProcessor(context).process(serializedServerEvent);
            }
        } catch (Exception e) {
            // Catching every exception keeps a malformed or unexpected payload from crashing the
            // service; it is logged and reported instead.
            Log.e(TAG, "Got exception: ", e);
            Crashlytics.logException(e);
        } finally {
            // Every intent started with `startWakefulService` must be completed here, or the wake
            // lock taken for it stays held.
            GcmMessageReceiver.completeWakefulIntent(intent);
        }
    }
}
