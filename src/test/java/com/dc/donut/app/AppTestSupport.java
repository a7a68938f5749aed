/*
 * Robolectric base class that resets the app to a fresh-process state before each test and offers
 * helpers to launch activities, run the main looper, sign in and wait for conditions. newProcess
 * runs first, in a fixed order: pending AsyncTasks finish, the looper drains, the database helper
 * closes, static fields are reset, and only then is the new application context taken. Tests then
 * build state through signIn or signInReady and check it through queued and waitFor.
 */
package com.dc.donut.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import com.dc.donut.app.data.common.DatabaseHelper;
import com.dc.donut.app.data.common.FeedOrderConstantsManager;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.outmessage.SqliteOutMessageManager;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.DonutServicesManager;
import com.dc.donut.app.location.LocationPollingManager;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.Location;
import com.facebook.Session;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a new application, so the app's process-wide singletons are cleared before it,
 * as a new process would start them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	/**
	 * Every static, non-final field of these classes is reset, so a new static of another
	 * primitive type such as long would make field.set throw IllegalArgumentException.
	 */
	private static final Class<?>[] SINGLETONS = {Providers.class, DonutAuthManager.class,
			DonutLocationManager.class, DonutServicesManager.class, NetworkStatusPollingManager.class,
			LocationPollingManager.class, GcmRegistrationManager.class, DetailsActivityInvoker.class,
			FeedOrderConstantsManager.class, DonutSessionManager.class, PubnubClient.class, Session.class,
			DonutBaseActivity.class};

	protected Context context;

	@Before
	public void newProcess() throws Exception {
		// Background work an earlier test left on the shared AsyncTask executor finishes first.
		FutureTask<Void> drained = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
			}
		}, null);
		// The serial executor runs tasks one at a time in order, so once this empty task finishes
		// every earlier task has too; get throws TimeoutException after 10 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(10, TimeUnit.SECONDS);
		// Then runs the main-thread callbacks that those tasks posted.
		idle();
		Field database = Providers.class.getDeclaredField("sqLiteOpenHelper");
		database.setAccessible(true);
		// Closed before the reset below nulls the field, so the old connection is not left open.
		if (database.get(null) != null) {
			((DatabaseHelper) database.get(null)).close();
		}
		for (Class<?> singleton : SINGLETONS) {
			for (Field field : singleton.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
					field.setAccessible(true);
					// A boolean becomes false, an int becomes 0, and anything else becomes null.
					field.set(null, field.getType() == boolean.class ? Boolean.FALSE
							: field.getType() == int.class ? Integer.valueOf(0) : null);
				}
			}
		}
		// Final statics survive the reset loop, so this shared list is emptied in place.
		Field helpers = Session.class.getDeclaredField("helperCallbacks");
		helpers.setAccessible(true);
		((List<?>) helpers.get(null)).clear();
		context = RuntimeEnvironment.getApplication();
		// Starts the test with no channel subscriptions.
		PubnubClient.getInstance(context).unsubscribeAll();
	}

	/** Starts an activity as Android does: one that finishes in onCreate is not started. */
	protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		// An activity that called finish in onCreate skips start, resume and visible.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		idle();
		return controller;
	}

	protected static void idle() {
		// Runs every task queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in Ann, as LoginActivity does. */
	protected void signIn(AuthProvider provider) {
		DonutAuthManager.setAuthProvider(new DonutAuthManager.IAuthProviderImpl("Ann", "u1", "token", provider,
				"ann@example.com"), context);
	}

	/** Signed in with a GCM id and a recent automatic location: the feed shows directly. */
	protected void signInReady(AuthProvider provider, double latitude, double longitude, String address) {
		signIn(provider);
		GcmRegistrationManager.saveRegId("reg-1", context);
		Location here = new Location();
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// Stamped with the current time so that the fix counts as recent.
		here.setTimestamp(System.currentTimeMillis());
		here.setAddress(address);
		DonutLocationManager.setAutoLocation(here, context);
	}

	/** The OUT_MESSAGE rows. */
	protected List<ClientEvent> queued() {
		List<ClientEvent> events = new ArrayList<>();
		// try-with-resources closes the cursor even if transform throws.
		try (Cursor cursor = Providers.getOutMessageManager(context).getAll()) {
			while (cursor.moveToNext()) {
				events.add(SqliteOutMessageManager.transform(cursor));
			}
		}
		return events;
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Default timeout of 5000 ms.
		waitFor(condition, 5000);
	}

	protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		// The condition is checked first, so one that is already true returns without idling.
		while (!condition.call()) {
			// Fails with "timed out" once the deadline passes and the condition is still false.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle();
			// Each round runs queued main-thread work and then sleeps 20 ms, letting background
			// threads progress.
			Thread.sleep(20);
		}
	}
}
