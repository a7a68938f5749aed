// Stand-in for the Facebook SDK 3 UiLifecycleHelper: the SDK's sign-in needs Facebook's servers, which
// cannot be reached from here. While resumed it passes the active session's state changes to its callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	/** Sessions live only in memory, so there is nothing to restore. */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		Session.helperCallbacks.add(callback);
	}

	/** No login activity is started: sessions finish opening on the main thread by themselves. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
		Session.helperCallbacks.remove(callback);
	}

	public void onDestroy() {
	}

	/**
	 * Saves nothing, where the SDK stores the active session in the bundle.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}
}
