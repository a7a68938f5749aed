/*
 * Gives the identity choice through a callback that displayChooser runs at once, on the caller's
 * thread, before it returns.
 */
package com.dc.donut.app.users;

import android.content.Context;
import android.view.LayoutInflater;

import com.dc.donut.client.auth.IAuthProvider;

/**
 * Lets the user pick the identity an action is sent under. The app holds no identity besides
 * the signed-in user's, so the callback gets null and the processors use the signed-in user.
 */
public class CustomUsersDisplay {

	public interface Callback {
		void call(IAuthProvider authProvider);
	}

	public static void displayChooser(Context context, LayoutInflater inflater, Callback callback) {
		callback.call(null);
	}
}
