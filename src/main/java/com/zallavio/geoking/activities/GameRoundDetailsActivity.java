/*
 * Shows the results of one match round: a header for the two players and five places, each with
 * both players' distances and a pair of animated comparison bars. onCreate reads round_id from the
 * intent, applies fonts and, for a non-premium user whose rounds-seen flag is already set, opens
 * GetPremiumPopupActivity with request 1001; onActivityResult finishes the activity if the user is
 * still not premium. Each onResume posts the round id and the language code to
 * get-round-details.php. The callback stores the reply in roundData, fills the header, and calls
 * renderPlace for places 1 to 5, which read roundData. An error reply or any exception finishes
 * the activity, and tapping a place opens GameRoundPlaceActivity with that place's JSON.
 */
package com.zallavio.geoking.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.SquareImage;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRoundDetailsActivity extends ActionBarActivity {
	
	/**
	 * Round id taken from the intent and sent to the server as "r".
	 */
	long roundId;
	
	/**
	 * Set only by the request callback in onResume; renderPlace reads it, so it must not run
	 * before that callback.
	 */
	private JSONObject roundData;
	
	private ImageFetcher mProfileImageFetcher;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_round_details_view);
        
        GeoKing geoKing = (GeoKing)getApplicationContext();
		geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.MATCH_ROUNDS_TITLE));
        
        try {
        	// If the extras are missing, the getter throws; the activity is marked to finish with
        	// the music kept on.
        	roundId = getIntent().getExtras().getLong("round_id");
        } catch(Exception e) {
        	GeoKing.keepMusicGoing = true;
        	finish();
        }
        
        mProfileImageFetcher = ((GeoKing)getApplicationContext()).getImageFetcher(200);
        
        Typeface titanOne_regular = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        TextView header_user1_name = (TextView)findViewById(R.id.matchHeader_user1_username);
        TextView header_user2_name = (TextView)findViewById(R.id.matchHeader_user2_username);
        TextView header_round = (TextView)findViewById(R.id.matchHeader_round);
        TextView header_round_region = (TextView)findViewById(R.id.matchHeader_round_region);
        TextView place1 = (TextView)findViewById(R.id.matchRounds_place1_title);
        TextView place1Result1 = (TextView)findViewById(R.id.matchRounds_place1_user1_results);
        TextView place1Result2 = (TextView)findViewById(R.id.matchRounds_place1_user2_results);
        TextView place2 = (TextView)findViewById(R.id.matchRounds_place2_title);
        TextView place2Result1 = (TextView)findViewById(R.id.matchRounds_place2_user1_results);
        TextView place2Result2 = (TextView)findViewById(R.id.matchRounds_place2_user2_results);
        TextView place3 = (TextView)findViewById(R.id.matchRounds_place3_title);
        TextView place3Result1 = (TextView)findViewById(R.id.matchRounds_place3_user1_results);
        TextView place3Result2 = (TextView)findViewById(R.id.matchRounds_place3_user2_results);
        TextView place4 = (TextView)findViewById(R.id.matchRounds_place4_title);
        TextView place4Result1 = (TextView)findViewById(R.id.matchRounds_place4_user1_results);
        TextView place4Result2 = (TextView)findViewById(R.id.matchRounds_place4_user2_results);
        TextView place5 = (TextView)findViewById(R.id.matchRounds_place5_title);
        TextView place5Result1 = (TextView)findViewById(R.id.matchRounds_place5_user1_results);
        TextView place5Result2 = (TextView)findViewById(R.id.matchRounds_place5_user2_results);
        
        header_user1_name.setTypeface(titanOne_regular);
        header_user2_name.setTypeface(titanOne_regular);
        header_round.setTypeface(titanOne_regular);
        header_round_region.setTypeface(titanOne_regular);
        place1.setTypeface(titanOne_regular);
        place1Result1.setTypeface(titanOne_regular);
        place1Result2.setTypeface(titanOne_regular);
        place2.setTypeface(titanOne_regular);
        place2Result1.setTypeface(titanOne_regular);
        place2Result2.setTypeface(titanOne_regular);
        place3.setTypeface(titanOne_regular);
        place3Result1.setTypeface(titanOne_regular);
        place3Result2.setTypeface(titanOne_regular);
        place4.setTypeface(titanOne_regular);
        place4Result1.setTypeface(titanOne_regular);
        place4Result2.setTypeface(titanOne_regular);
        place5.setTypeface(titanOne_regular);
        place5Result1.setTypeface(titanOne_regular);
        place5Result2.setTypeface(titanOne_regular);
        
        // The rounds-seen flag is read here before setRoundsArrowSeen is called below, so the
        // popup only appears when the flag was already set on an earlier visit.
        if (!geoKing.isPremium()) {
        	if (geoKing.roundsArrowSeen()) {
        		GeoKing.keepMusicGoing = true;
            	Intent getPremiumActivityIntent = new Intent(this, GetPremiumPopupActivity.class);
            	startActivityForResult(getPremiumActivityIntent, 1001);
    		    overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);	
        	}
        }
        geoKing.setRoundsArrowSeen();
    }
	
	@Override
    public void onBackPressed() {
    	// Going back keeps the music playing for the activity underneath.
    	GeoKing.keepMusicGoing = true;
    	super.onBackPressed();
    }
    
    @Override    
    public void onStart() {
    	super.onStart();
    	((GeoKing)getApplicationContext()).startBackgroundMusic();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	if(!GeoKing.keepMusicGoing) {
			((GeoKing)getApplicationContext()).stopBackgroundMusic();
		}
		// Cleared after every stop so the flag covers only one transition.
		GeoKing.keepMusicGoing = false;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	((GeoKing)getApplicationContext()).sendScreen("Match round details");
    	
    	Dictionary<String, String> data = new Hashtable<String, String>();
		// The round id is sent as its decimal string, along with the app's language code.
		data.put("r", roundId + "");
		data.put("l", getString(R.string.LANGUAGE_CODE));
		
		GeoKing.doPostRequestToEndpoint("get-round-details.php", data, new GeoKing.PostRequestCallback() {
			public void requestCompleted(String results) {
				try {
					JSONObject resultsJson = new JSONObject(results);
					// A reply that contains an "error" key closes the screen instead of showing
					// partial data.
					if (!resultsJson.has("error")) {
						roundData = resultsJson.getJSONObject("data");
						SquareImage user1ProfilePicture = (SquareImage)findViewById(R.id.matchHeader_user1_image);
						SquareImage user2ProfilePicture = (SquareImage)findViewById(R.id.matchHeader_user2_image);
						user1ProfilePicture.setPremium(roundData.optInt("my_user_premium") == 1);
						user2ProfilePicture.setPremium(roundData.optInt("other_user_premium") == 1);
						mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + roundData.getLong("my_user_id"), user1ProfilePicture);
						mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + roundData.getLong("other_user_id"), user2ProfilePicture);
						user1ProfilePicture.setUserId(roundData.getLong("my_user_id"));
						user2ProfilePicture.setUserId(roundData.getLong("other_user_id"));
						
						TextView usernameUser1 = (TextView)findViewById(R.id.matchHeader_user1_username);
						usernameUser1.setText(roundData.getString("my_user_username"));
						
						TextView usernameUser2 = (TextView)findViewById(R.id.matchHeader_user2_username);
						usernameUser2.setText(roundData.getString("other_user_username"));
						
						TextView matchHeader_round = (TextView)findViewById(R.id.matchHeader_round);
						// The round number is put into the localized format string from
						// MATCH_SELECT_REGION_ROUND.
						matchHeader_round.setText(String.format(getString(R.string.MATCH_SELECT_REGION_ROUND), roundData.getInt("round_no")));
						
						TextView roundRegion = (TextView)findViewById(R.id.matchHeader_round_region);
						// Uses the local region name when it is present, and region_name when
						// local_name is JSON null.
						roundRegion.setText(roundData.isNull("region_local_name") ? roundData.getString("region_name") :  roundData.getString("region_local_name"));
						
						// Each call reads "places" at index placeId - 1; if there are fewer than
						// five entries, a JSONException is raised and caught below, which finishes
						// the activity.
						renderPlace(1, roundData.getLong("my_user_id"));
						renderPlace(2, roundData.getLong("my_user_id"));
						renderPlace(3, roundData.getLong("my_user_id"));
						renderPlace(4, roundData.getLong("my_user_id"));
						renderPlace(5, roundData.getLong("my_user_id"));
					} else {
						GeoKing.keepMusicGoing = true;
						finish();
					}
				} catch(Exception e) {
					GeoKing.keepMusicGoing = true;
					finish();
				}
			}
		});
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	
    	// Result of the premium popup opened in onCreate; a user who is still not premium cannot
    	// stay on this screen.
    	if (requestCode == 1001) {
    		GeoKing geoKing = (GeoKing)getApplicationContext();
    		if (!geoKing.isPremium()) {
    			GeoKing.keepMusicGoing = true;
    			finish();
    		}
    	}
	}
    
    /**
     * Fills one place row: its title, both distances, the extra-time and target icons, and the two
     * bars. It also makes the row open the place details and, for place 1 only, may show an
     * animated hint. placeId runs from 1 to 5 and selects both the JSON entry and the view ids.
     */
    private void renderPlace(int placeId, long myUserId) throws JSONException {
    	final JSONObject roundPlaceJson = roundData.getJSONArray("places").getJSONObject(placeId - 1);
    	long user1Distance;
    	long user2Distance;
    	
    	// Orients the distances so "user1" on screen is the viewing user; for example, if myUserId
    	// is not user1_id, user1Distance takes user2_distance and the two are swapped.
    	if (myUserId == roundData.getLong("user1_id")) {
    		user1Distance = roundPlaceJson.getLong("user1_distance");
        	user2Distance = roundPlaceJson.getLong("user2_distance");
    	} else {
    		user1Distance = roundPlaceJson.getLong("user2_distance");
    		user2Distance = roundPlaceJson.getLong("user1_distance");
    	}
    	
    	RelativeLayout roundContainer = (RelativeLayout)findViewById(getResources().getIdentifier("matchRounds_place" + placeId, "id", getPackageName()));
    	TextView place = (TextView)findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_title", "id", getPackageName()));
    	TextView placeResults1 = (TextView)findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user1_results", "id", getPackageName()));
    	TextView placeResults2 = (TextView)findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user2_results", "id", getPackageName()));
    	final RelativeLayout progressResults1 = (RelativeLayout)findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user1_progress", "id", getPackageName()));
    	final RelativeLayout progressResults2 = (RelativeLayout)findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user2_progress", "id", getPackageName()));
    	GeoKing geoKing = (GeoKing)getApplicationContext();
    	
    	// The same orientation, applied to the field-name prefix used for the extra-time and
    	// target flags; it swaps only when myUserId equals user2_id.
    	String user1FieldIndex = "1";
    	String user2FieldIndex = "2";
    	
    	if (myUserId == roundData.getLong("user2_id")) {
    		user1FieldIndex = "2";
    		user2FieldIndex = "1";
    	}
    	
    	// optInt gives 0 for a missing key, so the icons stay hidden unless the flag is exactly 1.
    	if (roundPlaceJson.optInt("user" + user1FieldIndex + "_extra_time") == 1) {
    		findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user1_time", "id", getPackageName())).setVisibility(View.VISIBLE);
    	}
    	
    	if (roundPlaceJson.optInt("user" + user1FieldIndex + "_target") == 1) {
    		findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user1_target", "id", getPackageName())).setVisibility(View.VISIBLE);
    	}
    	
    	if (roundPlaceJson.optInt("user" + user2FieldIndex + "_extra_time") == 1) {
    		findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user2_time", "id", getPackageName())).setVisibility(View.VISIBLE);
    	}
    	
    	if (roundPlaceJson.optInt("user" + user2FieldIndex + "_target") == 1) {
    		findViewById(getResources().getIdentifier("matchRounds_place" + placeId + "_user2_target", "id", getPackageName())).setVisibility(View.VISIBLE);
    	}
    	
    	// Prefers the local place name and falls back to ascii_name when local_name is JSON null.
    	place.setText(roundPlaceJson.isNull("local_name") ? roundPlaceJson.getString("ascii_name") : roundPlaceJson.getString("local_name"));
    	placeResults1.setText(geoKing.getDistanceStringFromKm(user1Distance));
    	placeResults2.setText(geoKing.getDistanceStringFromKm(user2Distance));
    	
    	// Each bar's fraction is that player's share of the total distance, and the shorter
    	// distance is drawn green. For example, 300 km and 100 km give 0.75 red for user1 and 0.25
    	// green for user2; equal distances make both bars red. The last argument pins the left
    	// bar's growth to its left edge (0) and the right bar's to its right edge (1).
    	renderProgress(progressResults1, (float)user1Distance / ((float)user1Distance + user2Distance), user1Distance < user2Distance ? R.drawable.left_to_right_green : R.drawable.left_to_right_red, 0);
    	renderProgress(progressResults2, (float)user2Distance / ((float)user1Distance + user2Distance), user2Distance < user1Distance ? R.drawable.right_to_left_green : R.drawable.right_to_left_red, 1);
    	
    	roundContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					((GeoKing)getApplicationContext()).playButtonClick();
					// Any failure while playing the sound or opening the details is swallowed, so
					// the tap simply does nothing.
					showRoundPlaceDetails(roundPlaceJson.toString());
				} catch(Exception e) { }
			}
		});
    	
    	// The hint is added only for the first place and only while the places-seen flag is unset;
    	// it repeats forever, reversing every 500 ms.
    	if (placeId == 1 && !geoKing.placesArrowSeen()) {
    		ImageView clickHere = (ImageView)findViewById(R.id.matchRounds_clickHere);
    		clickHere.setVisibility(View.VISIBLE);
    		
    		Animation clickHereAnim = AnimationUtils.loadAnimation(this, R.anim.click_here_anim);
    		clickHereAnim.setRepeatMode(Animation.REVERSE);
    		clickHereAnim.setRepeatCount(Animation.INFINITE);
    		clickHereAnim.setDuration(500);
    		clickHere.startAnimation(clickHereAnim);
    	}
    }
    
    private void showRoundPlaceDetails(String placeJson) {
    	// The music keeps playing while the place details are shown on top.
    	GeoKing.keepMusicGoing = true;
    	Intent roundPlaceActivityIntent = new Intent(this, GameRoundPlaceActivity.class);
    	roundPlaceActivityIntent.putExtra("round_place", placeJson);
    	startActivity(roundPlaceActivityIntent);
    	overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
    }
    
    /**
     * Sets the bar's drawable and makes it visible, then sizes it to a fraction of its parent's
     * width once layout is done, and grows it horizontally from the given pivot fraction.
     */
    private void renderProgress(final RelativeLayout progress, final float percentage, final int drawable, final float animationScaleStart) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setBackgroundResource(drawable);
		    	progress.setVisibility(View.VISIBLE);
		    	// The parent's width is 0 until layout has run, so the sizing waits for the next
		    	// global layout pass.
		    	progress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				    @SuppressWarnings("deprecation")
					@Override
				    public void onGlobalLayout() {
				    	try {
				    		// The listener removes itself so the bar is sized only once;
				    		// removeOnGlobalLayoutListener does not exist before API 16, so older
				    		// devices throw NoSuchMethodError and use the deprecated name instead.
				    		progress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				    	} catch(NoSuchMethodError e) {
				    		progress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				    	}
				    	
				    	View placesContainer = (View)progress.getParent();
				    	
						// For example, a 400 px parent and a fraction of 0.75 give a 300 px bar.
						int newWidth = Math.round(placesContainer.getWidth() * percentage);
						RelativeLayout.LayoutParams progressLP = (RelativeLayout.LayoutParams) progress.getLayoutParams();
						progressLP.width = newWidth;
						progress.setLayoutParams(progressLP);
						
						// Scales x from 0 to 1 while y stays at 1, with the x pivot at
						// animationScaleStart times the bar's own width and the y pivot at its
						// middle; fill-after keeps the full size once the animation ends.
						Animation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF , animationScaleStart, Animation.RELATIVE_TO_SELF , 0.5f);
						scaleAnimation.setFillAfter(true);
						scaleAnimation.setDuration(500);
						progress.startAnimation(scaleAnimation);
				    }
				});	
			}
		});
    }
}
