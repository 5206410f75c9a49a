/* Stand-in for the Facebook Android SDK 3.x Session (the real SDK can't be had here): signs in as the one local test user of stubs/facebook-user.json. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final JSONObject user;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;

	private Session(JSONObject user) {
		this.user = user;
	}

	/**
	 * The session last opened by openActiveSession, open or closed; null before the first.
	 */
	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Makes a new active session for the test user; the callback hears OPENED on the main looper.
	 * No login UI is shown and the permissions are all granted.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		final Session session = new Session(readUser());
		activeSession = session;
		session.addCallback(callback);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				session.setState(SessionState.OPENED);
			}
		});
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/**
	 * The sign-in never leaves the app, so no activity result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		// Only the state changes here; the real SDK also clears the cached access token.
		setState(SessionState.CLOSED);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	JSONObject getUser() {
		return user;
	}

	private void setState(SessionState newState) {
		state = newState;
		// A copy, since callbacks often remove themselves while being called.
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	private static JSONObject readUser() {
		File file = new File(System.getProperty("stubs.dir", "stubs"), "facebook-user.json");
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new FacebookException("Can't read " + file, e);
		} catch (JSONException e) {
			throw new FacebookException("Can't read " + file, e);
		}
	}
}
