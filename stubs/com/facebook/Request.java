// Stand-in for the Facebook SDK 3 Request: Facebook's graph servers cannot be reached from here, so the
// "me" user is made from the session's device account (id from its name's hash, name and email its name).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Answers on the main thread; a session that is not open gets an error and no user. */
	public void executeAsync() {
		// Nothing goes over the network. Unlike the SDK, whose executeAsync returns a
		// RequestAsyncTask, this returns nothing that could be cancelled.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!session.isOpened()) {
					callback.onCompleted(null, new Response(null, new FacebookRequestError("Session is not open")));
					return;
				}
				String name = session.getAccountName();
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("id", Long.toString(name.hashCode() & 0xffffffffL));
				properties.put("name", name);
				properties.put("email", name);
				GraphUser user = new GraphUser(properties);
				callback.onCompleted(user, new Response(user, null));
			}
		});
	}
}
