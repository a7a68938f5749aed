// Stand-in for the Facebook SDK 3 class of the same name: the SDK's sign-in needs Facebook's servers,
// which cannot be reached from here. Reported when the user cancels a dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
