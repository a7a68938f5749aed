// Stand-in for the Facebook SDK 3 Session: the SDK's sign-in needs Facebook's servers, which cannot be
// reached from here, so a session signs in the device's Facebook account (AccountManager).
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {

	private static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	private static Session activeSession;
	/** Callbacks of the resumed UiLifecycleHelpers, which hear the active session. */
	static final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accountName;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** The fragment would host Facebook's login screen; here the session's context finds the account. */
	public static class OpenRequest {
		public OpenRequest(Fragment fragment) {
		}
	}

	private Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** A new session becomes the active one and opens; there is no login UI, and no permission is refused. */
	public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		// allowLoginUI and permissions are ignored: the session always opens and is returned,
		// where the SDK returns null and opens nothing when login UI is not allowed and no token
		// is cached.
		Session session = new Session(context);
		activeSession = session;
		session.callbacks.add(callback);
		session.openForRead(new OpenRequest(fragment));
		return session;
	}

	/** Only a new session opens; one already opening, open or closed stays as it is. */
	public void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED) {
			return;
		}
		state = SessionState.OPENING;
		// The answer comes later on the main thread, as it would from the login screen.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length == 0) {
					changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No Facebook account on this device"));
				} else {
					accountName = accounts[0].name;
					accessToken = UUID.randomUUID().toString();
					changeState(SessionState.OPENED, null);
				}
			}
		});
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		// Any state becomes CLOSED and is reported, even a closed one; the SDK leaves a closed
		// session alone and fails one still opening with CLOSED_LOGIN_FAILED.
		changeState(SessionState.CLOSED, null);
	}

	String getAccountName() {
		return accountName;
	}

	/** The state changes at once; the callbacks hear of it on the main thread. */
	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A callback given both here and to a helper is called once.
				Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
				if (Session.this == activeSession) {
					targets.addAll(helperCallbacks);
				}
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}
}
