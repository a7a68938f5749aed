// Stand-in for the Facebook SDK 3 class of the same name: the SDK's sign-in needs Facebook's servers,
// which cannot be reached from here. Its errors carry no text meant for the user.
package com.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Always false in this stub; the SDK decides it from the error's category.
	 */
	public boolean shouldNotifyUser() {
		return false;
	}

	public String getErrorUserTitle() {
		return null;
	}

	public String getErrorUserMessage() {
		return null;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
