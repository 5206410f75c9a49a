/*
 * Checks both directions of the ad server exchange. getJSONParameters writes a request as a json=
 * form field holding zone, ad, device, adspace, custom and versions parts. parseJSONResponse reads
 * a reply into status, markup, trackers and display config. A reply that is the no-ad marker, or
 * is not JSON at all, leaves status noad.
 */
package com.evvario.mraid.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ad request body and the rules of reading the ad server's reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONUtilityTest {

	@Test
	public void requestBodyIsJsonOfTheRequestWithNullsLeftOut() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdServerRequest request = new MadsAdServerRequest(activity).setZone("geoking_interstitial").setSDKVersion("4.3.13");
		request.setAdtype("interstitial");
		// The last argument is the connection type, and null is sent as the text Unknown
		// connection type.
		String body = new JSONUtility().getJSONParameters(new ContentManager.ContentParameters(request), "UA/1", null);

		// The body is a form field, so the five characters json= are cut off before parsing.
		assertTrue(body.startsWith("json="));
		JSONObject json = new JSONObject(body.substring(5));
		assertEquals("{\"id\":\"geoking_interstitial\"}", json.getJSONObject("zone").toString());
		assertEquals("interstitial", json.getJSONObject("ad").getString("format"));
		assertEquals("UA/1", json.getJSONObject("device").getString("useragent"));
		assertEquals("Unknown connection type", json.getJSONObject("device").getString("connection"));
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, json.getJSONObject("device").getJSONObject("screen").getInt("width"));
		// Both the screen width and the largest ad width equal the display's pixel width.
		assertEquals(metrics.widthPixels, json.getJSONObject("adspace").getJSONObject("width").getInt("max"));
		assertEquals("center", json.getJSONObject("adspace").getString("align"));
		// With no tags set, the custom part is left out altogether.
		assertFalse(json.has("custom"));
		assertEquals("4.3.13", json.getJSONObject("versions").getString("sdk"));
	}

	@Test
	public void locationTagsGoToCustom() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdServerRequest request = new MadsAdServerRequest(activity).setZone("geoking_interstitial").setCity("Oslo");
		String body = new JSONUtility().getJSONParameters(new ContentManager.ContentParameters(request), "UA/1", "WIFI");

		JSONObject json = new JSONObject(body.substring(5));
		// A city set on the request appears as the only tag under custom.
		assertEquals("{\"city\":\"Oslo\"}", json.getJSONObject("custom").getJSONObject("tags").toString());
		assertEquals("WIFI", json.getJSONObject("device").getString("connection"));
	}

	@Test
	public void replyIsReadWithItsConfigAndTrackers() throws Exception {
		JSONUtility reply = new JSONUtility();
		reply.parseJSONResponse("{\"status\":\"ok\",\"type\":\"mraid\",\"network\":\"mads\",\"ad\":\"<p>ad</p>\",\"extra\":1,"
				+ "\"track\":{\"impression\":\"https://ads.mraid.test/track/impression\"},"
				+ "\"config\":{\"size\":{\"width\":320},\"close\":{\"type\":\"button\",\"delay\":2.5,\"autoCloseTime\":10}}}");
		assertEquals("ok", reply.getStatus());
		assertEquals("<p>ad</p>", reply.getAd());
		assertEquals("https://ads.mraid.test/track/impression", reply.getTrack().getImpression());
		assertEquals(320f, reply.getConfig().getSize().getWidth(), 0f);
		// The close delay keeps its fraction of 2.5, and the auto-close time comes back as a Long.
		assertEquals(2.5f, reply.getConfig().getClose().getDelay(), 0f);
		assertEquals(Long.valueOf(10), reply.getConfig().getClose().getAutoCloseTime());
		// A reply of type mraid does not count here even though its status is ok.
		assertFalse(reply.isAdMobResponse());
	}

	@Test
	public void onlyAThirdpartyAdMobReplyIsAdMob() throws Exception {
		JSONUtility reply = new JSONUtility();
		reply.parseJSONResponse("{\"status\":\"ok\",\"type\":\"thirdparty\",\"network\":\"AdMob\"}");
		// It takes both the thirdparty type and that network name; another network name is
		// refused.
		assertTrue(reply.isAdMobResponse());
		reply.parseJSONResponse("{\"status\":\"ok\",\"type\":\"thirdparty\",\"network\":\"Chartboost\"}");
		assertFalse(reply.isAdMobResponse());
	}

	@Test
	public void noadMarkerOrUnreadableReplyIsNoad() throws Exception {
		JSONUtility reply = new JSONUtility();
		reply.parseJSONResponse("MADSNOAD");
		assertEquals("noad", reply.getStatus());
		reply = new JSONUtility();
		reply.parseJSONResponse("<html>not json</html>");
		// A fresh parser is used so the status from the marker reply cannot carry over into the
		// check of the HTML reply.
		assertEquals("noad", reply.getStatus());
	}
}
