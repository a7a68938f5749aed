/*
 * Folds start and stop requests into at most one pending task on a daemon Timer thread, which then
 * calls the subclass start or stop depending on whether starts outnumber stops. Starts are
 * scheduled at once, but stops wait 45 seconds, so a start arriving in that window turns the
 * pending task into a start. Every counter and flag check happens under the executionPending lock.
 */
package com.dc.donut.app.global;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CommonTasksManager {

	private static final int SCHEDULE_DELAY_MILLIS = 45000;
	private final Timer timer = new Timer(getClass().getSimpleName(), true);
	private final AtomicInteger startStopDifference = new AtomicInteger(0);
	private final AtomicBoolean executionPending = new AtomicBoolean(false);
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * When true, start and stop run only when the started flag changes; when false, they run on
	 * every executed task.
	 */
	private final boolean maintainState;

	public CommonTasksManager(boolean maintainState) {
		this.maintainState = maintainState;
	}
	
	public void requestStart() {
		synchronized (executionPending) {
			startStopDifference.incrementAndGet();
			if (!executionPending.get()) {
				executionPending.set(true);
				timer.schedule(newTask(), 0);
			}
		}
	}
	
	public void requestStop() {
		synchronized (executionPending) {
			startStopDifference.decrementAndGet();
			if (!executionPending.get()) {
				executionPending.set(true);
				timer.schedule(newTask(), SCHEDULE_DELAY_MILLIS);
			}
		}
	}
	
	private TimerTask newTask() {
		return new TimerTask() {
			@Override
			public void run() {
				synchronized (executionPending) {
					if (startStopDifference.get() > 0) {
						if (!maintainState || !started.get()) {
							start();
							started.set(true);
						}
					}
					else {
						if (!maintainState || started.get()) {
							stop();
							started.set(false);
						}
					}
					// This is cleared inside the lock, so the next request schedules a fresh task.
					executionPending.set(false);
				}
			}
		};
	}
	
	protected abstract void start();
	
	protected abstract void stop();

}
