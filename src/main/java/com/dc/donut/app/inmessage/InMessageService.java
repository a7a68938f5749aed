/*
 * Android started service that subscribes to the signed-in user's own message channel and
 * unsubscribes when destroyed. The first start command that finds an auth token builds a
 * PubnubSubscriber keyed by the token's user id and starts it. Later commands do nothing, and
 * onDestroy shuts that subscriber down.
 */
package com.dc.donut.app.inmessage;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.auth.IAuthProvider;

/**
 * Service class to listen to Server messages for the logged in user.
 */
public class InMessageService extends Service {

    static {
        // Runs once when the class loads, before onCreate or any start command.
        GlobalInitializer.initialize();
    }

    private static final String TAG = InMessageService.class.getSimpleName();
    private Context context;

    private IMessageSubscriber messageSubscriber;

    private boolean started = false;

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating service");

        context = getApplicationContext();

        Log.i(TAG, "Created service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // started stays false when no auth provider or token is available, so a later start
        // command tries again.
        if (!started) {
            IAuthProvider authProvider = DonutAuthManager.getAuthProvider(getApplicationContext());
            if (authProvider != null) {
                if (authProvider.getAuthToken() != null) {
                    String userId = authProvider.getAuthToken().getUserId();
                    if (messageSubscriber == null) {
                        // The user id is used as the channel name.
                        messageSubscriber = new PubnubSubscriber(PubnubClient.getInstance(context), Providers.getInMessageProcessor(context), context, userId);
                        messageSubscriber.start();
                    }

                    started = true;
                } else {
                    Crashlytics.log("AuthToken missing");
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Shutting down");

        if (messageSubscriber != null) {
            messageSubscriber.shutdown();
        }

        Log.i(TAG, "Shut down completed");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }
}
