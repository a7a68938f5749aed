/*
 * Logs the user out and clears their local state. shutdown builds a sign-out message and sends it
 * on an AsyncTask, then, on the calling thread and without waiting for that send, signs out of the
 * auth provider, stops services, finishes the activity, wipes the database tables and stored
 * registration, sync, auth and location values, and opens the login screen. signOut is called
 * before the auth provider is unset, so it can still read the provider.
 */
package com.dc.donut.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.inmessage.StaticSyncStateManager;
import com.dc.donut.app.login.GoogleLogoutHandler;
import com.dc.donut.app.login.LoginActivity;
import com.dc.donut.app.outmessage.IMessageSender;
import com.dc.donut.app.outmessage.OutMessageService;
import com.dc.donut.app.outmessage.PubnubPublisher;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.inmessage.DataTransformer;
import com.dc.donut.client.outmessage.db.OutMessageDao;
import com.dc.donut.model.AuthProvider;
import com.facebook.widget.LoginButton;

/**
 * Controls common methods for shutting down and logging out of the app.
 */
public class SettingsActivity {

	/**
	 * Shut down everything related to this user.
	 */
	public static void shutdown(final Activity activity) {
		// construct a sign out message
		final OutMessageDao signOutMessage = Providers.getOutMessageProcessor(activity).signOut();
		// try up to three times to notify the server

		new AsyncTask<OutMessageDao, Object, Object>() {

			@Override
			protected Object doInBackground(OutMessageDao... params) {
				// The sender is built inside doInBackground, so creating it stays off the calling
				// thread.
				final IMessageSender sender = new PubnubPublisher(PubnubClient.getInstance(activity.getApplicationContext()),
						PubnubClient.getMasterchannel());
				// The loop stops at the first send that reports success; if all three fail, the
				// sign-out notice is dropped without any error.
				for (int i = 0; i < 3; i++) {
					if (sender.sendSync(DataTransformer.transform(params[0]))) {
						break;
					}
				}
				return null;

			}

		}.execute(signOutMessage);
		Providers.getSystemNotificationBuilder(activity).clearNotification();
		signOut(activity);
		GlobalInitializer.stopBackgroundServices(activity);
		activity.stopService(new Intent(activity, OutMessageService.class));
		activity.finish();
		// Table contents are deleted through a writable database before the helper is closed.
		Providers.getSqLiteOpenHelper(activity).deleteTableContents(Providers.getSqLiteOpenHelper(activity).getWritableDatabase());
		Providers.getSqLiteOpenHelper(activity).close();
		GcmRegistrationManager.clearRegId(activity);
		StaticSyncStateManager.unsetSyncTime(activity);
		DonutAuthManager.unsetAuthProvider(activity);
		DonutLocationManager.unsetLocation(activity);
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	private static void signOut(Context context) {
		final IAuthProvider authProvider = DonutAuthManager.getAuthProvider(context);
		// With no provider, token or provider type, signOut does nothing.
		if (authProvider != null && authProvider.getAuthToken() != null && authProvider.getAuthToken().getAuthProvider() != null) {
			switch (authProvider.getAuthToken().getAuthProvider()) {
			case facebook:
				// Facebook sign-out is triggered by clicking a newly built LoginButton rather than
				// by a direct call.
				final LoginButton button = new LoginButton(context);
				button.performClick();
				break;
			case google:
				new GoogleLogoutHandler(context).logout();
				break;
			default:
				break;
			}
		}
	}
}
