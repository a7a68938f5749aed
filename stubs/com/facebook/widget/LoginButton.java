// Stand-in for the Facebook SDK 3 LoginButton: the SDK's sign-in needs Facebook's servers, which cannot
// be reached from here. The app only clicks it to sign out, so a click closes the active session.
package com.facebook.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A process started after sign-in has no session to close.
				Session session = Session.getActiveSession();
				// Closes without the SDK's logout confirmation, and never logs in.
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
			}
		});
	}
}
