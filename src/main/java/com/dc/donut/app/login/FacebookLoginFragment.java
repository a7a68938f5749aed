/*
 * Drives Facebook sign-in for the login screen. Clicking the button opens the active Facebook
 * session, or a new one asking for public_profile and email, and every session state change lands
 * in onSessionStateChange. An opened session either finishes the host activity, when the auth
 * manager already holds a provider, or runs an asynchronous Graph "me" request. That request
 * passes the user id, name, email and session access token to LoginActivity.signUp. The
 * UiLifecycleHelper gets each fragment lifecycle call, including onActivityResult, so it can track
 * the session and complete the login flow started here.
 */
package com.dc.donut.app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dc.donut.app.DonutBaseActivity;
import com.dc.donut.app.R;
import com.dc.donut.app.UiHelper;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.model.AuthProvider;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;

public class FacebookLoginFragment extends Fragment {

	private static final String TAG = FacebookLoginFragment.class.getSimpleName();
	/**
	 * Set in onAttach, which Android runs before onCreate, so the UiLifecycleHelper can be built
	 * with it; the cast requires the host to be a DonutBaseActivity.
	 */
	private DonutBaseActivity activity;
	private UiLifecycleHelper uiHelper;
	/**
	 * Shared by the helper and the explicit openActiveSession call, so both routes report state
	 * changes to onSessionStateChange; the exception argument is ignored.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(activity, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Start with facebook login
		Button authButton = (Button) activity
				.findViewById(R.id.fb_login_button);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				// A missing or closed session can't be reused, so a new active session is opened
				// with the login UI allowed and the two read permissions.
				if (session == null || session.getState().isClosed()) {
					session = Session.openActiveSession(activity,
							FacebookLoginFragment.this, true,
							Arrays.asList("public_profile", "email"), callback);
				}
				if (!session.isOpened()) {
					session.openForRead(new Session.OpenRequest(
							FacebookLoginFragment.this));
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (DonutBaseActivity) activity;
	}


	private void onSessionStateChange(final Session session, SessionState state) {
		if (state.isOpened()) {
			Log.i(TAG, "Logged in...");
			// With no stored provider this is a new sign-in that needs the user's profile; with
			// one already stored, the user is signed up and the login screen just closes.
			if (DonutAuthManager.getAuthProvider(activity) == null) {
				final ProgressDialog dialog = UiHelper.createTransparentProgressDialog(activity);
				
				Request request = Request.newMeRequest(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								// Sign up only if this is still the active session and a user was returned
								if (session == Session.getActiveSession()) {
									if (user != null) {
										String userId = user.getId();
										String accessToken = session.getAccessToken();
										String name = user.getName();
										// The email is read by property name from the response's
										// graph object rather than from GraphUser.
										String email = (String) response.getGraphObject().getProperty("email");
										IAuthProvider authProvider = new DonutAuthManager.IAuthProviderImpl(
												name,
												userId,
												accessToken,
												AuthProvider.facebook,
												email);
										LoginActivity.signUp(authProvider, activity);
									}
								}
								// The progress dialog is dismissed whatever the outcome, before
								// any error dialog appears.
								dialog.dismiss();
							    FacebookRequestError error = response.getError();

							    // Errors the SDK marks for the user show its own title and
							    // message; other errors are logged and replaced by a generic
							    // message. Both are skipped while the activity is finishing.
							    if (error != null) {
							        if (error.shouldNotifyUser()) {
							        	if (!activity.isFinishing()){
										new AlertDialog.Builder(activity)
												.setTitle(
														response.getError()
																.getErrorUserTitle())
												.setMessage(
														response.getError()
																.getErrorUserMessage())
												.setPositiveButton(
														R.string.ok,
														null).show();
							        	}
							        }else{
							        	Log.e(TAG, response.getError().toString());
							        	if (!activity.isFinishing()){
							        		new AlertDialog.Builder(activity)
							        		.setTitle("Error")
							        		.setMessage("Couldn't connect to facebook")
							        		.setPositiveButton(R.string.ok,null).show();
							        	}
							        }
							    }
							}


						});
				request.executeAsync();
			} else {
				activity.finish();
			}
		} else if (state.isClosed()) {
			Log.i(TAG, "Logged out...");
			if (!activity.isFinishing()){
    			new AlertDialog.Builder(activity)
    			.setTitle("Error")
    			.setMessage("Couldn't connect to facebook")
    			.setPositiveButton(R.string.ok,null).show();
			}
		}
	}
}
