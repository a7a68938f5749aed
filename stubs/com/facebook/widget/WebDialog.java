// Stand-in for the Facebook SDK 3 WebDialog: Facebook's web dialogs need its servers, which cannot be
// reached from here, so the requests dialog is a plain dialog with Send and Cancel.
package com.facebook.widget;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

import java.util.UUID;

public class WebDialog extends AlertDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(final Context context, String title, String message, final OnCompleteListener listener) {
		super(context);
		setTitle(title);
		setMessage(message);
		setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Requests are sent from the device's Facebook account; without one there is no sender.
				if (AccountManager.get(context).getAccountsByType("com.facebook.auth.login").length == 0) {
					listener.onComplete(null, new FacebookException("No Facebook account on this device"));
				} else {
					Bundle values = new Bundle();
					// Only a request id; the SDK also returns the recipients as to[0], to[1] and
					// so on.
					values.putString("request", UUID.randomUUID().toString());
					listener.onComplete(values, null);
				}
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		// Both the Cancel button and the back key end here.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onComplete(null, new FacebookOperationCanceledException("User canceled request"));
			}
		});
	}

	public static class RequestsDialogBuilder {

		private final Context context;
		private String title;
		private String message;
		private OnCompleteListener listener;

		/**
		 * Takes no session, where the SDK's builder throws without an open active session or an
		 * application id.
		 */
		public RequestsDialogBuilder(Context context) {
			this.context = context;
		}

		public RequestsDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, title, message, listener);
		}
	}
}
