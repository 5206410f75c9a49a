package com.evvario.mraid.adview;

import android.os.AsyncTask;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Fetches ads: posts the request body to the ad server and parses the reply, off the UI thread.
 */
public class ContentManager {

	/**
	 * What one ad request is built from.
	 */
	public static class ContentParameters {
		AdServerRequest adserverRequest;

		public ContentParameters(AdServerRequest adserverRequest) {
			this.adserverRequest = adserverRequest;
		}
	}

	/**
	 * Builds the body with json here, posts it to the request's URL on a background thread and
	 * parses the reply into json. The view gets json, or the reason of a failure, on its handler.
	 */
	static void requestAd(final AdViewCore adView, final ContentParameters cp, final JSONUtilityInterface json) {
		final AdServerRequest request = cp.adserverRequest;
		// The body is built on the calling thread before the task runs, so later changes to the
		// request miss this request.
		final String body = json.getJSONParameters(cp, request.getUseragent(), request.getConnection());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					// Milliseconds, used both for connecting and for each read.
					HttpConnectionParams.setConnectionTimeout(client.getParams(), request.timeout);
					HttpConnectionParams.setSoTimeout(client.getParams(), request.timeout);
					HttpPost post = new HttpPost(request.getUrl());
					StringEntity entity = new StringEntity(body, "UTF-8");
					entity.setContentType("application/x-www-form-urlencoded");
					post.setEntity(entity);
					// BasicResponseHandler throws on a status of 300 or more, so such replies end
					// in contentFailed.
					json.parseJSONResponse(client.execute(post, new BasicResponseHandler()));
					adView.handler.post(new Runnable() {
						@Override
						public void run() {
							// The same json object carries the parsed reply to the UI thread.
							adView.contentLoaded(json);
						}
					});
				} catch (final Exception e) {
					adView.handler.post(new Runnable() {
						@Override
						public void run() {
							adView.contentFailed(e.toString());
						}
					});
				}
			}
		});
	}
}
