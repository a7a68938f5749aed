/*
 * Hosts the login screen. On first creation it adds the Google and Facebook login fragments, which
 * wire up their own buttons, and shows a hint naming the provider from the last sign-up. Both
 * fragments end by calling the static signUp, which stores the auth provider, starts messaging and
 * analytics, and saves the fresh-login flag and provider name in shared preferences. It then opens
 * TitlesActivity and closes this screen. Google Play services availability is checked on every
 * start.
 */
package com.dc.donut.app.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.DonutBaseActivity;
import com.dc.donut.app.R;
import com.dc.donut.app.TitlesActivity;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.inmessage.InMessageService;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.dc.donut.model.AuthProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LoginActivity extends DonutBaseActivity {
	/**
	 * Tags let onActivityResult find the Google fragment again, including after recreation
	 * restores it.
	 */
	private static final String fbLoginFragmentTag = "fbLoginFragmentTag";
	private static final String googleLoginFragmentTag = "googleLoginFragmentTag";
	private static final String FRESH_LOGIN = "FRESH_LOGIN";
	private static final String TAG = LoginActivity.class.getSimpleName();
	private static final String PREVIOUS_AUTH_PROVIDER = "PREVIOUS_AUTH_PROVIDER";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 8001;
	
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		context = this;
		getSupportActionBar().hide();
		// Add fragments for google and facebook login, unless they were restored from saved state
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(new GoogleLoginFragment(), googleLoginFragmentTag).commit();
			getSupportFragmentManager()
					.beginTransaction()
					.add(new FacebookLoginFragment(), fbLoginFragmentTag).commit();
		}
		LocalyticsConfig.loginScreen(getApplicationContext());
		// Reads the provider name written by signUp; no hint appears when none was stored.
		AuthProvider previousAuthProvider = previousLoginHint(context);
		if (previousAuthProvider == AuthProvider.facebook){
			Toast.makeText(context, R.string.login_hint_facebook, Toast.LENGTH_LONG).show();
		}
		if (previousAuthProvider == AuthProvider.google){
			Toast.makeText(context, R.string.login_hint_google, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		checkPlayServices();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// The Google fragment starts its intents with this activity as caller, so these results
		// arrive here and are handed on by tag. Results from fragment-started requests, such as
		// the Facebook login's, reach fragments through super.
		if (requestCode == GoogleLoginFragment.RC_SIGN_IN || requestCode == GoogleLoginFragment.RC_ACCESS_TOKEN){
			GoogleLoginFragment googleFragment =
					(GoogleLoginFragment) getSupportFragmentManager().findFragmentByTag(googleLoginFragmentTag);
			googleFragment.onActivityResult(requestCode, resultCode, data);
		}
    }

	/**
	 * The provider is stored first because the preference write below reads it back through
	 * DonutAuthManager.
	 */
	public static void signUp(IAuthProvider authProvider, DonutBaseActivity activity) {
		Context context = activity;
		DonutAuthManager.setAuthProvider(authProvider, context);
		LocalyticsConfig.signUp(context, authProvider);
		context.startService(new Intent(context, InMessageService.class));
		IOutMessageProcessor processor = Providers
				.getOutMessageProcessor(context);
		processor.signUp();
		freshLogin(context, true);
		// Store previous auth provider in preference
		SharedPreferences.Editor edit = GlobalInitializer.getPreferences(context).edit();
		// Stores the enum name, which previousLoginHint turns back into an AuthProvider with
		// valueOf on the next visit.
		edit.putString(PREVIOUS_AUTH_PROVIDER, DonutAuthManager.getAuthProvider(context).getAuthToken().getAuthProvider().name());
		edit.commit();
		// Finishing after starting TitlesActivity takes the login screen off the back stack.
		activity.startActivity(new Intent(activity,
				TitlesActivity.class));
		activity.finish();
	}


    /**
     * signUp writes true here; isFreshLogin reports false when the key was never written.
     */
    public static void freshLogin(Context context, boolean status){
    	SharedPreferences.Editor edit = GlobalInitializer.getPreferences(context).edit();
    	edit.putBoolean(FRESH_LOGIN, status);
    	edit.commit();
    }
    

    public static boolean isFreshLogin (Context context){
    	SharedPreferences preferences = GlobalInitializer
				.getPreferences(context);
    	return preferences.getBoolean(FRESH_LOGIN, false);
    }
    

    private static AuthProvider previousLoginHint (Context context){
    	SharedPreferences preferences = GlobalInitializer
				.getPreferences(context);
    	String authProviderName = preferences.getString(PREVIOUS_AUTH_PROVIDER, null);
    	return authProviderName != null ? AuthProvider.valueOf(authProviderName) : null;
    	
    }
    
    private void checkPlayServices() {
        // Any result but SUCCESS blocks use. Recoverable errors get the Play services dialog, made
        // non-cancelable so it can't be dismissed, and unsupported devices get an alert whose
        // button closes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST); 
                errorDialog.setCancelable(false);
                errorDialog.show();
            } else {
            	new AlertDialog.Builder(this)
        		.setTitle(R.string.unsupportedDeviceAlertTitle)
        		.setMessage(R.string.unsupportedDeviceAlertMessage)
        		.setPositiveButton(R.string.unsupportedDeviceAlertPositive, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
                Log.i(TAG, "This device is not supported.");
                Crashlytics.log("This device is not supported.");
            }
        }
    }
	
}
