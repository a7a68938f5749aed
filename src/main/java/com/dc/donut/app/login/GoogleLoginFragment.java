/*
 * Drives Google+ sign-in. The button connects a GoogleApiClient, and failed connections are
 * resolved through an account or consent intent. Once connected, the current person and an OAuth
 * access token are gathered off the main thread and passed to LoginActivity.signUp. Those intents
 * are started on the host activity, which forwards RC_SIGN_IN and RC_ACCESS_TOKEN results back to
 * onActivityResult here. Three flags coordinate the callbacks: signInClicked lets a failure open a
 * resolution after a click, signInIntentInProgress ignores failures while a resolution is showing,
 * and accessTokenFetchStarted blocks new token fetches while consent is pending.
 */
package com.dc.donut.app.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dc.donut.app.DonutBaseActivity;
import com.dc.donut.app.R;
import com.dc.donut.app.UiHelper;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.model.AuthProvider;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

public class GoogleLoginFragment extends Fragment implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Public so LoginActivity can recognise results meant for this fragment.
	 */
	public static final int RC_SIGN_IN = 991;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Last connection failure, kept so resolveSignInError can start its resolution.
	 */
	private ConnectionResult mConnectionResult;
	private boolean signInIntentInProgress = false;
	private static final String TAG = GoogleLoginFragment.class.getSimpleName();
	private DonutBaseActivity activity;
	private boolean signInClicked = false;

	public static final int RC_ACCESS_TOKEN = 992;
	private ProgressDialog connectProgressDialog;
	private boolean accessTokenFetchStarted = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		// Dismissed at once so it stays hidden until connect() shows it.
		connectProgressDialog = UiHelper.createTransparentProgressDialog(activity);
		connectProgressDialog.dismiss();
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Start with google login
		Button authButton = (Button) activity
				.findViewById(R.id.google_login_button);
		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 GoogleLoginFragment.this.onClick();
				 
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();

		// Disconnecting on stop releases the client; a later click, suspension or activity result
		// calls connect() again.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures that arrive while a resolution intent is on screen are ignored. Otherwise the
		// result is stored and acted on only if the user pressed the button, so no picker opens
		// from this path without a click.
		if (!signInIntentInProgress) {
			mConnectionResult = result;

			if (signInClicked) {
				resolveSignInError();
			}
		}
		dismissDialog();
	}

	private void dismissDialog() {
		if (activity != null && !activity.isFinishing() && connectProgressDialog.isShowing()){
			connectProgressDialog.dismiss();
		}
	}
	

	/**
	 * A failure without a resolution starts nothing. If the intent can't be sent, the flag is
	 * cleared and a fresh connection attempt restarts the cycle.
	 */
	private void resolveSignInError() {
		if (mConnectionResult.hasResolution()) {
			try {
				signInIntentInProgress = true;
				activity.startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
						RC_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				signInIntentInProgress = false;
				connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Clearing signInClicked stops later connection failures from reopening the picker without
		// a new click.
		signInClicked = false;
		dismissDialog();
		// Get user's information
		if (!accessTokenFetchStarted){
			fetchToken(false);
		}
	}

	/**
	 * buttonClick marks a press of the button: a missing person then triggers a reconnect and a
	 * retry message, while the automatic call from onConnected just reports the failure.
	 */
	private void fetchToken (final boolean buttonClick){
		final Person currentPerson = Plus.PeopleApi
				.getCurrentPerson(mGoogleApiClient);
		if (currentPerson == null) {
			if (buttonClick){
				mGoogleApiClient.reconnect();
				Toast.makeText(activity, "Couldn't fetch current user.. retrying", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(activity, "Couldn't fetch current user", Toast.LENGTH_SHORT).show();
			}
			
		} else {
			final ProgressDialog dialog = UiHelper.createTransparentProgressDialog(activity);
			
			
			AsyncTask<Void, Void, IAuthProvider> task = new AsyncTask<Void, Void, IAuthProvider>() {
				@Override
				protected IAuthProvider doInBackground(Void... params) {
					try {
						// The client may have disconnected, for example in onStop, before this
						// background run; returning null reports a token failure.
						if (!mGoogleApiClient.isConnected()){
							return null;
						}
						String emailId = Plus.AccountApi
								.getAccountName(mGoogleApiClient);
						// getToken blocks on the network, which is why it runs in doInBackground.
						String accessToken = GoogleAuthUtil.getToken(activity,
								emailId,
								"oauth2:https://www.googleapis.com/auth/plus.login");
						String userId = currentPerson.getId();
						// Builds "given family". A given name alone keeps a trailing space, both
						// missing falls back to the display name, and a null or blank result
						// becomes "No-Name".
						String name = "";
						if (currentPerson.getName().getGivenName() != null){
							name += currentPerson.getName().getGivenName() + " ";
						}
						if (currentPerson.getName().getFamilyName() != null){
							name += currentPerson.getName().getFamilyName();
						}
						if (name.isEmpty()){
							name = currentPerson.getDisplayName();
						}
						if (name == null || name.trim().isEmpty()){
							name = "No-Name";
						}
						return new DonutAuthManager.IAuthProviderImpl(
								name,
								userId, accessToken, AuthProvider.google,emailId);
					} catch (UserRecoverableAuthException e) {
						Log.e(TAG, "Got exception", e);
						// Marks consent as pending, so onPostExecute skips its error toast and
						// onConnected and onClick start no second fetch until RC_ACCESS_TOKEN
						// returns.
						accessTokenFetchStarted = true;
						activity.startActivityForResult(e.getIntent(),
								RC_ACCESS_TOKEN);
					} catch (IOException e) {
						Log.e(TAG, "Got exception", e);
					} catch (GoogleAuthException e) {
						Log.e(TAG, "Got exception", e);
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(IAuthProvider authProvider) {
					if (activity != null && !activity.isFinishing() && dialog.isShowing()){
						dialog.dismiss();
					}
					if(authProvider == null){
						if (!accessTokenFetchStarted){
            				if (activity != null && !activity.isFinishing()){
            					Toast.makeText(activity, "Couldn't fetch access token", Toast.LENGTH_SHORT).show();
            				}
						}

					}else{
						LoginActivity.signUp(authProvider, activity);
					}
				}
			};
			
			task.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {

		if (requestCode == RC_SIGN_IN) {
			// A cancelled resolution clears signInClicked, so the next failure doesn't reopen the
			// picker.
			if (responseCode != Activity.RESULT_OK) {
				signInClicked = false;
			}

			signInIntentInProgress = false;

			// Reconnects unless a connection is already under way or up, letting onConnected
			// resume the token fetch.
			if (!mGoogleApiClient.isConnecting()
					&& !mGoogleApiClient.isConnected()) {
				connect();
			}
		}
		if (requestCode == RC_ACCESS_TOKEN){
			accessTokenFetchStarted = false;

			if (!mGoogleApiClient.isConnecting()
					&& !mGoogleApiClient.isConnected()) {
				connect();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is reopened straight away, which shows the progress dialog again.
		connect();
	}
	
	private void onClick(){
		if (mGoogleApiClient.isConnecting()) {
			Toast.makeText(activity,
					"Connecting.. please wait",
					Toast.LENGTH_SHORT).show();
		}else if (mGoogleApiClient.isConnected()) {
			if (!accessTokenFetchStarted){
				fetchToken(true);
			}
		} else {
			connect();
			// Recording the click lets onConnectionFailed open the sign-in resolution for this
			// attempt.
			signInClicked = true;
		}
	}

	private void connect(){
		mGoogleApiClient.connect();
		connectProgressDialog.show();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (DonutBaseActivity) activity;
	}

}
