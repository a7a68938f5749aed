/*
 * Sets up the logging and JSON libraries once in its static block, supplies the app's private
 * preferences file, and starts or stops the background services. Calling the empty initialize
 * method loads the class, which runs that static block. Services start only for a signed-in user:
 * the inbound message service needs credentials, and the location listener and outbound message
 * service also need a known location.
 */
package com.dc.donut.app.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dc.donut.app.external.JsonSerializerImpl;
import com.dc.donut.app.external.LogProviderImpl;
import com.dc.donut.app.inmessage.InMessageService;
import com.dc.donut.app.location.LocationListenerService;
import com.dc.donut.app.outmessage.OutMessageService;
import com.dc.donut.client.external.logger.LogFactory;
import com.dc.donut.client.external.serialization.JsonFactory;

public class GlobalInitializer {
	
	private static final String TAG = GlobalInitializer.class.getSimpleName();
	
	private static final String PREFERENCES_NAME = "DonutPrefs";
	
	static {
		LogFactory.setLogProvider(new LogProviderImpl());
		JsonFactory.setSerializer(new JsonSerializerImpl());
	}
	
	public static void initialize() {}

	public static SharedPreferences getPreferences(Context context) {
		// Using the application context reaches the same preferences file from any component.
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	public static void startBackgroundServices(Context context) {
		Log.i(TAG, "Starting background services");
		if (DonutAuthManager.getAuthProvider(context) != null) {
			context.startService(new Intent(context, InMessageService.class));
			if (DonutLocationManager.getLocation(context) != null) {
				context.startService(new Intent(context, LocationListenerService.class));
				context.startService(new Intent(context, OutMessageService.class));
			}
		}
		Log.i(TAG, "Started background services");
	}
	
	public static void stopBackgroundServices(Context context) {
		context.stopService(new Intent(context, LocationListenerService.class));
		context.stopService(new Intent(context, InMessageService.class));
	}
	
}
