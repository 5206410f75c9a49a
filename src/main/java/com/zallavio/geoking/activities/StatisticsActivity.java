/*
 * Shows game statistics either for the current player or for another user, chosen by the optional
 * "user_id" extra, where a missing extra or 0 means the current player. onCreate sets up the
 * action bar and fonts, and for non-premium users it opens a premium popup; when that popup
 * returns, onActivityResult closes the screen if the user is still not premium. Each onResume
 * reloads the avatar and sends two POST requests, one for profile fields and one for statistics.
 * Their callbacks fill the views, size the level progress bar and, for another user, update the
 * unread chat badge. The static GeoKing.keepMusicGoing flag is set before each deliberate
 * navigation or finish so that onStop leaves background music playing, and onStop clears it
 * afterward.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.LevelNumberView;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsActivity extends ActionBarActivity {

	/**
	 * Obtained from the application with argument 200 and used in onResume to load the avatar into
	 * the square profile image.
	 */
	private ImageFetcher mProfileImageFetcher;
	
	/**
	 * Id of the user whose statistics are shown. It stays 0 when no "user_id" extra arrives, and 0
	 * throughout the class means the current player's own statistics.
	 */
	private long userId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.statistics_view); 
        
    	GeoKing applicationContext = (GeoKing)getApplicationContext();

        Bundle extras = getIntent().getExtras();
 		// Extras are null when the activity starts without any, so this check leaves userId at its
 		// default of 0 in that case.
 		if (extras != null) {
 			if (extras.containsKey("user_id")) {
 				userId = extras.getLong("user_id");
 			}
 		}

		// Own statistics use a back-only action bar, and the individual wins/losses container is
		// hidden because its title would name another user.
		if (userId == 0) {
			applicationContext.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.STATISTICS_TITLE));
			
	    	findViewById(R.id.statistics_individualContainer).setVisibility(View.GONE);
		} else {
			// Another user gets the action bar layout that has a chat button, which opens the
			// conversation with that user.
			applicationContext.setupActionBar(this, R.layout.action_bar_back_and_chat, true, getString(R.string.STATISTICS_TITLE));
			
			// The chat button lives in the custom action bar view that setupActionBar just
			// installed, so it can only be found after that call.
			View chatButton = getSupportActionBar().getCustomView().findViewById(R.id.actionBar_chatButton);
	        chatButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	goToChat();
	            }
	        });
		}
		
        mProfileImageFetcher = ((GeoKing)getApplicationContext()).getImageFetcher(200);

        // The font is loaded once from assets and applied to each title and value label below; any
        // label not listed keeps the font from the layout.
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        
        TextView text = (TextView)findViewById(R.id.statistics_username);
        text.setTypeface(titanOne);

        text = (TextView)findViewById(R.id.statistics_winsTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_wins);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_nextLevelTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_lossesTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_losses);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_bestMatchTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_bestMatch);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_worstMatchTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_worstMatch);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_avgMatchTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_avgMatch);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_totalDistanceTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_totalDistance);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_bestPlaceTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_bestPlace);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_worstPlaceTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_worstPlace);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_answeredPlacesTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_answeredPlaces);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_avgPlaceTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_avgPlace);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_bullseyesTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_bullseyes);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_awesomesTitle);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_awesomes);
        text.setTypeface(titanOne);

        text = (TextView)findViewById(R.id.statistics_statsContainer_title);
        text.setTypeface(titanOne);

        text = (TextView)findViewById(R.id.statistics_individualContainer_title);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_individualWins_title);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_individualWins);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_individualLosses_title);
        text.setTypeface(titanOne);
        text = (TextView)findViewById(R.id.statistics_individualLosses);
        text.setTypeface(titanOne);
        
        text = (TextView)findViewById(R.id.statistics_nextLevelWins);
        text.setTypeface(titanOne);

        // Non-premium users get the premium popup on top of this screen, and request code 1001 is
        // matched in onActivityResult. The flag is set first so that, if this activity's onStop
        // runs while the popup opens, music keeps playing.
        if (!applicationContext.isPremium()) {
        	GeoKing.keepMusicGoing = true;

        	Intent purchasePremiumIntent = new Intent(this, GetPremiumPopupActivity.class);
        	startActivityForResult(purchasePremiumIntent, 1001);
        	overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
        }
    }
    
    @Override
	public void onBackPressed() {
		// Back returns to another screen of the app, so the flag keeps music running through this
		// activity's onStop.
		GeoKing.keepMusicGoing = true;

    	super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Music is started again on every start, including when the user comes back from the popup
        // or from chat.
        super.onStart();
        
    	((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    @Override
    public void onStop() {
       super.onStop();

    	// Music stops only when the activity is stopped without an in-app navigation having set
    	// the flag. The flag is then cleared, so the next stop stops music unless something sets
    	// it again.
    	if (!GeoKing.keepMusicGoing) {
    		((GeoKing)getApplicationContext()).stopBackgroundMusic();
    	}
    	GeoKing.keepMusicGoing = false;
    }
    
    @Override
    public void onResume() {
        // Runs after onCreate and again after every return to this screen, so the avatar and both
        // requests are refreshed each time.
        super.onResume();
        
        ((GeoKing)getApplicationContext()).sendScreen("Statistics");

        SquareImage profileImageUser = (SquareImage)findViewById(R.id.statistics_profileImage);
        
        // The own avatar is requested by installation id and another user's avatar by user id,
        // both through the same avatar endpoint on GeoKing.API_HOST.
        if (userId == 0) {
        	mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId(), profileImageUser);
        } else {
        	mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + userId, profileImageUser);
        }
        
        // Both requests are started one after the other without waiting for each other; their
        // callbacks fill separate views and can finish in either order.
        getUserProfile();
        getStatistics();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Premium status is read again from the application instead of relying on resultCode. If
		// the user did not become premium, the screen closes, and the flag keeps music going
		// through that finish.
		if (requestCode == 1001) {
	    	GeoKing applicationContext = (GeoKing)getApplicationContext();

	        if (!applicationContext.isPremium()) {
				GeoKing.keepMusicGoing = true;
	   			finish();
	        }
		}
    }
    
    /**
     * Only reachable through the chat button, which exists only when userId is nonzero, so the
     * conversation always receives a real user id.
     */
    private void goToChat() {
		GeoKing.keepMusicGoing = true;
    	
   	 	Intent intent = new Intent(this, ConversationActivity.class);
   	 	intent.putExtra("user_id", userId);
   	 	startActivity(intent);
   }
    
    /**
     * Fetches username, premium flag and level for the shown user and writes them into the header
     * views.
     */
    private void getUserProfile() {
    	Dictionary<String, String> params = new Hashtable<String, String>();
    	
		// The "u" parameter is sent only for another user; a request for the player's own profile
		// carries no parameters.
		if (userId != 0) {
	    	params.put("u", "" + userId);
    	}
		
   	 	GeoKing.doPostRequestToEndpoint("statistics-profile.php", params, new GeoKing.PostRequestCallback() {
         	public void requestCompleted(String results) {
        		// A null result, a response containing an "error" key and any exception while
        		// handling the response all show the same failure dialog, whose OK button finishes
        		// the screen.
        		if (results != null) {
        			try {
            			JSONObject jsonResults = new JSONObject(results);

            			if (!jsonResults.has("error")) {
                            SquareImage profileImageUser = (SquareImage)findViewById(R.id.statistics_profileImage);
                        	// optInt gives 0 when "premium" is missing, so a missing flag is shown
                        	// as not premium rather than causing an error.
                        	profileImageUser.setPremium(jsonResults.optInt("premium") == 1 ? true : false);

                            TextView text = (TextView)findViewById(R.id.statistics_username);
                            // getString and getInt throw when "username" or "user_level" is
                            // missing, which jumps to the catch block and its failure dialog.
                            text.setText(jsonResults.getString("username"));

                            text = (TextView)findViewById(R.id.statistics_individualContainer_title);
                            // The individual container title is formatted with the username, so it
                            // names the other user whose results against the player are shown
                            // there.
                            text.setText(getString(R.string.STATISTICS_INDIVIDUAL_TITLE, jsonResults.getString("username")));

               		    	LevelNumberView levelNumberView = (LevelNumberView)findViewById(R.id.statistics_levelView);
               		    	levelNumberView.SetLevel(jsonResults.getInt("user_level"));
            			} else {
        					// The server reported an error, so the screen cannot be filled; OK
        					// sets the music flag and closes the activity.
        					new AlertDialog.Builder(StatisticsActivity.this)
        								   .setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
        								   .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
        								   .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
        								       public void onClick(DialogInterface dialog, int which) { 
        										GeoKing.keepMusicGoing = true;
        								    	   finish();
        								       }
        								   })
        								   .setIcon(android.R.drawable.ic_dialog_alert)
        								   .show();
            			}
            		} catch (Exception e) {
    					// Covers malformed JSON, missing required fields and any failure while
    					// touching the views.
    					new AlertDialog.Builder(StatisticsActivity.this)
    								   .setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
    								   .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
    								   .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
    								       public void onClick(DialogInterface dialog, int which) {
    										GeoKing.keepMusicGoing = true;
    								    	   finish();
    								       }
    								   })
    								   .setIcon(android.R.drawable.ic_dialog_alert)
    								   .show();
            		}
        		} else {
    				// A null result reaches this branch; it shows the same dialog as the error
    				// cases.
    				new AlertDialog.Builder(StatisticsActivity.this)
        						   .setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
        						   .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
        						   .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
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

    /**
     * Fetches the statistics "data" object and the unread message count, then hands them to the UI
     * thread for rendering.
     */
    private void getStatistics() {
    	Dictionary<String, String> params = new Hashtable<String, String>();

    	if (userId != 0) {
    		params.put("u", "" + userId);
    	}
    	
   	 	GeoKing.doPostRequestToEndpoint("get-user-statistics.php", params, new GeoKing.PostRequestCallback() {
         	public void requestCompleted(String results) {
        		if (results != null) {
        			try {
            			final JSONObject jsonResults = new JSONObject(results);
            			if (!jsonResults.has("error")) {
            				// getJSONObject throws if "data" is missing or is not an object, so
            				// such a response ends in the catch dialog.
            				final JSONObject statistics = jsonResults.getJSONObject("data");

            				// Rendering changes views, so it is posted to the UI thread whatever
            				// thread delivered the callback.
            				runOnUiThread(new Runnable() {
						        public void run() {
		            				renderStatistics(statistics);
						        }
            				});
            				
	        				// The unread badge exists only in the action bar layout with a chat
	        				// button, which is installed only when userId is nonzero.
	        				if (userId != 0) {
		    	        		runOnUiThread(new Runnable() {
								    public void run() {
					        			TextView unreadCount = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.actionBar_chatUnreadCount);
						    	    	
						    	    	try {
						    	    		// A positive count is shown in the badge; zero or a
						    	    		// negative count hides it. A missing or non-numeric
						    	    		// "messages_count" throws JSONException and also hides
						    	    		// the badge.
						    	    		if (jsonResults.getInt("messages_count") > 0) {
						    	    			unreadCount.setText("" + jsonResults.getInt("messages_count"));
						    	    			unreadCount.setVisibility(View.VISIBLE);
						    	    		} else {
												unreadCount.setText("0");
												unreadCount.setVisibility(View.GONE);
						    	    		}
						    	    	} catch (JSONException e) {
											unreadCount.setText("0");
											unreadCount.setVisibility(View.GONE); 	    			
						    	    	}
								    }
		    	        		});
	        				}
                		} else {
        					new AlertDialog.Builder(StatisticsActivity.this)
        								   .setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
        								   .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
        								   .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
        								       public void onClick(DialogInterface dialog, int which) { 
        								    	   GeoKing.keepMusicGoing = true;
        								    	   finish();
        								       }
        								   })
        								   .setIcon(android.R.drawable.ic_dialog_alert)
        								   .show();
            			}
            		} catch (Exception e) {
    					// Covers malformed JSON and a missing "data" object; these show the same
    					// dialog, and OK finishes the screen.
    					new AlertDialog.Builder(StatisticsActivity.this)
    								   .setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
    								   .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
    								   .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
    								       public void onClick(DialogInterface dialog, int which) {
	    								    	   GeoKing.keepMusicGoing = true; 
	    								    	   finish();
    								       }
    								   })
    								   .setIcon(android.R.drawable.ic_dialog_alert)
    								   .show();
            		}
        		} else {
    				new AlertDialog.Builder(StatisticsActivity.this)
        						   .setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
        						   .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
        						   .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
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

    /**
     * Fills each statistic label from the "data" object, or shows a hidden placeholder for
     * non-premium users. An exception here shows a dialog whose OK only dismisses it, so the
     * screen stays open, unlike when a fetch fails.
     */
    private void renderStatistics(JSONObject statistics) {
		try {
	    	GeoKing applicationContext = (GeoKing)getApplicationContext();
	    	
	        // Premium status is checked again at render time. Non-premium users see the
	        // placeholder in every value label, while the level bar and next-level text are left
	        // as laid out.
	        if (!applicationContext.isPremium()) {
		        //Hide values for non-premium users
	            TextView text = null;
	    		
		        // Wins and losses
	            text = (TextView)findViewById(R.id.statistics_wins);
				text.setText(getString(R.string.COMMON_HIDDEN));
	
				text = (TextView)findViewById(R.id.statistics_losses);
				text.setText(getString(R.string.COMMON_HIDDEN));
	
			    // Distance
				text = (TextView)findViewById(R.id.statistics_bestMatch);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_worstMatch);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_avgMatch);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_totalDistance);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_bestPlace);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_worstPlace);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_bullseyes);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_awesomes);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	    	
				text = (TextView)findViewById(R.id.statistics_answeredPlaces);
				text.setText(getString(R.string.COMMON_HIDDEN));
			    	
				text = (TextView)findViewById(R.id.statistics_avgPlace);
				text.setText(getString(R.string.COMMON_HIDDEN));

			    //Individual counters
			    text = (TextView)findViewById(R.id.statistics_individualWins);
			    text.setText(getString(R.string.COMMON_HIDDEN));
			    	
			    text = (TextView)findViewById(R.id.statistics_individualLosses);
			    text.setText(getString(R.string.COMMON_HIDDEN));
	        } else {
	            TextView text = null;


	            // Wins and losses
		        text = (TextView)findViewById(R.id.statistics_wins);
		        // optInt and optLong return 0 for missing keys, so a missing statistic shows 0
		        // rather than triggering the error dialog.
		        text.setText("" + statistics.optInt("match_wins"));
	
		        text = (TextView)findViewById(R.id.statistics_losses);
		        text.setText("" + statistics.optInt("match_losses"));
	
			    // Distance
			    text = (TextView)findViewById(R.id.statistics_bestMatch);
			    // Distances arrive as kilometres in a long and are turned into display text by the
			    // application's getDistanceStringFromKm.
			    text.setText(applicationContext.getDistanceStringFromKm(statistics.optLong("min_match_distance")));
			    	
			    text = (TextView)findViewById(R.id.statistics_worstMatch);
			    text.setText(applicationContext.getDistanceStringFromKm(statistics.optLong("max_match_distance")));
			    	
			    text = (TextView)findViewById(R.id.statistics_avgMatch);
			    text.setText(applicationContext.getDistanceStringFromKm(statistics.optLong("avg_match_distance")));
			    	
			    text = (TextView)findViewById(R.id.statistics_totalDistance);
			    text.setText(applicationContext.getDistanceStringFromKm(statistics.optLong("total_match_distance")));
			    	
			    text = (TextView)findViewById(R.id.statistics_bestPlace);
			    text.setText(applicationContext.getDistanceStringFromKm(statistics.optLong("closest_place")));
			    	
			    text = (TextView)findViewById(R.id.statistics_worstPlace);
			    text.setText(applicationContext.getDistanceStringFromKm(statistics.optLong("furthest_place")));
			    	
			    text = (TextView)findViewById(R.id.statistics_bullseyes);
			    text.setText("" + statistics.optInt("bullseyes"));
			    	
			    text = (TextView)findViewById(R.id.statistics_awesomes);
			    text.setText("" + statistics.optInt("awesomes"));
			    	    	
			    text = (TextView)findViewById(R.id.statistics_answeredPlaces);
			    text.setText("" + statistics.optInt("answered_places"));
			    	
			    text = (TextView)findViewById(R.id.statistics_avgPlace);
			    text.setText(applicationContext.getDistanceStringFromKm(statistics.optLong("avg_place")));
		
			    //Individual counters; -1 means not available
			    if (statistics.optInt("individual_wins") != -1) {
				    text = (TextView)findViewById(R.id.statistics_individualWins);
			    	text.setText("" + statistics.optInt("individual_wins"));
			    	
				    text = (TextView)findViewById(R.id.statistics_individualLosses);
			    	text.setText("" + statistics.optInt("individual_losses"));
			    } else {
			    	findViewById(R.id.statistics_individualContainer).setVisibility(View.GONE);
			    }
		        
			    //Size level progress bar
			    int wins = statistics.optInt("match_wins");
			    // "level_start" and "level_end" are the win counts that bound the current level,
			    // and the bar shows where match_wins falls between them.
			    int end = statistics.optInt("level_end");
			    int start = statistics.optInt("level_start");
			    // The number of wins the current level spans, e.g. start 10 and end 20 give 10.
			    int levelsToComplete = end - start;

			    // The fraction of the level still to go. The cast to float makes this a real
			    // division rather than an integer one, which would round to 0 or 1. Example: start
			    // 10, end 20, wins 13 give 1 - 3/10 = 0.7.
			    float progress = 1 - (float)(wins - start)/levelsToComplete; 
			    
			    // Wins beyond the level end make the value negative and it is clamped to 0, e.g.
			    // wins 22 gives 1 - 12/10 = -0.2, which becomes 0.
			    if (progress < 0) {
			    	progress = 0;
			    }
			    // When wins equal level_start the value is exactly 1, and it is drawn as 0.95 so
			    // the left part never spans the whole bar at the start of a level.
			    if (progress == 1) {
			    	progress = 0.95f;
			    }
			    
			    RelativeLayout levelProgress = (RelativeLayout)findViewById(R.id.statistics_levelProgress);
			    RelativeLayout levelProgressLeft = (RelativeLayout)findViewById(R.id.statistics_levelProgressLeft);
	
			    // The left part's width is the progress fraction of the container's current pixel
			    // width, e.g. 400 px at 0.7 gives 280 px.
			    int totalWidth = levelProgress.getWidth();
			    
			    RelativeLayout.LayoutParams levelProgressLeftLP = (RelativeLayout.LayoutParams) levelProgressLeft.getLayoutParams();
			    levelProgressLeftLP.width = (int)(totalWidth * progress);
			    // The changed params are set back on the view so the new width takes effect.
			    levelProgressLeft.setLayoutParams(levelProgressLeftLP);
		
			    text = (TextView)findViewById(R.id.statistics_nextLevelWins);
			    // The remaining wins are end minus wins. Exactly 1 picks the singular string; any
			    // other count uses the other string with the number, e.g. end 20 and wins 13 give
			    // 7.
			    text.setText(getString((end - wins == 1) ? R.string.STATISTICS_NEXT_LEVEL_BAR_ONE : R.string.STATISTICS_NEXT_LEVEL_BAR, (end - wins)));
	        }
	    } catch (Exception e) {
			// A rendering failure only informs the user; OK dismisses the dialog without
			// finishing, and labels set before the failure keep their values.
			new AlertDialog.Builder(StatisticsActivity.this)
						   .setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
						   .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
						   .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int which) {
						       }
						   })
						   .setIcon(android.R.drawable.ic_dialog_alert)
						   .show();
		}
    }
}
