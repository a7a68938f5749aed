// Stand-in for the Facebook SDK 3 class of the same name: the SDK's sign-in needs Facebook's servers,
// which cannot be reached from here.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
