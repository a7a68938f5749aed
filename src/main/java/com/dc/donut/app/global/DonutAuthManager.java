/*
 * Holds the signed-in user's credentials as a process-wide IAuthProvider, backed by five keys in
 * the shared preferences. The first getAuthProvider call loads those keys once, and the provider
 * stays null if any key is missing. setAuthProvider and unsetAuthProvider change the in-memory
 * value and the stored keys together, and IAuthProviderImpl is the plain value holder rebuilt from
 * storage.
 */
package com.dc.donut.app.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.AuthToken;

public class DonutAuthManager {
	
	private static IAuthProvider authProvider;
	/**
	 * This is set after the first load even when nothing was stored, so preferences are never read
	 * again; the setters keep the cached value in step instead.
	 */
	private static boolean initialized = false;
	
	public static IAuthProvider getAuthProvider(Context context) {
		initialize(context);
		return authProvider;
	}

	private static synchronized void initialize(Context context) {
		if (!initialized) {
			SharedPreferences preferences = GlobalInitializer.getPreferences(context);
			String userName = preferences.getString("userName", null);
			String emailId = preferences.getString("emailId", null);
			String accessToken = preferences.getString("accessToken", null);
			String userId = preferences.getString("userId", null);
			String authProvider = preferences.getString("authProvider", null);
			// All five keys must be present, so a stored set lacking any one of them is treated as
			// signed out.
			if (userName == null || accessToken == null || userId == null || authProvider == null || emailId == null) {
				// keep authProvider NULL
			}
			else {
				// valueOf throws if the stored name matches no AuthProvider constant.
				DonutAuthManager.authProvider = new IAuthProviderImpl(userName, userId, accessToken,
						AuthProvider.valueOf(authProvider), emailId);
			}
			initialized = true;
		}
	}
	
	public static void setAuthProvider(IAuthProvider authProvider, Context context) {
		DonutAuthManager.authProvider = authProvider;
		SharedPreferences preferences = GlobalInitializer.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// authProvider must be non-null; its token supplies the access token, the user id and the
		// provider name.
		AuthToken authToken = authProvider.getAuthToken();
		editor.putString("userName", authProvider.getUserName());
		editor.putString("emailId", authProvider.getEmailId());
		editor.putString("accessToken", authToken.getAccessToken());
		editor.putString("userId", authToken.getUserId());
		editor.putString("authProvider", authToken.getAuthProvider().name());
		// commit writes synchronously, while unsetAuthProvider uses the asynchronous apply.
		editor.commit();
	}
	
	public static void unsetAuthProvider(Context context) {
		authProvider = null;
		SharedPreferences preferences = GlobalInitializer.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("userName");
		editor.remove("emailId");
		editor.remove("accessToken");
		editor.remove("userId");
		editor.remove("authProvider");
		editor.apply();
	}

	public static class IAuthProviderImpl implements IAuthProvider {
		
		private final String userName;
		private final String emailId;
		private final String accessToken;
		private final String userId;
		private final AuthProvider provider;
		
		
		public IAuthProviderImpl(String userName, String userId, String accessToken, AuthProvider provider, String emailId) {
			this.userName = userName;
			this.userId = userId;
			this.accessToken = accessToken;
			this.provider = provider;
			this.emailId = emailId;
		}

		@Override
		public String getUserName() {
			return userName;
		}
		
		@Override
		public String getEmailId() {
			return emailId;
		}

		@Override
		public AuthToken getAuthToken() {
			// A new AuthToken is built on each call, so changes a caller makes to it do not reach
			// this holder.
			AuthToken authToken = new AuthToken();
			authToken.setUserId(userId);
			authToken.setAuthProvider(provider);
			authToken.setAccessToken(accessToken);
			return authToken;
		}
		
	}

}
