package com.zallavio.geoking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Another device talking to the stand-in game server: tests use it to bring in the second player
 * of a job.
 */
public class Server {
	public final String installation = UUID.randomUUID().toString().replace("-", "");
	public final String name;

	public Server() {
		this(null);
	}

	/** A device whose player goes by name. */
	public Server(String name) {
		this.name = name;
	}

	/** Posts fields (name, value, name, value...) as this device, with its installation id. */
	public JSONObject post(String endpoint, String... fields) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("i", installation));
		form.add(new BasicNameValuePair("device_id", installation));
		for (int i = 0; i < fields.length; i += 2) {
			form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		HttpPost post = new HttpPost("https://api.geoking.test/" + endpoint);
		post.setEntity(new UrlEncodedFormEntity(form));
		return new JSONObject(new DefaultHttpClient().execute(post, new BasicResponseHandler()));
	}

	/** A name no other test uses. */
	public static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}
}
