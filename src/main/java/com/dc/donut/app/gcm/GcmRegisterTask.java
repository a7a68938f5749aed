package com.dc.donut.app.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.R;
import com.dc.donut.app.data.common.Providers;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * This {@link AsyncTask} will register application on google cloud message (GCM) server.
 * <p/>
 * If the registration will fail, it will call {@link #showRetryDialog()}.
 * If the registration will succeed, it will call {@link #success()}.
 */
public abstract class GcmRegisterTask extends AsyncTask<Object, Object, Boolean> {

    /**
     * Subclasses supply the progress, retry and success UI. Register and report run in the
     * background, and callbacks run on the UI thread.
     */
    private static final String TAG = GcmRegisterTask.class.getSimpleName();

    private final Context context;

    public GcmRegisterTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // register() blocks on the network, so it has to run in doInBackground.
            String regId = gcm.register(context.getResources().getString(R.string.gcm_sender_id));
            // The id is saved locally before the server is told of it.
            GcmRegistrationManager.saveRegId(regId, context);

            Providers.getOutMessageProcessor(context).gcmRegistrationId(regId);
            return true;
        } catch (IOException e) {
            // Only IOException is turned into a retry; other exceptions propagate out of
            // doInBackground.
            Log.e(TAG, "Unable to get registration id", e);
            Crashlytics.logException(e);
            return false;
        }
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        hideProgressDialog();
        if (result) {
            success();
        } else {
            showRetryDialog();
        }
    }

    /**
     * This method will hide progress dialog.
     */
    protected abstract void hideProgressDialog();

    /**
     * This method will show progress dialog while the registration is running.
     */
    protected abstract void showProgressDialog();

    /**
     * This method will be called after failed GCM registration.
     */
    protected abstract void showRetryDialog();

    /**
     * This method will be called after succeeds GCM registration.
     */
    protected abstract void success();
}
