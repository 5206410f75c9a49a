/*
 * Application-wide services for the game's screens. It posts form requests to the game server and
 * hands replies back on the UI thread. It plays short effects through a SoundPool and loops
 * background music with a MediaPlayer. It keeps settings, purchases, one-shot flags and cooldowns
 * in a single SharedPreferences file. onCreate must run first, because it opens the preferences,
 * applies the saved language, sets API_HOST and loads the sound ids the play methods use. Several
 * flows chain calls: CheckAchievements posts to the server and filters the results against seen
 * flags, and loginFacebook reads the profile, saves it through the same post path and only then
 * sets the connected flag.
 */
package com.zallavio.geoking.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.image.ImageFetcher;
import com.supersonic.sdk.SupersonicFactory;
import com.tapfortap.TapForTap;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;
import com.vungle.publisher.VunglePub;
import com.zallavio.geoking.R;
import com.zallavio.geoking.activities.GetPremiumActivity;
import com.zallavio.geoking.activities.NewLevelActivity;
import com.zallavio.geoking.mediationadapters.ChartboostManager;
import com.zallavio.geoking.mediationadapters.SupersonicInterstitialManager;
import com.zallavio.geoking.mediationadapters.SupersonicRewardedVideoManager;
import com.zallavio.qiiwidb.ZallavioDB;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.net.AsyncTaskCompleteListener;
import com.zallavio.qiiwidb.net.HttpPostTask;
import com.zallavio.qiiwidb.net.PostURL;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's application: server requests, sounds and music, settings, purchases and the small
 * persisted flags the screens share. Every screen reaches it through getApplicationContext().
 */
public class GeoKing extends Application {
	private static final String TAG = "GeoKing";
	/**
	 * Name of the preferences file that holds every key used below.
	 */
	private static final String PREFERENCES = "GeoKing";
	// a share for boosters can be made again this long after the last one
	private static final long SHARE_FOR_BOOSTERS_COOLDOWN = 24 * 60 * 60 * 1000L;

	/**
	 * Set right before an in-app transition so that the stopping screen leaves the music on; each
	 * screen clears it in onStop.
	 */
	public static boolean keepMusicGoing = false;
	/** Base URL of the game server, with a trailing slash. */
	public static String API_HOST;

	public interface PostRequestCallback {
		/**
		 * results may be null or an error text rather than a reply body.
		 */
		public void requestCompleted(String results);
	}

	public interface FacebookConnectCallback {
		public void loginCompleted(boolean success);
	}

	public interface CheckAchievementsCallback {
		public void callback(ArrayList<String> achievements);
	}

	private SharedPreferences preferences;
	private SoundPool soundPool;
	/**
	 * Ids returned by SoundPool.load; they are only valid for this pool.
	 */
	private int buttonClickSound, swishSound, timeTickSound, awesomeSound, awesomeBgSound, levelCompletedSound;
	/**
	 * Stream id of the looping tick, or 0 when none is playing.
	 */
	private int timeTickStream;
	private MediaPlayer backgroundMusic;
	/**
	 * One fetcher per requested pixel size, created lazily by getImageFetcher.
	 */
	private SparseArray<ImageFetcher> imageFetchers = new SparseArray<ImageFetcher>();
	/**
	 * The activity the current interstitial was built for; InitAds compares against it to skip
	 * repeated set-up.
	 */
	private Activity adActivity;
	private InterstitialAd interstitial;
	/**
	 * Kept from PurchasePremium until GetPremiumActivity reads it back through
	 * GetPremiumListener().
	 */
	private GetPremiumActivity.GetPremiumListener premiumListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be opened before applyLocale, which reads the saved language from it.
		preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// Applied before any getString, so resources resolve in the saved language from the start.
		applyLocale();

		String host = getString(R.string.api_host);
		ZallavioDB.initialize(this, host);
		// The resource holds the bare host; the scheme and trailing slash are added here.
		API_HOST = "https://" + host + "/";

		Tapstream.create(this, getString(R.string.tapstream_account), getString(R.string.tapstream_secret), new Config());

		// At most 4 streams play at once; a further play makes the pool drop one of them.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		buttonClickSound = soundPool.load(this, R.raw.button_click, 1);
		swishSound = soundPool.load(this, R.raw.swish, 1);
		timeTickSound = soundPool.load(this, R.raw.time_tick, 1);
		awesomeSound = soundPool.load(this, R.raw.awesome, 1);
		awesomeBgSound = soundPool.load(this, R.raw.awesome_bg, 1);
		levelCompletedSound = soundPool.load(this, R.raw.level_completed, 1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new configuration carries the system language, so the saved choice is applied again.
		applyLocale();
	}

	/* Server requests */

	/**
	 * Posts params (may be null) and the installation id "i" to API_HOST + endpoint. The callback
	 * gets the reply body (or an error text, or null) on the UI thread; callable from any thread.
	 */
	public static void doPostRequestToEndpoint(String endpoint, Dictionary<String, String> params, PostRequestCallback callback) {
		doExternalPostRequestToEndpoint(API_HOST + endpoint, params, callback);
	}

	public static void doExternalPostRequestToEndpoint(String url, Dictionary<String, String> params, final PostRequestCallback callback) {
		final PostURL postUrl = new PostURL();
		postUrl.Url = url;
		postUrl.Params = new ArrayList<NameValuePair>();
		// With null params, only the installation id is sent.
		if (params != null) {
			for (Enumeration<String> keys = params.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				postUrl.Params.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		// no installation yet before the first registration
		ZallavioInstallation installation = ZallavioInstallation.getCurrentInstallation();
		if (installation != null) {
			// The id is added after the caller's params under the key "i".
			postUrl.Params.add(new BasicNameValuePair("i", installation.getInstallationId()));
		}

		// the task is started on the main looper, so its result comes back on the UI thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new HttpPostTask(new AsyncTaskCompleteListener<String>() {
					public void onTaskComplete(String result, String url) {
						// The callback is called without a null check, so callers must pass one.
						callback.requestCompleted(result);
					}
				}).execute(postUrl);
			}
		});
	}

	/** Hex SHA-1 of text, as the backend client makes it. */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return ZallavioInstallation.SHA1(text);
	}

	/**
	 * A mutable picture of the activity's window. Without the status bar (withStatusBar false),
	 * y = 0 is the top of the action bar.
	 */
	public static Bitmap TakeScreenShot(Activity a, boolean withStatusBar) {
		View view = a.getWindow().getDecorView();
		// top stays 0 when the status bar is kept, so the full decor view is drawn.
		int top = 0;
		if (!withStatusBar) {
			Rect frame = new Rect();
			view.getWindowVisibleDisplayFrame(frame);
			top = frame.top;
		}
		// For a 1080 × 1920 decor view whose visible frame starts at 75, the bitmap is 1080 ×
		// 1845. The view must already be laid out, as a zero size makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight() - top, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifting up by top pushes the status bar above the bitmap's edge.
		canvas.translate(0, -top);
		view.draw(canvas);
		return bitmap;
	}

	/* Action bar and images */

	/** Shows only the given layout in the action bar, over its full width. */
	public void setupActionBar(ActionBarActivity a, int layout) {
		ActionBar actionBar = a.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		View view = a.getLayoutInflater().inflate(layout, null);
		// MATCH_PARENT makes the custom view fill the bar instead of wrapping its content.
		view.setLayoutParams(new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setCustomView(view);
	}

	/** As above, with a title and, when showBack, a back button. */
	public void setupActionBar(final ActionBarActivity a, int layout, boolean showBack, String title) {
		setupActionBar(a, layout);
		// The chosen layout must contain actionBar_title and actionBar_backButton, or the lookups
		// below return null.
		View view = a.getSupportActionBar().getCustomView();

		TextView titleView = (TextView) view.findViewById(R.id.actionBar_title);
		titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf"));
		titleView.setText(title);

		View backButton = view.findViewById(R.id.actionBar_backButton);
		backButton.setVisibility(showBack ? View.VISIBLE : View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set before going back, so the screen being left keeps the music playing.
				keepMusicGoing = true;
				a.onBackPressed();
			}
		});
	}

	/** One shared fetcher per image size. */
	public ImageFetcher getImageFetcher(int size) {
		ImageFetcher fetcher = imageFetchers.get(size);
		if (fetcher == null) {
			fetcher = new ImageFetcher(this, size);
			// Images show the question mark while they load.
			fetcher.setLoadingImage(R.drawable.question_mark);
			imageFetchers.put(size, fetcher);
		}
		return fetcher;
	}

	/* Sounds and music */

	private void playSound(int sound) {
		// The setting is read on every play, so toggling takes effect at once.
		if (getSoundsOn()) {
			soundPool.play(sound, 1f, 1f, 1, 0, 1f);
		}
	}

	public void playButtonClick() {
		playSound(buttonClickSound);
	}

	public void playSwish() {
		playSound(swishSound);
	}

	public void playAwesome() {
		playSound(awesomeSound);
	}

	public void playAwesomeBg() {
		playSound(awesomeBgSound);
	}

	public void playLevelCompleted() {
		playSound(levelCompletedSound);
	}

	/** Ticks in a loop until stopTimeTick; may be called from any thread. */
	public void playTimeTick() {
		if (getSoundsOn()) {
			// A loop count of -1 repeats until stopped; the stream id is kept for stopTimeTick.
			timeTickStream = soundPool.play(timeTickSound, 1f, 1f, 1, -1, 1f);
		}
	}

	public void stopTimeTick() {
		// Resetting to 0 marks that no tick stream is playing.
		soundPool.stop(timeTickStream);
		timeTickStream = 0;
	}

	public void startBackgroundMusic() {
		if (!getMusicSoundsOn()) {
			return;
		}
		if (backgroundMusic == null) {
			backgroundMusic = MediaPlayer.create(this, R.raw.background_music);
			// create returns null on failure; the field stays null, so the next call tries again.
			if (backgroundMusic == null) {
				return;
			}
			backgroundMusic.setLooping(true);
		}
		// Avoids restarting music that is already playing.
		if (!backgroundMusic.isPlaying()) {
			backgroundMusic.start();
		}
	}

	public void stopBackgroundMusic() {
		if (backgroundMusic != null && backgroundMusic.isPlaying()) {
			// Pausing rather than stopping lets start() resume the same player without preparing
			// it again.
			backgroundMusic.pause();
		}
	}

	public boolean getSoundsOn() {
		// Sounds and music both default to on.
		return preferences.getBoolean("soundsOn", true);
	}

	public boolean getMusicSoundsOn() {
		return preferences.getBoolean("musicSoundsOn", true);
	}

	public void toggleSound() {
		preferences.edit().putBoolean("soundsOn", !getSoundsOn()).commit();
	}

	public void toggleMusicSound() {
		preferences.edit().putBoolean("musicSoundsOn", !getMusicSoundsOn()).commit();
		// Reads back the value just written, so the player follows the new setting.
		if (getMusicSoundsOn()) {
			startBackgroundMusic();
		} else {
			stopBackgroundMusic();
		}
	}

	/* Analytics and ads */

	public void sendScreen(String name) {
		// Screens are only logged.
		Log.d(TAG, "Screen: " + name);
	}

	/**
	 * Prepares the interstitial and the ad networks of its waterfall for the activity, once per
	 * activity; nothing when ad free.
	 */
	public void InitAds(Activity a) {
		// The same activity is a no-op; a different activity runs the whole set-up again and
		// replaces the interstitial.
		if (hasAdFree() || (interstitial != null && adActivity == a)) {
			return;
		}
		// the managers first, so that they hear the SDK's set-up
		SupersonicInterstitialManager.sharedManager(a);
		SupersonicRewardedVideoManager.sharedManager(a);
		// An installation must exist here, as its id is read without a null check.
		String userId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		SupersonicFactory.getInstance().initInterstitial(a, "YOUR_SUPERSONIC_APP_KEY", userId);
		SupersonicFactory.getInstance().initRewardedVideo(a, "YOUR_SUPERSONIC_APP_KEY", userId);
		VunglePub.getInstance().init(a, "YOUR_VUNGLE_APP_ID");
		TapForTap.initialize(a, "YOUR_TAPFORTAP_API_KEY");
		// starts caching, so that Chartboost has an ad by the first request
		ChartboostManager.sharedChartboostManager(a);

		final InterstitialAd ad = new InterstitialAd(a);
		ad.setAdUnitId(getString(R.string.admob_interstitial_id));
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad is shown as soon as it loads, with keepMusicGoing set so the covered
				// screen keeps the music.
				keepMusicGoing = true;
				ad.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d(TAG, "Interstitial failed to load: " + errorCode);
			}

			@Override
			public void onAdClosed() {
				Log.d(TAG, "Interstitial closed");
			}
		});
		adActivity = a;
		interstitial = ad;
	}

	/** Requests an interstitial for the activity and shows it once loaded. */
	public void loadAd(Activity a, boolean flag) {
		if (hasAdFree()) {
			return;
		}
		InitAds(a);
		// After InitAds the interstitial is set, as the ad-free case has already returned; each
		// call sends a new request.
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	/** Counts this main-menu view and returns the count so far. */
	public int getMainMenuViews() {
		// The first call returns 1, and each later call returns one more.
		int views = preferences.getInt("mainMenuViews", 0) + 1;
		preferences.edit().putInt("mainMenuViews", views).commit();
		return views;
	}

	/* Premium */

	public boolean isPremium() {
		return preferences.getBoolean("purchased_geoking_premium", false);
	}

	public boolean hasAdFree() {
		// Premium also counts as ad free.
		return isPremium() || preferences.getBoolean("purchased_geoking_adfree", false);
	}

	public void setPurchased(String sku) {
		// For example, sku "geoking_premium" writes the key that isPremium reads.
		preferences.edit().putBoolean("purchased_" + sku, true).commit();
	}

	public void clearPurchases() {
		SharedPreferences.Editor editor = preferences.edit();
		// Removals go through the editor, so the map being iterated is not changed until commit.
		for (String key : preferences.getAll().keySet()) {
			if (key.startsWith("purchased_")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public void PurchasePremium(Activity a) {
		PurchasePremium(a, null);
	}

	/** Opens GetPremiumActivity, which reports to listener (may be null). */
	public void PurchasePremium(Activity a, GetPremiumActivity.GetPremiumListener listener) {
		// Replaces any earlier listener, including with null.
		premiumListener = listener;
		keepMusicGoing = true;
		a.startActivity(new Intent(a, GetPremiumActivity.class));
		a.overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
	}

	public GetPremiumActivity.GetPremiumListener GetPremiumListener() {
		return premiumListener;
	}

	/* Levels and achievements */

	/** Shows the new-level screen; the activity gets request code 10000 back. */
	public void ReachedNewLevel(Activity a) {
		keepMusicGoing = true;
		a.startActivityForResult(new Intent(a, NewLevelActivity.class), 10000);
		a.overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
	}

	/** Hands the completed achievements not yet seen (empty when the stats can't be had). */
	public void CheckAchievements(final CheckAchievementsCallback callback) {
		doPostRequestToEndpoint("get-achievements-stats.php", null, new PostRequestCallback() {
			public void requestCompleted(String results) {
				ArrayList<String> achievements = new ArrayList<String>();
				try {
					// A null reply becomes "", which makes the parser throw; the catch then hands
					// back an empty list.
					JSONObject jsonResults = new JSONObject(results == null ? "" : results);
					if (!jsonResults.has("error")) {
						JSONObject statistics = jsonResults.getJSONObject("data");
						// Missing counts read as 0.
						int wins = statistics.optInt("wins");
						// -1 means no best round is recorded, which blocks both round
						// achievements.
						long bestRound = statistics.optLong("best_round", -1);

						// the same rules as AwardsActivity.renderAwards
						addIfNotSeen(achievements, "WIN_FIRST_GAME", wins >= 1);
						addIfNotSeen(achievements, "BULLSEYE_MASTER", statistics.optInt("bullseyes") >= 5);
						addIfNotSeen(achievements, "AWESOME_MASTER", statistics.optInt("awesomes") >= 5);
						// A best round of 700 earns SUPER_ROUND but not EXTREME_ROUND.
						addIfNotSeen(achievements, "SUPER_ROUND", bestRound != -1 && bestRound < 1000);
						addIfNotSeen(achievements, "EXTREME_ROUND", bestRound != -1 && bestRound < 500);
						addIfNotSeen(achievements, "FRIENDLY", hasInvited());
						addIfNotSeen(achievements, "BRAG", hasBragged());
						// 150 wins earn WIN_FIRST_GAME, GEOBEGINNER and GEOPRO; GEOMASTER and
						// GEOKING need more.
						addIfNotSeen(achievements, "GEOBEGINNER", wins >= 20);
						addIfNotSeen(achievements, "GEOPRO", wins >= 100);
						addIfNotSeen(achievements, "GEOMASTER", wins >= 500);
						addIfNotSeen(achievements, "GEOKING", wins >= 1000);
					}
				} catch (JSONException e) {
				}
				callback.callback(achievements);
			}
		});
	}

	private void addIfNotSeen(ArrayList<String> achievements, String key, boolean completed) {
		// Only completed achievements without a seen flag are added; setAchievementSeen sets that
		// flag.
		if (completed && !preferences.getBoolean("achievementSeen_" + key, false)) {
			achievements.add(key);
		}
	}

	public void setAchievementSeen(String key) {
		setFlag("achievementSeen_" + key);
	}

	/* Facebook */

	public List<String> facebookReadPermissions() {
		return Arrays.asList("public_profile", "email", "user_friends");
	}

	public boolean facebookConnected() {
		return preferences.getBoolean("facebookConnected", false);
	}

	public void setFacebookConnected(boolean connected) {
		preferences.edit().putBoolean("facebookConnected", connected).commit();
	}

	/**
	 * Logs in to Facebook if needed and saves the user on the server, as SettingsActivity does;
	 * the callback tells whether the user is connected.
	 */
	public void loginFacebook(Activity a, final FacebookConnectCallback callback) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// An open session alone is not enough; the user must also have been saved on the
			// server.
			if (facebookConnected()) {
				callback.loginCompleted(true);
			} else {
				saveFacebookUser(callback);
			}
		} else {
			// true lets the login UI appear when no session can be restored.
			Session.openActiveSession(a, true, facebookReadPermissions(), new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						saveFacebookUser(callback);
					} else if (exception != null) {
						callback.loginCompleted(false);
					}
				}
			});
		}
	}

	/** Reads /me and posts it to save-facebook-user.php. */
	private void saveFacebookUser(final FacebookConnectCallback callback) {
		Bundle params = new Bundle();
		params.putString("fields", "id,third_party_id,first_name,last_name,gender,email");
		new Request(Session.getActiveSession(), "/me", params, null, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response == null || response.getError() != null) {
					callback.loginCompleted(false);
					return;
				}
				JSONObject me = response.getGraphObject().getInnerJSONObject();
				Dictionary<String, String> fields = new Hashtable<String, String>();
				try {
					fields.put("fb_id", me.getString("id"));
					fields.put("tp_id", me.getString("third_party_id"));
					fields.put("fn", me.getString("first_name"));
					fields.put("ln", me.getString("last_name"));
					// Email is optional; any other missing field throws and ends the login as
					// failed.
					fields.put("e", me.has("email") ? me.getString("email") : "");
					fields.put("g", me.getString("gender"));
				} catch (JSONException e) {
					callback.loginCompleted(false);
					return;
				}
				doPostRequestToEndpoint("save-facebook-user.php", fields, new PostRequestCallback() {
					public void requestCompleted(String results) {
						boolean saved = false;
						try {
							JSONObject jsonResults = new JSONObject(results == null ? "" : results);
							// Saved only when the reply has "success" and no "error"; a null or
							// unparsable reply counts as not saved.
							saved = !jsonResults.has("error") && jsonResults.has("success");
						} catch (JSONException e) {
						}
						// Only set to true here; a failed save leaves the flag as it was.
						if (saved) {
							setFacebookConnected(true);
						}
						callback.loginCompleted(saved);
					}
				});
			}
		}).executeAsync();
	}

	/* Distance */

	private boolean distanceInMiles() {
		return preferences.getBoolean("distanceInMiles", false);
	}

	public String getDistanceUnitString() {
		return distanceInMiles() ? "miles" : "km";
	}

	public String getDistanceStringFromKm(long km) {
		// 100 km gives Math.round(62.1371) = 62, shown as "62 miles".
		long distance = distanceInMiles() ? Math.round(km * 0.621371) : km;
		return distance + " " + getDistanceUnitString();
	}

	public void changeDistance() {
		preferences.edit().putBoolean("distanceInMiles", !distanceInMiles()).commit();
	}

	/* Results of an unfinished round, so it can be resumed */

	public String getPreviousMatchResults(long matchId, long roundId) {
		// Null when no results are stored for this match and round.
		return preferences.getString("matchResults_" + matchId + "_" + roundId, null);
	}

	public void setPreviousMatchResults(long matchId, long roundId, String results) {
		preferences.edit().putString("matchResults_" + matchId + "_" + roundId, results).commit();
	}

	public void clearPreviousMatchResults(long matchId, long roundId) {
		preferences.edit().remove("matchResults_" + matchId + "_" + roundId).commit();
	}

	/* User data for ad targeting */

	public String getSpecialData(String key) {
		return preferences.getString("special_" + key, null);
	}

	public void setSpecialData(String key, String value) {
		preferences.edit().putString("special_" + key, value).commit();
	}

	public void clearSpecialData(String key) {
		preferences.edit().remove("special_" + key).commit();
	}

	/* Shares for boosters: one per type per cooldown */

	public boolean GetShareForBoostersAvaliable(String type) {
		// A type never shared reads as 0, which leaves a large negative remainder, so it is
		// available.
		return remainingShareTime(type) <= 0;
	}

	/** The time left until the type can be shared again, as HH:MM:SS. */
	public String GetShareForBoostersTime(String type) {
		// A remainder of 3,723,000 ms is 3,723 s, shown as "01:02:03"; negative remainders show as
		// "00:00:00".
		long seconds = Math.max(0, remainingShareTime(type)) / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public void SetSharedForBoosters(String type) {
		// Stores the share time; the cooldown is counted from it.
		preferences.edit().putLong("sharedForBoosters_" + type, System.currentTimeMillis()).commit();
	}

	private long remainingShareTime(String type) {
		long shared = preferences.getLong("sharedForBoosters_" + type, 0);
		// The remainder is positive while the cooldown runs and 0 or negative once it has passed.
		return shared + SHARE_FOR_BOOSTERS_COOLDOWN - System.currentTimeMillis();
	}

	/* One-shot flags */

	private boolean getFlag(String key) {
		// All flags default to false and are only ever set to true.
		return preferences.getBoolean(key, false);
	}

	private void setFlag(String key) {
		preferences.edit().putBoolean(key, true).commit();
	}

	public boolean introductionSeen() {
		return getFlag("introductionSeen");
	}

	public void setIntroductionSeen() {
		setFlag("introductionSeen");
	}

	public boolean roundsArrowSeen() {
		return getFlag("roundsArrowSeen");
	}

	public void setRoundsArrowSeen() {
		setFlag("roundsArrowSeen");
	}

	public boolean placesArrowSeen() {
		return getFlag("placesArrowSeen");
	}

	public void setPlacesArrowSeen() {
		setFlag("placesArrowSeen");
	}

	public boolean isPopupSeen(String key) {
		return getFlag("popupSeen_" + key);
	}

	public void setPopupSeen(String key) {
		setFlag("popupSeen_" + key);
	}

	public boolean hasBragged() {
		return getFlag("hasBragged");
	}

	public void setHasBragged() {
		setFlag("hasBragged");
	}

	public boolean hasInvited() {
		return getFlag("hasInvited");
	}

	public void setHasInvited() {
		setFlag("hasInvited");
	}

	public void setHasReceivedProfileClues() {
		setFlag("hasReceivedProfileClues");
	}

	public void setLastSeenLevel(int level) {
		preferences.edit().putInt("lastSeenLevel", level).commit();
	}

	/* Language */

	/** Keeps the language code (e.g. "sv") and applies it at once and on every start. */
	public void setLocale(String code) {
		preferences.edit().putString("locale", code).commit();
		applyLocale();
	}

	private void applyLocale() {
		String code = preferences.getString("locale", null);
		// With no saved code, the system language stays in place.
		if (code == null) {
			return;
		}
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = new Locale(code);
		// The default Locale is also set, so locale-dependent formatting matches the chosen
		// language.
		Locale.setDefault(config.locale);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}
}
