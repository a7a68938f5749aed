/*
 * Loading this receiver first loads GlobalInitializer, running its static setup; on a broadcast it
 * runs the background-service start routine and then the stop routine.
 */
package com.dc.donut.app.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	
	static {
		GlobalInitializer.initialize();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		GlobalInitializer.startBackgroundServices(context);
		GlobalInitializer.stopBackgroundServices(context);
	}

}
