/*
 * Shows a screen where the player picks one of four regions for the next round of a match.
 * onCreate reads matchId and nextRound from the intent extras and labels the round. onResume
 * fetches the region list once by a POST to get-regions.php, caches it in regionsJson, and
 * renderNewRound binds it to four fixed buttons and animates them in. A tap goes to startNewRound,
 * which lets only the first choice through, animates the other buttons away, and after a pause
 * posts the choice to start-region.php. Each finish() call is preceded by setting
 * GeoKing.keepMusicGoing so onStop leaves the background music playing.
 */
package com.zallavio.geoking.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewRoundActivity extends Activity {

	/**
	 * Match id taken from the intent extras and sent as "m" to start-region.php; it stays 0 when
	 * no extras were passed.
	 */
	private long matchId;
	/**
	 * Round number shown in the title and sent as "rn" when the round is created.
	 */
	private int nextRound;
	/**
	 * Null until a get-regions request succeeds; keeping it means a later onResume re-renders from
	 * this array without fetching again.
	 */
	private JSONArray regionsJson;
	/**
	 * Set on the first region tap and never reset, so every later tap on any region button is
	 * ignored.
	 */
	private boolean starting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.game_select_region_view);

		// Without extras the round label keeps its layout text and both matchId and nextRound stay
		// 0.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			matchId = extras.getLong("matchId");
			nextRound = extras.getInt("nextRound");

			Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
			((TextView) findViewById(R.id.game_selectRegion_title)).setTypeface(typeface);
			((TextView) findViewById(R.id.game_selectRegion_round)).setTypeface(typeface);
			((TextView) findViewById(R.id.game_selectRegion_round)).setText(String.format(getString(R.string.MATCH_SELECT_REGION_ROUND), nextRound));
		}
	}

	/**
	 * Empty on purpose, so the back key does nothing and the screen only closes through finish()
	 * after a choice or an error.
	 */
	@Override
	public void onBackPressed() {
		// Prevent going back
	}

	@Override
	public void onResume() {
		super.onResume();

		((GeoKing) getApplicationContext()).sendScreen("Select region");

		// The fetch runs only while nothing is cached, so returning to this screen does not call
		// the server again.
		if(regionsJson == null) {
			Dictionary<String, String> data = new Hashtable<String, String>();
			data.put("l", getString(R.string.LANGUAGE_CODE));

			GeoKing.doPostRequestToEndpoint("get-regions.php", data, new GeoKing.PostRequestCallback() {

				@Override
				public void requestCompleted(String results) {
					try {
						JSONObject jsonResults = new JSONObject(results);

						// A reply with an "error" key gets this alert, while a reply that fails to
						// parse or has no "data" array throws and reaches the alert in the catch
						// block; both finish the activity when OK is pressed.
						if(!jsonResults.has("error")) {
							regionsJson = jsonResults.getJSONArray("data");

							// renderNewRound changes views, so it is posted to the UI thread
							// rather than run inside the callback.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									renderNewRound();
								}

							});
						} else {
							// Failed
							new AlertDialog.Builder(CreateNewRoundActivity.this)
							.setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
							.setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
							.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									GeoKing.keepMusicGoing = true;
									finish();
								}
								
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
						}
					} catch(Exception e) {
						// Failed as well
						new AlertDialog.Builder(CreateNewRoundActivity.this)
						.setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
						.setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
						.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GeoKing.keepMusicGoing = true;
								finish();
							}
							
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
					}
				}

			});
		} else {
			renderNewRound();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		((GeoKing) getApplicationContext()).startBackgroundMusic();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The flag is checked and then reset to false, so it only spares the music for the one
		// stop that follows the screen that set it.
		if(!GeoKing.keepMusicGoing) {
			((GeoKing) getApplicationContext()).stopBackgroundMusic();
		}
		GeoKing.keepMusicGoing = false;
	}

	/* Page render method */
	private void renderNewRound() {
		// There are exactly four fixed buttons, so any other count, such as three or five regions,
		// closes the screen at once. Any exception while binding, for example a missing
		// region_name, also closes it.
		if(regionsJson.length() == 4) {
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

				final RelativeLayout region1Container = (RelativeLayout) findViewById(R.id.game_selectRegion_region1_container);
				((TextView) findViewById(R.id.game_selectRegion_region1_ribbon_title)).setTypeface(typeface);
				final Button region1 = (Button) findViewById(R.id.game_selectRegion_region1);
				region1.setOnTouchListener(new ButtonPressTouchListener());
				// Region 1 sits in a container with a ribbon, and bringing the ribbon and its
				// title to the front keeps them drawn over the button.
				region1Container.bringChildToFront(findViewById(R.id.game_selectRegion_region1_ribbon));
				region1Container.bringChildToFront(findViewById(R.id.game_selectRegion_region1_ribbon_title));
				final Button region2 = (Button) findViewById(R.id.game_selectRegion_region2);
				region2.setOnTouchListener(new ButtonPressTouchListener());
				final Button region3 = (Button) findViewById(R.id.game_selectRegion_region3);
				region3.setOnTouchListener(new ButtonPressTouchListener());
				final Button region4 = (Button) findViewById(R.id.game_selectRegion_region4);
				region4.setOnTouchListener(new ButtonPressTouchListener());

				final JSONObject region1Json = regionsJson.getJSONObject(0);
				region1.setTypeface(typeface);
				// isNull is true both for a null and for an absent local_name, so
				// {"region_name":"X","local_name":null} and {"region_name":"X"} both show X.
				region1.setText(region1Json.isNull("local_name") ? region1Json.getString("region_name") : region1Json.getString("local_name"));
				region1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// region_id is read only when the button is tapped, and a
							// JSONException is swallowed, so a region without an id makes the tap
							// do nothing.
							startNewRound((Button) v, region1Json.getLong("region_id"));
						} catch(JSONException e) {}
					}

				});
				GeoKing geoKing = (GeoKing) getApplicationContext();
				// optInt gives 0 when is_special is absent, so the ribbon shows only for a region
				// marked 1 while the user is not premium. Only region 1 has a ribbon.
				if(region1Json.optInt("is_special") == 1 && !geoKing.isPremium()) {
					findViewById(R.id.game_selectRegion_region1_ribbon_container).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.game_selectRegion_region1_ribbon_container).setVisibility(View.GONE);
				}

				final JSONObject region2Json = regionsJson.getJSONObject(1);
				region2.setTypeface(typeface);
				region2.setText(region2Json.isNull("local_name") ? region2Json.getString("region_name") : region2Json.getString("local_name"));
				region2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							startNewRound((Button) v, region2Json.getLong("region_id"));
						} catch(JSONException e) {}
					}

				});

				final JSONObject region3Json = regionsJson.getJSONObject(2);
				region3.setTypeface(typeface);
				region3.setText(region3Json.isNull("local_name") ? region3Json.getString("region_name") : region3Json.getString("local_name"));
				region3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							startNewRound((Button) v, region3Json.getLong("region_id"));
						} catch(JSONException e) {}
					}

				});

				final JSONObject region4Json = regionsJson.getJSONObject(3);
				region4.setTypeface(typeface);
				region4.setText(region4Json.isNull("local_name") ? region4Json.getString("region_name") : region4Json.getString("local_name"));
				region4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							startNewRound((Button) v, region4Json.getLong("region_id"));
						} catch(JSONException e) {}
					}

				});

				Animation animation = AnimationUtils.loadAnimation(this, R.anim.region_animation);
				((GeoKing) getApplicationContext()).playSwish();
				// The regions appear in reverse order, 4 first and then 3, 2 and 1 at roughly 100
				// ms steps. Each one's alpha is set to 1 just as its animation starts.
				region4.setAlpha(1);
				region4.startAnimation(animation);

				// Animate the remaining regions in one after another
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// The waits run on a separate thread so the UI thread is not blocked,
							// and each view change is posted back with runOnUiThread. An interrupt
							// only shortens a wait.
							Thread.sleep(100);
						} catch(InterruptedException ie) {}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Animation animation = AnimationUtils.loadAnimation(CreateNewRoundActivity.this, R.anim.region_animation);
								((GeoKing) getApplicationContext()).playSwish();
								region3.setAlpha(1);
								region3.startAnimation(animation);
							}

						});

						try {
							Thread.sleep(100);
						} catch(InterruptedException ie) {}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Animation animation = AnimationUtils.loadAnimation(CreateNewRoundActivity.this, R.anim.region_animation);
								((GeoKing) getApplicationContext()).playSwish();
								region2.setAlpha(1);
								region2.startAnimation(animation);
							}

						});

						try {
							Thread.sleep(100);
						} catch(InterruptedException ie) {}

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Animation animation = AnimationUtils.loadAnimation(CreateNewRoundActivity.this, R.anim.region_animation);
								((GeoKing) getApplicationContext()).playSwish();
								// Region 1 animates through its container so the ribbon moves with
								// the button.
								region1Container.setAlpha(1);
								region1Container.startAnimation(animation);
							}

						});
					}

				}).start();
			} catch(Exception e) {
				// A failure while binding closes the screen, and setting the flag first keeps the
				// music playing.
				e.printStackTrace();
				GeoKing.keepMusicGoing = true;
				finish();
			}
		} else {
			// We don't have four regions..
			GeoKing.keepMusicGoing = true;
			finish();
		}
	}

	/* Region selected method */
	private void startNewRound(final Button selectedButton, final long regionId) {
		// This guard makes a second tap, including one made during the 2000 ms delay below, do
		// nothing.
		if(!starting) {
			starting = true;

			final RelativeLayout region1Container = (RelativeLayout) findViewById(R.id.game_selectRegion_region1_container);
			final Button region1 = (Button) findViewById(R.id.game_selectRegion_region1);
			final Button region2 = (Button) findViewById(R.id.game_selectRegion_region2);
			final Button region3 = (Button) findViewById(R.id.game_selectRegion_region3);
			final Button region4 = (Button) findViewById(R.id.game_selectRegion_region4);

			// The buttons are compared by reference, and every button except the chosen one plays
			// the exit animation. setFillAfter keeps them at the animation's end state instead of
			// snapping back.
			if(selectedButton != region1) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.between_screen_buttons_container);
				animation.setFillAfter(true);
				region1Container.startAnimation(animation);
			}

			if(selectedButton != region2) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.between_screen_buttons_container);
				animation.setFillAfter(true);
				region2.startAnimation(animation);
			}

			if(selectedButton != region3) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.between_screen_buttons_container);
				animation.setFillAfter(true);
				region3.startAnimation(animation);
			}

			if(selectedButton != region4) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.between_screen_buttons_container);
				animation.setFillAfter(true);
				region4.startAnimation(animation);
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The chosen button stays in place for about two seconds before it slides
						// out. The request is then sent from this background thread right after
						// that animation is posted.
						Thread.sleep(2000);
					} catch(InterruptedException ie) {}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Animation animation = AnimationUtils.loadAnimation(CreateNewRoundActivity.this, R.anim.left_to_right_out);
							animation.setFillAfter(true);
							((GeoKing) getApplicationContext()).playSwish();
							// When region 1 is the choice, its container is animated so the ribbon
							// leaves with it.
							if(selectedButton != region1) {
								selectedButton.startAnimation(animation);
							} else {
								region1Container.startAnimation(animation);
							}
						}

					});

					// Skapa ny runda i backend
					Dictionary<String, String> data = new Hashtable<String, String>();
					// The request map holds strings, so the numbers are turned into text here, for
					// example a matchId of 42 becomes "42".
					data.put("m", ""+matchId);
					data.put("r", ""+regionId);
					data.put("rn", ""+nextRound);

					GeoKing.doPostRequestToEndpoint("start-region.php", data, new GeoKing.PostRequestCallback() {

						@Override
						public void requestCompleted(String results) {
							try {
								JSONObject jsonResults = new JSONObject(results);
								// On success the activity just finishes and passes no result back
								// to the screen that opened it.
								if(!jsonResults.has("error")) {
									// Success
									GeoKing.keepMusicGoing = true;
									finish();
								} else {
									// Failed
									new AlertDialog.Builder(CreateNewRoundActivity.this)
									.setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
									.setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
									.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											GeoKing.keepMusicGoing = true;
											finish();
										}
										
									})
									.setIcon(android.R.drawable.ic_dialog_alert)
									.show();
								}
							} catch(Exception e) {
								new AlertDialog.Builder(CreateNewRoundActivity.this)
								.setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
								.setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
								.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										GeoKing.keepMusicGoing = true;
										finish();
									}
									
								})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
							}
						}

					});
				}

			}).start();
		}
	}

}
