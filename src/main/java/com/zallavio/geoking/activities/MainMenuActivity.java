/*
 * Runs the game's main menu screen: it wires the navigation buttons, and on every resume it
 * fetches the player's profile and then the match list from the server to build a sectioned list
 * for the adapter. After fillChallenges, the shared challenges list holds four header entries:
 * profile, my turn, waiting and finished. loadChallenges then appends one entry per match,
 * classifies each one, sorts them by section with the header first, and flags the last match of
 * each section. Server replies arrive through GeoKing.doPostRequestToEndpoint callbacks, and view
 * changes from them are posted with runOnUiThread. Before each navigation the code sets the static
 * GeoKing.keepMusicGoing flag so that onStop leaves background music playing, and onStop then
 * clears the flag.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gcm.GCMRegistrar;
import com.zallavio.geoking.R;
import com.zallavio.geoking.adapters.MainMenuListViewAdapter;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.RelativeLayoutPressTouchListener;
import com.zallavio.geoking.models.MainMenuChallenge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main menu screen; it also acts as the swipe-to-refresh listener, so a pull gesture reloads only
 * the match list.
 */
public class MainMenuActivity extends ActionBarActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Created once in setupListView and reused, so later refreshes only notify it instead of
	 * replacing it.
	 */
	MainMenuListViewAdapter challengesAdapter;
	/**
	 * Same list instance the adapter wraps and the item click handler indexes, so adapter position
	 * and list index always match.
	 */
	ArrayList<MainMenuChallenge> challenges;
	/**
	 * Profile header entry, created on the first fillChallenges call and re-added on every
	 * rebuild, so profile data loaded by loadUserProfile survives each match reload.
	 */
	MainMenuChallenge userProfile;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Receives every lifecycle call (onCreate, onResume, onPause, onDestroy, onActivityResult) so
	 * the Facebook SDK can track session and share-dialog state.
	 */
	private UiLifecycleHelper uiHelper;
	
    /**
     * Only detaches itself from the active session on the first status change; any exception is
     * swallowed, which also covers the case where no session is active.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	try {
        		Session.getActiveSession().removeCallback(this);
        	} catch (Exception e) {
        		
        	}
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu_view);
		((GeoKing)getApplicationContext()).setupActionBar(this, R.layout.action_bar_main_menu);
        // The helper must exist before any lifecycle forwarding below, and it needs the saved
        // state to restore pending dialog calls.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
        // Push registration failures are ignored so a device without push support still gets a
        // working menu.
        try {
        	GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } catch (Exception e) {
        }
        
		// Every navigation handler sets keepMusicGoing before startActivity, so the onStop that
		// follows as this screen is covered keeps the music playing.
		getSupportActionBar().getCustomView().findViewById(R.id.actionBar_settingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, SettingsActivity.class);
				GeoKing.keepMusicGoing = true;
		    	startActivity(intent);
			}
		});
		
		getSupportActionBar().getCustomView().findViewById(R.id.actionBar_storeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, StoreActivity.class);
				GeoKing.keepMusicGoing = true;
				startActivity(intent);
			}
		});
		
		findViewById(R.id.mainMenu_awardsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenuActivity.this, AwardsActivity.class);
				GeoKing.keepMusicGoing = true;
				startActivity(intent);
			}
		});
		// Each menu row gets both a click listener and a RelativeLayoutPressTouchListener.
		findViewById(R.id.mainMenu_awardsButton).setOnTouchListener(new RelativeLayoutPressTouchListener());
		
		findViewById(R.id.mainMenu_toplistButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuActivity.this, ToplistActivity.class);
				GeoKing.keepMusicGoing = true;
				startActivity(i);
			}
		});

		findViewById(R.id.mainMenu_toplistButton).setOnTouchListener(new RelativeLayoutPressTouchListener());
		
		findViewById(R.id.mainMenu_statisticsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuActivity.this, StatisticsActivity.class);
				GeoKing.keepMusicGoing = true;
				startActivity(i);
			}
		});

		findViewById(R.id.mainMenu_statisticsButton).setOnTouchListener(new RelativeLayoutPressTouchListener());
		
		// The list must exist before fillChallenges fills it and before setupListView hands this
		// same instance to the adapter.
		challenges = new ArrayList<MainMenuChallenge>();
		fillChallenges();
		setupListView();
		
		// A pull gesture calls onRefresh; the finally block in loadChallenges turns the spinner
		// off again whatever the outcome.
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.mainMenu_swipeContainer);
		swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);

        // Runs once per creation, after the list is set up, so a launching link can open the
        // challenge screen on top of the menu.
        checkDeepLink();
	}

	/**
	 * Acts only on an http link to the expected host whose first path segment is challenge; the
	 * last segment is taken as a username. For example, /challenge/alice sends u=alice to the
	 * server, and a returned id opens the direct-challenge screen. A path of just /challenge makes
	 * the username the word challenge itself.
	 */
	private void checkDeepLink() {
		Uri targetUri = getIntent().getData();
		if (targetUri != null && targetUri.getScheme().equals("http") &&
			targetUri.getHost().equals("app.example") &&
			targetUri.getPathSegments() != null &&
			targetUri.getPathSegments().size() > 0 &&
			targetUri.getPathSegments().get(0).equals("challenge")) {
			try {
				String username = targetUri.getLastPathSegment();
				Dictionary<String, String> params = new Hashtable<String, String>();
				params.put("u", username);
				GeoKing.doPostRequestToEndpoint("get-user-id.php", params, new GeoKing.PostRequestCallback() {
					
					@Override
					public void requestCompleted(String results) {
						// A null reply, an error key or a missing u field leaves the menu as it
						// is; parse failures are swallowed.
						if (results != null) {
							try {
								final JSONObject jsonResults = new JSONObject(results);
								if (!jsonResults.has("error") && jsonResults.has("u")) {
									final long userId = jsonResults.getLong("u");
									// The activity launch is posted to the UI thread, like all
									// view work triggered from request callbacks.
									MainMenuActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											MainMenuActivity.this.showCreateChallenge(userId);
										}
									});
								}
							} catch (Exception ex) {
								
							}
						}
					}
				});
			} catch (Exception ex) {
				
			}
		}
	}
	
	/**
	 * Opens the direct-challenge screen for the given user id with request code 11000;
	 * onActivityResult only forwards results to uiHelper and does not act on that code.
	 */
	private void showCreateChallenge(long userId) {
		GeoKing.keepMusicGoing = true;
    	Intent createChallengeIntent = new Intent(MainMenuActivity.this, CreateDirectChallengeActivity.class);
    	createChallengeIntent.putExtra("user_id", userId);
    	startActivityForResult(createChallengeIntent, 11000);
    	overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
	}
	
	/**
	 * Rebuilds the list with only the header entries, in the order profile, my turn, waiting,
	 * finished; match entries must be appended afterwards. The profile object is kept across
	 * calls, and the three section headers are new objects each time.
	 */
	private void fillChallenges() {
		challenges.clear();
		if (userProfile == null) {
			userProfile = new MainMenuChallenge();
			userProfile.isHeader = true;
			userProfile.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeHeader;
		}
		challenges.add(userProfile);
		
		MainMenuChallenge challengeCreateNewGame = new MainMenuChallenge();
		challengeCreateNewGame.isHeader = true;
		challengeCreateNewGame.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeMyTurn;
		challenges.add(challengeCreateNewGame);
		
		MainMenuChallenge challengeWaitingHeader = new MainMenuChallenge();
		challengeWaitingHeader.isHeader = true;
		challengeWaitingHeader.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeWaiting;
		challenges.add(challengeWaitingHeader);
		
		MainMenuChallenge challengeCompletedHeader = new MainMenuChallenge();
		challengeCompletedHeader.isHeader = true;
		challengeCompletedHeader.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeFinished;
		challenges.add(challengeCompletedHeader);
	}
	
	/**
	 * Creates the adapter and click handler only on the first call, so a second call just
	 * refreshes the existing view instead of attaching duplicates.
	 */
	private void setupListView() {
		ListView listView = (ListView) findViewById(R.id.mainMenu_listView);
		if (challengesAdapter == null) {
			challengesAdapter = new MainMenuListViewAdapter(this, R.layout.main_menu_user_profile_view, challenges);
			listView.setAdapter(challengesAdapter);		
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Entries whose matchId is 0 open nothing; any other entry plays the click
					// sound and opens that match's rounds screen.
					MainMenuChallenge challenge = challenges.get(position);
					if (challenge.matchId != 0) {
						((GeoKing)getApplicationContext()).playButtonClick();
						GeoKing.keepMusicGoing = true;
						Intent intent = new Intent(MainMenuActivity.this, GameRoundsActivity.class);
						intent.putExtra("match_id", challenge.matchId);
						startActivity(intent);
					}
				}
			});			
		}
		
		refreshListView();		
	}
	
	/**
	 * Posts notifyDataSetChanged to the UI thread, so network callbacks that have just changed the
	 * list can call it directly.
	 */
	private void refreshListView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				challengesAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
    public void onStart() {
        super.onStart();
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // The flag is consumed here: after one navigation it is reset. A later stop with no
	    // navigation, such as leaving the app, will then stop the music.
	    if (!GeoKing.keepMusicGoing)
	    	((GeoKing)getApplicationContext()).stopBackgroundMusic();
	    GeoKing.keepMusicGoing = false;
	}
	
	/**
	 * Each resume reloads the profile and, through its chained call, the matches, and also
	 * refreshes premium locks, popups, the award badge and ads.
	 */
	@Override
	public void onResume() {
		super.onResume();
		System.gc();
		uiHelper.onResume();
		((GeoKing)getApplicationContext()).sendScreen("Main menu");
		loadUserProfile();
		((GeoKing)getApplicationContext()).InitAds(this);
		// Premium users lose the lock icons on the top list and statistics rows; nothing here
		// shows them again for non-premium users.
		if (((GeoKing)getApplicationContext()).isPremium()) {
			findViewById(R.id.mainMenu_topListLock).setVisibility(View.GONE);
			findViewById(R.id.mainMenu_statisticsLock).setVisibility(View.GONE);
		}
		getPopups();
		checkAchievements();
		// An ad loads when getMainMenuViews() returns a multiple of 7 (0, 7, 14, …) and the user
		// does not have the ad-free purchase.
		if (((GeoKing)getApplicationContext()).getMainMenuViews() % 7 == 0 && !((GeoKing)getApplicationContext()).hasAdFree())
			((GeoKing)getApplicationContext()).loadAd(this, false);
	}
	
	/**
	 * Results are forwarded to uiHelper so the Facebook SDK can finish a share dialog started in
	 * doShareFacebook.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            
	        }
	
	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				String results = FacebookDialog.getNativeDialogCompletionGesture(data);
				if (results != null) {
					if (results.equals("post")) {
						
					}
				}
	        }
	    });
	}
	
	/**
	 * Posts with no parameters and copies the reply into GeoKing settings and the profile header
	 * entry. The finally block calls loadChallenges, so the match list loads even when the profile
	 * reply fails to parse.
	 */
	private void loadUserProfile() {
		Dictionary<String, String> params = new Hashtable<String,String>();
		GeoKing.doPostRequestToEndpoint("main-menu-profile.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if (!jsonResults.has("error")) {
						GeoKing geoKing = (GeoKing) getApplicationContext();
						// Premium is only ever granted here: a server value of 1 marks the
						// purchase, while 0 never removes it.
						if (jsonResults.has("premium") && jsonResults.getInt("premium") == 1 && !geoKing.isPremium())
							geoKing.setPurchased("geoking_premium");
						if (jsonResults.has("profile_clues_received") && jsonResults.getInt("profile_clues_received") == 1)
							geoKing.setHasReceivedProfileClues();
						geoKing.setLastSeenLevel(jsonResults.getInt("user_level"));
						userProfile.opponentUsername = jsonResults.getString("username");
						userProfile.unreadCount = jsonResults.getInt("user_level");          										
						userProfile.MyUserPremium = jsonResults.optInt("premium") == 1;
						// When the server reports the new level as unseen, the level is stored and
						// the level-up notice is triggered.
						if (jsonResults.has("new_level_seen") && jsonResults.getInt("new_level_seen") == 0) {
							geoKing.setLastSeenLevel(jsonResults.getInt("user_level"));
							((GeoKing)getApplicationContext()).ReachedNewLevel(MainMenuActivity.this);
						}
						
						// Location, zip code and birth year are cleared when the server sends
						// null, so values from an earlier profile are not kept.
						if (!jsonResults.isNull("location"))
							geoKing.setSpecialData("UserLocation", jsonResults.getString("location"));
						else 
							geoKing.clearSpecialData("UserLocation");
						
						if (!jsonResults.isNull("zip_code"))
							geoKing.setSpecialData("UserZipCode", jsonResults.getString("zip_code"));
						else 
							geoKing.clearSpecialData("UserZipCode");
						
						if (!jsonResults.isNull("year_of_birth")) {
							// Age is the difference between calendar years, ignoring month and
							// day; both birth year and age are stored as strings.
							int yob = jsonResults.getInt("year_of_birth");
							int year = Calendar.getInstance().get(Calendar.YEAR);
							int age = year - yob;
							geoKing.setSpecialData("UserYearOfBirth", ""+yob);
							geoKing.setSpecialData("UserAge", ""+age);
						} else {
							geoKing.clearSpecialData("UserYearOfBirth");
							geoKing.clearSpecialData("UserAge");
						}
							
						
						geoKing.setSpecialData("UserGender", jsonResults.getString("gender"));
					}
					refreshListView();					
				} catch (JSONException ex) {
					
				} finally {
					loadChallenges();
				}
			}
		});
	}
	
	/**
	 * Sends the language code, and only on a valid data array rebuilds the headers and appends one
	 * entry per match. An error reply or a parse failure shows an alert and leaves the previous
	 * entries in place. The spinner is stopped in every case.
	 */
	private void loadChallenges() {
		Dictionary<String, String> params = new Hashtable<String,String>();
		params.put("l", getString(R.string.LANGUAGE_CODE));
		GeoKing.doPostRequestToEndpoint("get-matches.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if (!jsonResults.has("error") && jsonResults.has("data")) {
						fillChallenges();
						JSONArray challangesJson = jsonResults.getJSONArray("data");
						for (int i = 0; i < challangesJson.length(); i++) {
							JSONObject challenge = challangesJson.getJSONObject(i);
							MainMenuChallenge thisChallenge = new MainMenuChallenge();
							thisChallenge.matchId = challenge.getLong("match_id");
							thisChallenge.lastAction = challenge.getLong("last_action");
							thisChallenge.unreadCount = challenge.getInt("messages_count");
							// A match counts as special whenever special_region_id is non-null;
							// the local region name may still be null.
							thisChallenge.isSpecial = !challenge.isNull("special_region_id");
							if (thisChallenge.isSpecial) {
								thisChallenge.specialRegionName = challenge.getString("special_region_name");
								thisChallenge.specialRegionLocalName = !challenge.isNull("special_region_local_name") ? challenge.getString("special_region_local_name") : null;
							}
							thisChallenge.accepted = challenge.getInt("accepted") == 1;
							// Missing action user and distance values use -1, and the
							// classification below relies on that value.
							thisChallenge.actionUserId = challenge.isNull("action_user_id") ? -1 : challenge.getLong("action_user_id");
							thisChallenge.user2Id = challenge.getLong("user2_id");
							thisChallenge.opponentId = challenge.getLong("other_user_id");
							// A null opponent name is shown as the localized random-opponent text.
							thisChallenge.opponentUsername = challenge.isNull("other_user_username") ? getString(R.string.MAINMENU_RANDOM_OPPONENT) : challenge.getString("other_user_username");
							thisChallenge.myUserSurrendered = challenge.getInt("my_user_surrender") == 1;
							thisChallenge.opponentUserSurrendered = challenge.getInt("other_user_surrender") == 1;
							thisChallenge.OpponentPremium = challenge.optInt("other_user_premium") == 1; 
							thisChallenge.myUserDistance = challenge.isNull("my_user_distance") ? -1 : challenge.getLong("my_user_distance");
							thisChallenge.opponentUserDistance = challenge.isNull("other_user_distance") ? -1 : challenge.getLong("other_user_distance");
							thisChallenge.myUserId = challenge.getLong("my_user_id");
							thisChallenge.MyUserPremium = challenge.optInt("my_user_premium") == 1;
							
							if (!thisChallenge.accepted && thisChallenge.myUserId == thisChallenge.user2Id) {
								thisChallenge.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeMyTurn;
							} else if (thisChallenge.actionUserId == thisChallenge.myUserId)
								thisChallenge.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeMyTurn;
							else if (thisChallenge.actionUserId != thisChallenge.myUserId && !thisChallenge.myUserSurrendered && !thisChallenge.opponentUserSurrendered && thisChallenge.myUserDistance == -1 && thisChallenge.opponentUserDistance == -1)
								thisChallenge.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeWaiting;
							else 
								thisChallenge.challengeType = MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeFinished;
							challenges.add(thisChallenge);
						}						
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(MainMenuActivity.this)
					                .setTitle(R.string.MAINMENU_ERROR_FETCHING_MATCHES_TITLE)
					                .setMessage(R.string.MAINMENU_ERROR_FETCHING_MATCHES_TEXT)
					                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) {
					                    }
					                })
					                .setIcon(android.R.drawable.ic_dialog_alert).show();							
							}
						});
					}
					
					// Ranks header entries 0, my turn 1, waiting 2 and finished 3; within one
					// rank, header entries come first and all others compare equal.
					// Collections.sort is stable, so the profile entry stays first and matches
					// keep the server's order inside each section.
					Collections.sort(challenges, new Comparator<MainMenuChallenge>() {
						@Override
						public int compare(MainMenuChallenge first, MainMenuChallenge second) {
							int aType = 0;
							int bType = 0;
							
							if (first.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeHeader)
								aType = 0;
							else if (first.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeMyTurn)
								aType = 1;
							else if (first.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeWaiting)
								aType = 2;
							else if (first.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeFinished)
								aType = 3;
							
							if (second.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeHeader)
								bType = 0;
							else if (second.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeMyTurn)
								bType = 1;
							else if (second.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeWaiting)
								bType = 2;
							else if (second.challengeType == MainMenuChallenge.MainMenuChallengeType.MainMenuChallengeTypeFinished)
								bType = 3;
							
							if (aType == bType) {
								if (first.isHeader && !second.isHeader)
									return -1;
								else if (!first.isHeader && second.isHeader)
									return 1;
								else
									return 0; 
							} else {
								if (aType >= bType)
									return 1;
								else
									return -1;
							}
						}
						
					});
					
					// Mark last
					MainMenuChallenge prevChallenge = null;
					// A match directly followed by a header, or a match at the very end, is
					// flagged as last. For example, [profile, my-turn header, m1, m2, waiting
					// header, finished header, m3] flags m2 and m3. An empty section flags
					// nothing, because only a non-header entry can be flagged.
					int i = 0;
					for (MainMenuChallenge chal : challenges) {
						i++;
						if (prevChallenge != null && !prevChallenge.isHeader && chal.isHeader) {
							prevChallenge.isLast = true;
						}
						if (i == challenges.size() && !chal.isHeader) {
							chal.isLast = true;
						}
						prevChallenge = chal;
					}
					
					refreshListView();					
				} catch (JSONException ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(MainMenuActivity.this)
				                .setTitle(R.string.MAINMENU_ERROR_FETCHING_MATCHES_TITLE)
				                .setMessage(R.string.MAINMENU_ERROR_FETCHING_MATCHES_TEXT)
				                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                    }
				                })
				                .setIcon(android.R.drawable.ic_dialog_alert).show();							
						}
					});
				} finally {
					// Runs even when no swipe started the load, such as on resume, so the spinner
					// never stays on.
					MainMenuActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							swipeLayout.setRefreshing(false);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Opens the challenge-type picker and keeps the music running across the switch.
	 */
	public void createMatch() {
		GeoKing.keepMusicGoing = true;
    	Intent i = new Intent(this, SelectChallengeTypeActivity.class);
    	startActivity(i);
	}
	
	/**
	 * Deletes all matches on the server and reloads the list on success; errors and parse failures
	 * show nothing.
	 */
	public void clearMatches() {
		Dictionary<String, String> params = new Hashtable<String,String>();
		GeoKing.doPostRequestToEndpoint("delete-all-matches.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if (!jsonResults.has("error")) {
						loadChallenges();
					}
				} catch (JSONException ex) {
					
				}
			}
		});
	}
	
	/**
	 * Sends the match id as m and reloads the list on success; an error reply and an unparsable
	 * reply both show the same accept-error alert.
	 */
	public void acceptMatch(long matchId) {
		Dictionary<String, String> params = new Hashtable<String,String>();
		params.put("m", ""+matchId);
		GeoKing.doPostRequestToEndpoint("accept-match.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if (!jsonResults.has("error")) {
						loadChallenges();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(MainMenuActivity.this)
					                .setTitle(R.string.MAINMENU_ACCEPT_ERROR_TITLE)
					                .setMessage(R.string.MAINMENU_ACCEPT_ERROR_TEXT)
					                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) {
					                    }
					                })
					                .setIcon(android.R.drawable.ic_dialog_alert).show();							
							}
						});
					}
				} catch (JSONException ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(MainMenuActivity.this)
				                .setTitle(R.string.MAINMENU_ACCEPT_ERROR_TITLE)
				                .setMessage(R.string.MAINMENU_ACCEPT_ERROR_TEXT)
				                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                    }
				                })
				                .setIcon(android.R.drawable.ic_dialog_alert).show();							
						}
					});
				}
			}
		});
	}
	
	/**
	 * Same flow as acceptMatch, against the decline endpoint and with the decline-error texts.
	 */
	public void declineMatch(long matchId) {
		Dictionary<String, String> params = new Hashtable<String,String>();
		params.put("m", ""+matchId);
		GeoKing.doPostRequestToEndpoint("decline-match.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if (!jsonResults.has("error")) {
						loadChallenges();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(MainMenuActivity.this)
					                .setTitle(R.string.MAINMENU_DECLINE_ERROR_TITLE)
					                .setMessage(R.string.MAINMENU_DECLINE_ERROR_TEXT)
					                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) {
					                    }
					                })
					                .setIcon(android.R.drawable.ic_dialog_alert).show();							
							}
						});
					}
				} catch (JSONException ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(MainMenuActivity.this)
				                .setTitle(R.string.MAINMENU_DECLINE_ERROR_TITLE)
				                .setMessage(R.string.MAINMENU_DECLINE_ERROR_TEXT)
				                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                    }
				                })
				                .setIcon(android.R.drawable.ic_dialog_alert).show();							
						}
					});
				}
			}
		});
	}
	
	/**
	 * Reports the popup click with its id. If the reply names a target, the Facebook share marker
	 * starts the share flow; any other target is parsed as a URI and opened with ACTION_VIEW.
	 */
	private void clickPopup(long popupId) {
		Dictionary<String, String> params = new Hashtable<String,String>();
		params.put("p", ""+popupId);
		GeoKing.doPostRequestToEndpoint("click-popup.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if (!jsonResults.has("error")) {
						if (jsonResults.has("target")) {
							final String target = jsonResults.getString("target");
							
							if (target.equals("geoking://share-facebook")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										shareFacebook();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
										GeoKing.keepMusicGoing = true;
										startActivity(rateIntent);
									}
								});
							}
						}
					}
				} catch (JSONException ex) {
					
				}
			}
		});
	}
	
	/**
	 * The award badge shows the size of the returned list; a null or empty list hides it and
	 * resets its text to 0.
	 */
	private void checkAchievements() {
		GeoKing geoKing = (GeoKing) getApplicationContext();
                
		geoKing.CheckAchievements(new GeoKing.CheckAchievementsCallback() {
			
			@Override
			public void callback(final ArrayList<String> achievements) {
				MainMenuActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (achievements != null && achievements.size() > 0) {
							((TextView)findViewById(R.id.mainMenu_awardsCount)).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.mainMenu_awardsCount)).setText(""+achievements.size());
						} else {
							((TextView)findViewById(R.id.mainMenu_awardsCount)).setVisibility(View.GONE);
							((TextView)findViewById(R.id.mainMenu_awardsCount)).setText("0");
						}
					}
				});
			}
		});
    }

	/**
	 * Asks for one popup for this language and the Android platform. A popup key is marked seen
	 * before its dialog appears, so each key is shown at most once even if the dialog is
	 * dismissed. The positive button reports the click through clickPopup; the negative button
	 * only closes.
	 */
	private void getPopups() {
		Dictionary<String, String> params = new Hashtable<String,String>();
		params.put("l", getString(R.string.LANGUAGE_CODE));
		params.put("d", "ANDROID");
		GeoKing.doPostRequestToEndpoint("get-popups.php", params, new GeoKing.PostRequestCallback() {
			@Override
			public void requestCompleted(String results) {
				try {
					JSONObject jsonResults = new JSONObject(results);
					if (!jsonResults.has("error") && jsonResults.has("data")) {
						JSONObject popupObject = jsonResults.getJSONObject("data");
						GeoKing geoKing = (GeoKing) getApplicationContext();
						String popupKey = popupObject.getString("popup_key");
						if (!geoKing.isPopupSeen(popupKey)) {
							geoKing.setPopupSeen(popupKey);
							final String popupTitle = popupObject.getString("title");
							final String popupText = popupObject.getString("text");
							final String popupYes = popupObject.getString("yes_button_text");
							final String popupNo = popupObject.getString("no_button_text");
							final long popupId = popupObject.getLong("popup_id");
							MainMenuActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(MainMenuActivity.this)
					                .setTitle(popupTitle)
					                .setMessage(popupText)
					                .setPositiveButton(popupYes, new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) {
					                    	clickPopup(popupId);
					                    }
					                })
					                .setNegativeButton(popupNo, new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) {
					                    }
					                }).show();							
								}
							});
						}
					}
				} catch (JSONException ex) {
					
				}
			}
		});
	}
	
	/**
	 * Swipe refresh reloads only the matches; the profile reloads on resume.
	 */
	@Override
	public void onRefresh() {
		loadChallenges();
	}
	
	/**
	 * Shares at once when a session is already open. Otherwise it opens a session with the app's
	 * read permissions and shares on the first opened state. Removing the callback there stops
	 * later state changes from sharing again.
	 */
	private void shareFacebook() {
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			doShareFacebook();
		} else {
			Session.openActiveSession(this, true, ((GeoKing)getApplicationContext()).facebookReadPermissions(), new Session.StatusCallback() {			
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						session.removeCallback(this);
						doShareFacebook();
					}
				}
			});
		}
	}

	/**
	 * Fetches the player's username with no parameters and builds a challenge link with the same
	 * challenge/username path that checkDeepLink accepts. The presented dialog call is handed to
	 * uiHelper so its result can be routed through onActivityResult. A failed or malformed reply
	 * does nothing.
	 */
	private void doShareFacebook() {
		GeoKing.doPostRequestToEndpoint("get-username.php", null, new GeoKing.PostRequestCallback() {
			
			@Override
			public void requestCompleted(String results) {
				if (results != null) {
					try {
						JSONObject jsonObject = new JSONObject(results);
						if (!jsonObject.has("error") && jsonObject.has("username")) {
							final String username = jsonObject.getString("username");
							MainMenuActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									String challengeUrl = "http://app.example/challenge/" + username;
									String shareLinkName = getString(R.string.STORE_FACEBOOK_BOOSTERS_SHARETITLE);
									String shareText = getString(R.string.STORE_FACEBOOK_BOOSTERS_SHARETEXT, username);
									FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(MainMenuActivity.this)
										.setLink(challengeUrl)
										.setCaption("GeoKing")
										.setName(shareLinkName)
										.setDescription(shareText)
										.build();
									uiHelper.trackPendingDialogCall(shareDialog.present());
								}
							});
						}
					} catch (Exception ex) {
					}
				}
			}
		});
	}
}
