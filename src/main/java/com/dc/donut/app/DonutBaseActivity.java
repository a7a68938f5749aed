/*
 * Base for the app's activities. It sets up crash reporting and a Localytics session, and checks
 * that login, push registration and location are in place. checkGlobalState redirects to the login
 * or titles screen when one of these is missing, finishes the current activity, and stores the
 * outcome in globalStateReady. onStart asks the location, services, session and network-status
 * managers to start and listens for network-status changes; onStop undoes those steps.
 */
package com.dc.donut.app;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.DonutServicesManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.location.LocationPollingManager;
import com.dc.donut.app.login.LoginActivity;
import com.dc.donut.app.showcase.DonutShowcaseView;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.List;

public abstract class DonutBaseActivity extends ActionBarActivity {

	static {
		// Runs once when the class loads, before any subclass activity is created.
		GlobalInitializer.initialize();
	}

	private static final String TAG = DonutBaseActivity.class.getSimpleName();
	/**
	 * Static, so the Localytics lifecycle callbacks are registered with the application at most
	 * once per process.
	 */
	private static boolean lifecycleCallbacksRegistered;
	protected final List<DonutShowcaseView> showcaseViews = new ArrayList<DonutShowcaseView>();
	/**
	 * False when a prerequisite is missing. That includes the case where this activity is itself
	 * the login or titles screen that handles it, and then no redirect happens.
	 */
	protected boolean globalStateReady;
	private LocationPollingManager locationPollingManager;
	private DonutServicesManager servicesManager;
	private NetworkStatusPollingManager networkStatusPollingManager;
	private DonutSessionManager sessionManager;
	private LocalyticsSession localyticsSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		localyticsSession = Providers.getLocalyticsSession(context);
		// setup Crashlytics logging & analytics
		Crashlytics.start(this);
		// Registered once per process; the callbacks then see every activity.
		if (!lifecycleCallbacksRegistered) {
			getApplication().registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(localyticsSession));
			lifecycleCallbacksRegistered = true;
		}
		// A redirect here calls finish, but onCreate still goes on to fetch the managers and open
		// the session.
		globalStateReady = checkGlobalState();
		locationPollingManager = Providers.getLocationPollingManager(context);
		servicesManager = Providers.getServicesManager(context);
		sessionManager = Providers.getSessionManager(context);
		networkStatusPollingManager = NetworkStatusPollingManager.getInstance(context);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(0);
		localyticsSession.open(); // open the Localytics session
		localyticsSession.tagScreen(this.getClass().getSimpleName());
		localyticsSession.upload(); // upload any data
	}

	/**
	 * Check whether all global tasks are complete
	 * 
	 * @return true if okay, false means unable to fix
	 */
	private boolean checkGlobalState() {
		boolean result = false;
		// try to login again if auth token is not present.
		if (DonutAuthManager.getAuthProvider(this) == null) {
			// The login screen is not redirected, so it does not relaunch itself.
			if (!(this instanceof LoginActivity)) {
				invoke(LoginActivity.class);
			}
		} else {
			Crashlytics.setUserName(DonutAuthManager.getAuthProvider(this).getUserName());
			Crashlytics.setUserEmail(DonutAuthManager.getAuthProvider(this).getEmailId());
			localyticsSession.setCustomerId(DonutAuthManager.getAuthProvider(this).getAuthToken().getUserId());
			// invoke Titles activity when the gcm registration or the
			// location is still missing
			if (GcmRegistrationManager.getSavedRegId(this) == null) {
				if (!(this instanceof TitlesActivity)) {
					invoke(TitlesActivity.class);
				}
			} else if (DonutLocationManager.getLocation(this) == null) {
				if (!(this instanceof TitlesActivity)) {
					invoke(TitlesActivity.class);
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Finishes this activity after starting klass, so back navigation does not return to the
	 * screen that was not ready.
	 */
	private void invoke(Class<?> klass) {
		Intent intent = new Intent(this, klass);
		startActivity(intent);
		finish();
	}

	/**
	 * Any change under NetworkStatusPollingManager.URI is treated as lost connectivity and shows
	 * the unavailable toast.
	 */
	private final ContentObserver networkStatusObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			UiHelper.displayShortToast(R.string.network_unavailable, getApplicationContext());
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Each requestStart here is paired with a requestStop in onStop.
		locationPollingManager.requestStart();
		servicesManager.requestStart();
		sessionManager.requestStart();
		getContentResolver().registerContentObserver(NetworkStatusPollingManager.URI, true, networkStatusObserver);
		networkStatusPollingManager.requestStart();
	}

	@Override
	protected void onPause() {
		// Hides any open soft keyboard before the activity leaves the foreground.
		UiHelper.hideKeyboardAfterInput(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		locationPollingManager.requestStop();
		servicesManager.requestStop();
		sessionManager.requestStop();
		networkStatusPollingManager.requestStop();
		getContentResolver().unregisterContentObserver(networkStatusObserver);
		super.onStop();
	}
}
