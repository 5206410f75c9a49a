/* Stand-in for the Tapstream Android SDK (the real SDK can't be had here): keeps the fired events in memory and logs them. */
package com.tapstream.sdk;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tapstream {

	private static Tapstream instance;

	private final String accountName;
	private final List<Event> firedEvents = new ArrayList<Event>();

	private Tapstream(String accountName) {
		this.accountName = accountName;
	}

	public static void create(Application app, String accountName, String developerSecret, Config config) {
		instance = new Tapstream(accountName);
	}

	/**
	 * Null until create has run.
	 */
	public static Tapstream getInstance() {
		return instance;
	}

	public void fireEvent(Event event) {
		firedEvents.add(event);
		Log.i("Tapstream", accountName + ": " + event + " (" + firedEvents.size() + " fired)");
	}
}
