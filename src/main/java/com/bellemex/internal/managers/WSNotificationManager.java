/*
 * Reports media playback events for one ad to a notification endpoint with fire-and-forget GET
 * requests. The ids and media name come from the constructor or initNotificationManager. Each
 * notify method builds a URL carrying them plus an operation name. Stopped, paused and
 * played-to-end events also add playTime in whole seconds. Each request runs on its own AsyncTask,
 * and its response and errors are discarded.
 */
package com.bellemex.internal.managers;

import android.net.Uri;
import android.os.AsyncTask;

public class WSNotificationManager {
	
	// Private Constants

	private static final String URL_PARAMETER_OPEN_UDID = "openUdid";
	/**
	 * Key used in place of openUdid when regulated mode is on; under either key the uuid field is
	 * sent exactly as stored.
	 */
	private static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
	private static final String URL_PARAMETER_ADID = "adId";
	private static final String URL_PARAMETER_REQID = "reqId";
	private static final String URL_PARAMETER_SID = "sid";
	private static final String URL_PARAMETER_OPERATION = "operation";
	private static final String URL_PARAMETER_MEDIA_NAME = "mediaName";
	private static final String URL_PARAMETER_PLAY_TIME = "playTime";

	private static final String OP_VIDEO_START = "videoStart";
	private static final String OP_VIDEO_STOPPED = "videoStopped";
	private static final String OP_VIDEO_PLAYED_TO_END = "videoPlayedToEnd";
	private static final String OP_AUDIO_START = "audioStart";
	private static final String OP_AUDIO_PAUSED = "audioPaused";
	private static final String OP_AUDIO_PLAYED_TO_END = "audioPlayedToEnd";
	
	private static final String BASE_URL = "https://engine.adserver.example/map/engine/adnotification";
	
	// Private Members

	private String uuid;
	private String adId;
	private String reqId;
	private String sid;
	private String mediaName;
	private boolean isRegulatedModeEnabled = false;
	private HttpManager httpManager;

	// Public Methods

	public WSNotificationManager() {
		httpManager = new HttpManager();
	}
	
	/**
	 * The no-argument constructor followed by initNotificationManager gives the same result as
	 * this one.
	 */
	public WSNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName, boolean isRegulatedModeEnabled) {
		this();
		initNotificationManager(uuid, sid, reqId, adId, mediaName, isRegulatedModeEnabled);
	}

	public void initNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName,
			boolean isRegulatedModeEnabled) {
		this.uuid = uuid;
		this.sid = sid;
		this.reqId = reqId;
		this.adId = adId;
		this.mediaName = mediaName;
		this.isRegulatedModeEnabled = isRegulatedModeEnabled;
	}

	public void notifyVideoStarted() {
		notifyAdServer(OP_VIDEO_START);
	}

	public void notifyVideoStoped(int stoppedTimeInMilliseconds) {
		notifyAdServer(OP_VIDEO_STOPPED, convertPlayingTimeToSeconds(stoppedTimeInMilliseconds));
	}

	public void notifyVideoPlayedToEnd(int playedTimeInMilliseconds) {
		notifyAdServer(OP_VIDEO_PLAYED_TO_END, convertPlayingTimeToSeconds(playedTimeInMilliseconds));
	}

	public void notifyAudioStarted() {
		notifyAdServer(OP_AUDIO_START);
	}

	public void notifyAudioPaused(int pausedTimeInMilliseconds) {
		notifyAdServer(OP_AUDIO_PAUSED, convertPlayingTimeToSeconds(pausedTimeInMilliseconds));
	}

	public void notifyAudioPlayedToEnd(int playedTimeInMilliseconds) {
		notifyAdServer(OP_AUDIO_PLAYED_TO_END, convertPlayingTimeToSeconds(playedTimeInMilliseconds));
	}

	/**
	 * operationName is sent as the operation parameter with no playTime and with no check against
	 * the built-in operation names.
	 */
	public void notifyCustomOperationToAdServer(String operationName) {
		notifyAdServer(operationName);
	}

	// Private Methods

	private int convertPlayingTimeToSeconds(int playTimeInMilliseconds) {
		// Converts by int division, which truncates: 2500 gives 2 and 999 gives 0, and zero or
		// negative input also gives 0. Math.floor receives an int that is already truncated, so it
		// changes nothing.
		int playTime = 0;
		if (playTimeInMilliseconds > 0) {
			playTime = (int) Math.floor(playTimeInMilliseconds / 1000);
		}
		return playTime;
	}
	
	private void notifyAdServer(String operationName) {
		
		String notificationUrl = createNotificationUrl(operationName);
	    sendServerRequest(notificationUrl);
	}
	
	private void notifyAdServer(String operationName, int playTimeInSeconds) {
		
		String rawNotificationUrl = createNotificationUrl(operationName);
		
		Uri.Builder notificationUriBuilder = Uri.parse(rawNotificationUrl).buildUpon();
		// playTime is appended after the common parameters, so it comes last in the query.
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_PLAY_TIME, Integer.toString(playTimeInSeconds));
		
	    String notificationUrl = notificationUriBuilder.build().toString();
	    
	    sendServerRequest(notificationUrl);
	}
	
	private void sendServerRequest(String notificationUrl) {
		// Each event starts a separate AsyncTask whose result is not awaited, so callers cannot
		// learn whether the server received it.
		new NotifyServerTask().execute(notificationUrl);
	}
	
	private String createNotificationUrl(String operation) {

		// appendQueryParameter encodes each value, so ids or media names containing spaces or
		// ampersands stay inside their own parameter.
		Uri.Builder notificationUriBuilder = Uri.parse(BASE_URL).buildUpon();
		
		notificationUriBuilder.appendQueryParameter(isRegulatedModeEnabled ? URL_PARAMETER_OPEN_UDID_REGULATED_MODE
				: URL_PARAMETER_OPEN_UDID, uuid);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_ADID, adId);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_REQID, reqId);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_SID, sid);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_OPERATION, operation);
		notificationUriBuilder.appendQueryParameter(URL_PARAMETER_MEDIA_NAME, mediaName);

		return notificationUriBuilder.build().toString();
	}
	
	private class NotifyServerTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The response and any exception are ignored, and a failed notification is not
				// retried.
				httpManager.getResponseFromHttpRequest(params[0], null);
			} catch (Exception e) { }
			return null;
		}
	}
}
