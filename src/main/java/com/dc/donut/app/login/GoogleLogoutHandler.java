/*
 * Signs out of Google+ by connecting its own GoogleApiClient. onConnected then clears the default
 * account and disconnects, so callers only construct the handler with a context and call logout().
 */
package com.dc.donut.app.login;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

public class GoogleLogoutHandler implements GoogleApiClient.ConnectionCallbacks {

	private final GoogleApiClient apiClient;
	
	public GoogleLogoutHandler(Context context){
		apiClient = new GoogleApiClient.Builder(context)
	    .addApi(Plus.API)
	    .addConnectionCallbacks(this)
	    .build();
	}

	public void logout(){
		apiClient.connect();
	}
	
	@Override
	public void onConnected(Bundle arg0) {
		if (apiClient.isConnected()) {
		    Plus.AccountApi.clearDefaultAccount(apiClient);
		    apiClient.disconnect();
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}
	
}
