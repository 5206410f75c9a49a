/*
 * Runs one form-encoded HTTP POST on a background thread, built from a PostURL. On success it
 * hands the response body and the URL to an optional listener on the main thread. On a protocol or
 * I/O failure it hands over the exception message instead.
 */
package com.zallavio.qiiwidb.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpPostTask extends AsyncTask<PostURL, Integer, String> {

	private AsyncTaskCompleteListener<String> callback;
	/**
	 * Captured in doInBackground so onPostExecute can report which URL produced the result.
	 */
	private String url;

	public HttpPostTask() {

	}

	public HttpPostTask(AsyncTaskCompleteListener<String> callback) {
		this.callback = callback;
	}

	/**
	 * Only urls[0] is used, and its params are copied into a fresh list. BasicResponseHandler
	 * returns the body for 2xx replies and throws a ClientProtocolException for other statuses, so
	 * those statuses yield the exception message as the result.
	 */
	@Override
	protected String doInBackground(PostURL... urls) {
		String s;

		try {
			
			url = urls[0].Url;
			
			DefaultHttpClient hc = new DefaultHttpClient();
			ResponseHandler<String> res = new BasicResponseHandler();

			HttpPost postMethod = new HttpPost(urls[0].Url);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			for (NameValuePair param : urls[0].Params ) {
				nameValuePairs.add(new BasicNameValuePair(param.getName(), param.getValue()));
			}

			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			s = hc.execute(postMethod, res);
		} catch (ClientProtocolException e) {
			s = e.getMessage();
		} catch (IOException e) {
			s = e.getMessage();
		}

		return s;
	}

	/**
	 * Skipped when the no-argument constructor left callback unset.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (callback != null) {
			callback.onTaskComplete(result, url);
		}
	}

}
