package com.zallavio.geoking;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Another device talking to the stand-in game server: tests use it to bring in the second player
 * of a job.
 */
public class Server {
	/**
	 * 32 hex digits, new for each device, sent both as i and as device_id with every post.
	 */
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
		// Fields come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
		// name.
		for (int i = 0; i < fields.length; i += 2) {
			form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		HttpPost post = new HttpPost("https://api.geoking.test/" + endpoint);
		post.setEntity(new UrlEncodedFormEntity(form));
		// BasicResponseHandler throws for a status of 300 or more. The body must be a JSON object.
		return new JSONObject(new DefaultHttpClient().execute(post, new BasicResponseHandler()));
	}

	/** A new device whose player has just signed up, named prefix and a unique ending. */
	public static Server player(String prefix) throws Exception {
		Server player = new Server(unique(prefix));
		player.post("create-account.php", "username", player.name, "password", "secret1", "current_locale", "en");
		return player;
	}

	/**
	 * Plays this player's turn of a match as the game does: starts the round in the first region
	 * offered when it is theirs to start, guesses each place the given degrees north of it and
	 * saves the results with the distances the device works out. Returns the round id.
	 */
	public long playTurn(long match, double north) throws Exception {
		JSONObject turn = post("get-round-id.php", "m", "" + match);
		long round = turn.getLong("round_id");
		// A round id of 0 means this player starts the next round, numbered next_round.
		if (round == 0) {
			String region = post("get-regions.php", "l", "en").getJSONArray("data").getJSONObject(0).getString("region_id");
			round = post("start-region.php", "m", "" + match, "r", region, "rn", "" + turn.getInt("next_round")).getLong("round_id");
		}
		JSONArray places = post("get-round.php", "m", "" + match, "r", "" + round, "l", "en").getJSONArray("data");
		JSONObject results = new JSONObject();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			// 0.1 degrees north is about 11.1 km and 1 degree about 111 km. The distance is sent
			// in km.
			double latitude = place.getDouble("latitude") + north;
			float[] metres = new float[1];
			Location.distanceBetween(place.getDouble("latitude"), place.getDouble("longitude"), latitude, place.getDouble("longitude"), metres);
			results.put(place.getString("id"), new JSONObject().put("time", 6.5).put("distance", metres[0] / 1000).put("latitude", latitude)
					.put("longitude", place.getDouble("longitude")).put("used_target_booster", "0").put("used_time_booster", "0"));
		}
		post("save-round-results.php", "r", "" + round, "p", results.toString());
		return round;
	}

	/** A name no other test uses. */
	public static String unique(String prefix) {
		// The first 8 hex digits of a random UUID, e.g. "user" gives "user3f2a9c1b".
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}
}
