/*
 * Shows the screen for one completed achievement, whose key comes from the launching intent's
 * "achievement_key" extra and is marked as seen in the application state as soon as the activity
 * is created. On the first resume it picks the image and texts for that key and plays a chain of
 * animations, where each stage starts from the end callback of the one before. The done button
 * closes the screen. The share button makes sure a Facebook session is open, then presents an Open
 * Graph share dialog, and a completed post records the brag and closes the screen. Background
 * music is shared with other screens through the static GeoKing.keepMusicGoing flag, which is set
 * before leaving on purpose and read and cleared in onStop.
 */
package com.zallavio.geoking.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

public class AchievementCompletedActivity extends ActionBarActivity {
	/**
	 * Stays null when the intent has no extras or no "achievement_key" entry. renderAchievement
	 * calls equals on it, so callers must supply the key.
	 */
	String achievementKey;
	
	/**
	 * onResume runs again each time the screen returns to the foreground. This flag limits the
	 * render and animation sequence to once per activity instance.
	 */
	private boolean isInitiated;
	
	private UiLifecycleHelper uiHelper;
	/**
	 * Passed to UiLifecycleHelper. On any session state change it unregisters itself from the
	 * active session. The catch swallows any failure, including the case where there is no active
	 * session.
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
		
		setContentView(R.layout.achievement_completed_view);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("achievement_key")) {
				achievementKey = extras.getString("achievement_key");
			}
		}
		
		GeoKing appState = ((GeoKing)getApplicationContext());
		// Marks the key as seen at creation, before anything is rendered, so it is recorded even
		// if the user leaves during the animation.
		appState.setAchievementSeen(achievementKey);
		
		// The helper needs the activity lifecycle forwarded to it. onCreate, onResume, onPause,
		// onDestroy and onActivityResult each pass their event on below.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		
		((TextView)findViewById(R.id.achievementCompleted_title)).setTypeface(tf);
		((TextView)findViewById(R.id.achievementCompleted_titleShadow)).setTypeface(tf);
		((TextView)findViewById(R.id.achievementCompleted_text)).setTypeface(tf);
		((Button)findViewById(R.id.achievementCompleted_doneButton)).setTypeface(tf);
		((Button)findViewById(R.id.achievementCompleted_shareButton)).setTypeface(tf);
		
		findViewById(R.id.achievementCompleted_doneButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		
		findViewById(R.id.achievementCompleted_shareButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareAward();
			}
		});
		
		appState.playLevelCompleted();
	}
	
	@Override
	public void onBackPressed() {
		// Setting the flag before leaving makes onStop skip stopping the music, so it keeps
		// playing on the screen underneath.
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
	
	  // Music stops only when no deliberate exit set the flag. The flag is then cleared, so a
	  // later stop, such as the app going to the background, does stop it.
	  if (!GeoKing.keepMusicGoing) {
		  ((GeoKing)getApplicationContext()).stopBackgroundMusic();
	  }
	  
	  GeoKing.keepMusicGoing = false;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	    
	    ((GeoKing)getApplicationContext()).sendScreen("Achievement popup");
	    
	    // The flag is set before rendering, so a resume during the animation does not start a
	    // second sequence.
	    if (!isInitiated) {
	    	isInitiated = true;
	    	renderAchievement();
	    }
	}
	
	/**
	 * Maps the key to one drawable and two strings through an equals chain. A key not in the list
	 * leaves all three ids at 0.
	 */
	private void renderAchievement() {
		int imageRes = 0;
		int titleRes = 0;
		int textRes = 0;
		
		if (achievementKey.equals("WIN_FIRST_GAME")) {
			imageRes = R.drawable.ach_win_a_game;
			titleRes = R.string.ACHIEVEMENT_WIN_FIRST_GAME_TITLE;
			textRes = R.string.ACHIEVEMENT_WIN_FIRST_GAME_DESCRIPTION;
		} else if (achievementKey.equals("AWESOME_MASTER")) {
			imageRes = R.drawable.ach_awesome_master;
			titleRes = R.string.ACHIEVEMENT_AWESOME_MASTER_TITLE;
			textRes = R.string.ACHIEVEMENT_AWESOME_MASTER_DESCRIPTION;
		} else if (achievementKey.equals("BULLSEYE_MASTER")) {
			imageRes = R.drawable.ach_bullseye_master;
			titleRes = R.string.ACHIEVEMENT_BULLSEYE_MASTER_TITLE;
			textRes = R.string.ACHIEVEMENT_BULLSEYE_MASTER_DESCRIPTION;
		} else if (achievementKey.equals("SUPER_ROUND")) {
			imageRes = R.drawable.ach_super_round;
			titleRes = R.string.ACHIEVEMENT_SUPER_ROUND_TITLE;
			textRes = R.string.ACHIEVEMENT_SUPER_ROUND_DESCRIPTION;
		} else if (achievementKey.equals("EXTREME_ROUND")) {
			imageRes = R.drawable.ach_extreme_round;
			titleRes = R.string.ACHIEVEMENT_EXTREME_ROUND_TITLE;
			textRes = R.string.ACHIEVEMENT_EXTREME_ROUND_DESCRIPTION;
		} else if (achievementKey.equals("FRIENDLY")) {
			imageRes = R.drawable.ach_friendly;
			titleRes = R.string.ACHIEVEMENT_FRIENDLY_TITLE;
			textRes = R.string.ACHIEVEMENT_FRIENDLY_DESCRIPTION;
		} else if (achievementKey.equals("BRAG")) {
			imageRes = R.drawable.ach_brag;
			titleRes = R.string.ACHIEVEMENT_BRAG_TITLE;
			textRes = R.string.ACHIEVEMENT_BRAG_DESCRIPTION;
		} else if (achievementKey.equals("GEOBEGINNER")) {
			imageRes = R.drawable.ach_geobeginner;
			titleRes = R.string.ACHIEVEMENT_GEOBEGINNER_TITLE;
			textRes = R.string.ACHIEVEMENT_GEOBEGINNER_DESCRIPTION;
		} else if (achievementKey.equals("GEOPRO")) {
			imageRes = R.drawable.ach_geopro;
			titleRes = R.string.ACHIEVEMENT_GEOPRO_TITLE;
			textRes = R.string.ACHIEVEMENT_GEOPRO_DESCRIPTION;
		} else if (achievementKey.equals("GEOMASTER")) {
			imageRes = R.drawable.ach_geomaster;
			titleRes = R.string.ACHIEVEMENT_GEOMASTER_TITLE;
			textRes = R.string.ACHIEVEMENT_GEOMASTER_DESCRIPTION;
		} else if (achievementKey.equals("GEOKING")) {
			imageRes = R.drawable.ach_geoking;
			titleRes = R.string.ACHIEVEMENT_GEOKING_TITLE;
			textRes = R.string.ACHIEVEMENT_GEOKING_DESCRIPTION;
		}
		
		((ImageView)findViewById(R.id.achievementCompleted_image)).setImageResource(imageRes);
		
		((TextView)findViewById(R.id.achievementCompleted_title)).setText(titleRes);
		((TextView)findViewById(R.id.achievementCompleted_titleShadow)).setText(titleRes);
		((TextView)findViewById(R.id.achievementCompleted_text)).setText(textRes);
		
		//////////////////////////////
		// Play the initial animation
		/////////////////////////////
		
		findViewById(R.id.achievementCompleted_titleContainer).setVisibility(View.VISIBLE);
		// Grows the title from 0 to full size around its own center over 500 ms. fillAfter is
		// false, so the view falls back to its normal layout, which is full size anyway.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0,  1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    scaleAnimation.setDuration(500);
	    scaleAnimation.setFillAfter(false);
	    
	    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// Sequence timing: title 500 ms, then label 600 ms, then text 700 ms and buttons 1500
			// ms in parallel. The buttons settle about 500 + 600 + 1500 = 2600 ms after the start.
			@Override
			public void onAnimationEnd(Animation animation) {
				// Show level
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.achievementCompleted_levelLabelContainer).setVisibility(View.VISIBLE);
						
						// Second stage: the level label scales in over 600 ms with an accelerating
						// curve.
						ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0,  1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					    scaleAnimation.setDuration(600);
					    scaleAnimation.setFillAfter(false);
					    scaleAnimation.setInterpolator(new AccelerateInterpolator());
					    
					    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								// Level has been shown
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										
										// Third stage: the description text scales in over 700 ms
										// while the buttons slide in at the same time.
										ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0,  1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									    scaleAnimation.setDuration(700);
									    scaleAnimation.setFillAfter(false);
									    scaleAnimation.setInterpolator(new AccelerateInterpolator());
									    
									    findViewById(R.id.achievementCompleted_text).setVisibility(View.VISIBLE);
									    findViewById(R.id.achievementCompleted_text).startAnimation(scaleAnimation);
									    
										// Starts the buttons one full height of their own below
										// their place, then slides them up over 1500 ms while
										// slowing down. fillAfter keeps them at the end position.
										TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
								        anim.setDuration(1500);
								        anim.setFillAfter(true);
								        anim.setInterpolator(new DecelerateInterpolator());
								        
								        findViewById(R.id.achievementCompleted_buttonsContainer).setVisibility(View.VISIBLE);
								        findViewById(R.id.achievementCompleted_buttonsContainer).startAnimation(anim);
									}
								});
								
							}
						});
					    
					    findViewById(R.id.achievementCompleted_levelLabelContainer).startAnimation(scaleAnimation);
					    
					    // Show a "starburst" on the level label
					    (new Thread(new Runnable() {
					    	@Override
					    	public void run() {
					    		// Wait a bit before showing the star effect
					    		try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
								
								// ParticleSystem creates views, so it is built and fired on the UI
								// thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
									
										// oneShot emits all 60 star particles at once from the
										// label container. Each lives 2000 ms and scales from 0.2
										// to 1 over that whole lifetime.
										int numParticles = 60;
										ParticleSystem ps = new ParticleSystem(AchievementCompletedActivity.this, numParticles, R.drawable.star, 2000)
								        .setSpeedRange(0.1f, 0.2f)
								        .setRotationSpeedRange(0, 150)
								        .setAcceleration(0.0006f, 90)
								        .addModifier(new ScaleModifier(0.2f, 1f, 0, 2000));
								        
										ps.oneShot(findViewById(R.id.achievementCompleted_levelLabelContainer), numParticles);
									}
								});
					    	}
					    })).start();
					}
				});
				
			}
		});
		
		findViewById(R.id.achievementCompleted_titleContainer).startAnimation(scaleAnimation);
	}
	
	/**
	 * The flag keeps the music going past this activity's onStop. The transition override must
	 * follow finish to replace the default exit animation.
	 */
	private void closeActivity() {
		GeoKing.keepMusicGoing = true;
		finish();
        overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
	}
	
	/**
	 * With no open session, a session is opened with the app's read permissions. Its callback
	 * removes itself once the session is open and calls shareAward again, which then takes the
	 * first branch. Removing the callback first stops later state changes from sharing again.
	 */
	private void shareAward() {
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			doShareAward();
		} else {
			// Open a session first, then share once it is open
			Session.openActiveSession(AchievementCompletedActivity.this, true, ((GeoKing)getApplicationContext()).facebookReadPermissions(), new Session.StatusCallback() {
			  @Override
			  public void call(Session session, SessionState state, Exception exception) {
				  if (session.isOpened()) {
					  session.removeCallback(this);
					  shareAward();
				  }
			  }
			});
		}
	}
	
	private void doShareAward() {
		// Builds an Open Graph action of type "geoking:complete". Its "achievement" property is an
		// object URL that carries achievementKey as its k parameter.
		String achievementUrl = String.format("https://api.studio.example/fb-objects/achievement.php?k=%s", achievementKey);
		OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
		action.setType("geoking:complete");
		action.setProperty("achievement", achievementUrl);
		
		FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(this, action, "achievement").build();
		// Tracking the pending call lets uiHelper match the dialog's result when it arrives in
		// onActivityResult.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Errors from the dialog are ignored.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            // Only the "post" gesture counts as a share. A null or any other gesture leaves
	            // the screen open and records nothing.
	            String result = FacebookDialog.getNativeDialogCompletionGesture(data);
	            if (result != null) {
	            	if (result.equals("post")) {
	            		GeoKing appState = ((GeoKing)getApplicationContext());
	            		// Records the brag before closing the screen.
	            		appState.setHasBragged();
	            		
	            		runOnUiThread(new Runnable() {
	            			@Override
	            			public void run() {
	            				closeActivity();
	            			}
	            		});
	            	}
	            }
	        }
	    });
	}
}
