/* Stand-in for the Facebook Android SDK 3.x Request (the real SDK can't be had here): answers /me and /me/friends from the session's test user. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/**
	 * The answer reaches the callback on the main looper.
	 */
	public void executeAsync() {
		final Response response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	/**
	 * This stub answers only the me and me/friends paths, from the session's local user, and
	 * ignores the HttpMethod; the real Request sends any Graph path to the server with its method.
	 */
	private Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session is not open"));
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		JSONObject user = session.getUser();
		try {
			if (path.equals("me")) {
				// Only the fields asked for, or all but the friends
				JSONObject me = new JSONObject();
				String fields = parameters == null ? null : parameters.getString("fields");
				if (fields == null) {
					Iterator<String> keys = user.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						if (!key.equals("friends")) {
							me.put(key, user.get(key));
						}
					}
				} else {
					for (String field : fields.split(",")) {
						if (user.has(field.trim())) {
							me.put(field.trim(), user.get(field.trim()));
						}
					}
				}
				return new Response(GraphObject.Factory.create(me), null);
			}
			if (path.equals("me/friends")) {
				JSONArray friends = user.getJSONArray("friends");
				JSONArray data = new JSONArray();
				for (int i = 0; i < friends.length(); i++) {
					data.put(new JSONObject().put("id", friends.getString(i)));
				}
				return new Response(GraphObject.Factory.create(new JSONObject().put("data", data)), null);
			}
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
		return new Response(null, new FacebookRequestError("Unknown path " + graphPath));
	}
}
