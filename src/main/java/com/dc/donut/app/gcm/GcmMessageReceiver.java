package com.dc.donut.app.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.inmessage.StaticSyncStateManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@link android.content.BroadcastReceiver} receives google cloud message (GCM).
 * GCM will broadcast an intent which contains GCM data.
 * <p/>
 * When this receiver is receiving GCM, it delegates the GCM data to GcmMessageService.
 * GcmMessageService will be executed at background, and it can do a long-time job.
 */
public class GcmMessageReceiver extends WakefulBroadcastReceiver {

    private static final String TAG;

    static final String SERVER_EVENT_EXTRA = "serverEvent";

    static {
        // Runs when the class loads, so global setup is done before any message is handled.
        GlobalInitializer.initialize();
        TAG = GcmMessageReceiver.class.getSimpleName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);

        Bundle extras = intent.getExtras();

        // Send errors are only logged; nothing is retried here.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            //  Indicates that an error occurred while attempting to send a message.
            Crashlytics.log("Gcm error: " + extras.toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            //  Indicates that some messages sent with the collapse_key parameter equal to collapse_key have been deleted.
            //  Indicates that the server has accumulated too many messages

            Crashlytics.logException(new IllegalStateException("GCM overflow. " + extras.toString()));

            // GCM dropped some messages, so their events are lost; a sync from the last completed
            // sync time fetches them again.
            LocalyticsConfig.gcmCollapsed(context);

            // GCM signalized that app have received too many message hence we should do a fresh pull.
            if (DonutAuthManager.getAuthProvider(context) == null) {
                Log.w(TAG, "User not signed-in. Ignoring the message");
                // Returning here skips setResultCode below.
                return;
            }
            Providers.getOutMessageProcessor(context)
                     .syncThreads(StaticSyncStateManager.getLastCompletedSyncTime(context));
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Only intents with the serverEvent extra are handed on, since GcmMessageService reads
            // the event from it.
            if (intent.hasExtra(SERVER_EVENT_EXTRA)) {
                // The same intent, extras included, is redirected to the service. The wake lock
                // taken by startWakefulService is released by completeWakefulIntent in the
                // service.
                ComponentName comp = new ComponentName(context.getPackageName(),
                        GcmMessageService.class.getName());
                // Start the service, keeping the device awake while it is launching.
                startWakefulService(context, (intent.setComponent(comp)));
            } else {
                Log.e(TAG, "Couldn't find " + SERVER_EVENT_EXTRA + " extra in the intent");
                Crashlytics.log("Couldn't find " + SERVER_EVENT_EXTRA + " extra in the intent");
            }
        }
        // Unknown message types also fall through to here.
        setResultCode(Activity.RESULT_OK);
    }
}
