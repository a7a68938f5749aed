/*
 * A process-wide singleton that plugs the background-service start and stop routines into
 * CommonTasksManager's delayed scheduling; state tracking is off, so each executed task runs its
 * routine again.
 */
package com.dc.donut.app.global;

import android.content.Context;

public class DonutServicesManager extends CommonTasksManager {
	
	private static DonutServicesManager instance;
	private Context context;

	public static synchronized DonutServicesManager getInstance(Context context) {
		if (instance == null) {
			instance = new DonutServicesManager(context);
		}
		return instance;
	}
	
	private DonutServicesManager(Context context) {
		super(false);
		this.context = context;
	}

	@Override
	protected void start() {
		GlobalInitializer.startBackgroundServices(context);
	}

	@Override
	protected void stop() {
		GlobalInitializer.stopBackgroundServices(context);
	}

}
