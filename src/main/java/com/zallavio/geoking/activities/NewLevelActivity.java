/*
 * Shows the level-up screen: it styles the texts, wires the done and share buttons, and plays the
 * level-completed sound. On the first resume it posts to get-level.php. A JSON reply without
 * "error" stores the level and starts a chain of animations; a null reply, an error or a parse
 * failure closes the screen. Sharing opens a Facebook session if needed, then presents a share
 * dialog, and a completed "post" gesture records the brag and closes. Background music starts in
 * onStart and stops in onStop unless the static keepMusicGoing flag was set, and onStop resets
 * that flag every time.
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
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.LevelNumberView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLevelActivity extends ActionBarActivity {
	/**
	 * Filled from the server reply before renderNewLevel runs and used in the share link; it stays
	 * 0 until the reply arrives.
	 */
	int level;
	
	private UiLifecycleHelper uiHelper;
	/**
	 * Given to UiLifecycleHelper; on any session state change it only detaches itself from the
	 * active session, and any exception from that is ignored.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        //detach this callback from the active session
	        try {
	            Session.getActiveSession().removeCallback(this);
	        } catch (Exception e) {
	        }
	    }
	};
	/**
	 * Makes the level fetch run on the first onResume only, so coming back from the share dialog
	 * or login does not fetch and animate again.
	 */
	private boolean isInitiated = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_level_view);
		
		// The helper must exist before its onCreate, and every lifecycle call below (pause,
		// resume, destroy, activity result) is forwarded to it so the Facebook SDK can track the
		// session and pending dialogs.
		uiHelper = new UiLifecycleHelper(this, this.callback);
		uiHelper.onCreate(savedInstanceState);
		
		//set the fonts
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		((TextView) findViewById(R.id.levelCompleted_title)).setTypeface(font);
		((TextView) findViewById(R.id.levelCompleted_titleShadow)).setTypeface(font);
		((TextView) findViewById(R.id.levelCompleted_text)).setTypeface(font);
		((Button) findViewById(R.id.levelCompleted_doneButton)).setTypeface(font);
		((Button) findViewById(R.id.levelCompleted_shareButton)).setTypeface(font);
		
		//wire the buttons
		findViewById(R.id.levelCompleted_doneButton).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        closeActivity();
		    }
		});
		findViewById(R.id.levelCompleted_shareButton).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        shareLevelUp();
		    }
		});
		
		//play the level completed sound
		GeoKing app = ((GeoKing)getApplicationContext());
		app.playLevelCompleted();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		//start the bacground music
		GeoKing app = ((GeoKing)getApplicationContext());
		app.startBackgroundMusic();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		//stop the background music
		if(!GeoKing.keepMusicGoing) {
			GeoKing app = ((GeoKing)getApplicationContext());
			app.stopBackgroundMusic();
		}
		GeoKing.keepMusicGoing = false;
	}
	
	@Override
	public void onPause()
	{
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

		GeoKing app = ((GeoKing)getApplicationContext());
		app.sendScreen("Reached new level");
		
		//fetch the current level once
		if(!isInitiated)
		{
			isInitiated = true;
			// Sent with no post params. Each outcome posts to runOnUiThread because rendering
			// views and finishing the activity belong on the UI thread.
			GeoKing.doPostRequestToEndpoint("get-level.php", null, new GeoKing.PostRequestCallback() {
				@Override
				public void requestCompleted(String results) {
					if(results != null)
					{
						try {
							JSONObject jsonResults = new JSONObject(results);
							if(!jsonResults.has("error"))
							{
								// getInt throws JSONException when "level" is missing, which lands
								// in the catch below and closes the screen.
								level = jsonResults.getInt("level"); //set the level
								
								runOnUiThread(new Runnable() {
									public void run()
									{
										renderNewLevel();
									}
								});
							}
							else
							{
								runOnUiThread(new Runnable() {
									public void run()
									{
										closeActivity();
									}
								});
							}
						} catch (JSONException e) {
							//close the activity
							runOnUiThread(new Runnable() {
								public void run()
								{
									closeActivity();
								}
							});
						}
					}
					else
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								closeActivity();
							}
						});
					}
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		//skip this one :(
		GeoKing.keepMusicGoing = true;
		// Going through closeActivity also gives back the same exit transition as the done button.
		closeActivity();
	}
	
	private void renderNewLevel() {
		//change the level number
		((LevelNumberView)findViewById(R.id.levelCompleted_level)).SetLevel(level);
		
		//animate the win!
		findViewById(R.id.levelCompleted_titleContainer).setVisibility(View.VISIBLE);
		// Chained steps, each started from the previous one's end: the title scales from nothing
		// around its centre for 500 ms, then the level label for 600 ms, then the text for 700 ms
		// while the buttons slide in. fillAfter is false, so each view rests at its layout size
		// once its step ends.
		ScaleAnimation anim = new ScaleAnimation(0,1, 0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(500);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				//animate the level label
				runOnUiThread(new Runnable() {
					public void run()
					{
						findViewById(R.id.levelCompleted_levelLabelContainer).setVisibility(View.VISIBLE);
						ScaleAnimation anim = new ScaleAnimation(0,1, 0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						anim.setDuration(600);
						anim.setFillAfter(false);
						anim.setInterpolator(new AccelerateInterpolator());
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								//animate the text
								runOnUiThread(new Runnable() {
									public void run()
									{
										//show the text
										ScaleAnimation anim = new ScaleAnimation(0,1, 0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
										anim.setDuration(700);
										anim.setFillAfter(false);
										anim.setInterpolator(new AccelerateInterpolator());
										
										findViewById(R.id.levelCompleted_text).setVisibility(View.VISIBLE);
										findViewById(R.id.levelCompleted_text).startAnimation(anim);
										
										//show the buttons
										TranslateAnimation buttonsAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
										buttonsAnim.setDuration(1500);
										buttonsAnim.setFillAfter(true);
										buttonsAnim.setInterpolator(new DecelerateInterpolator());
										
										findViewById(R.id.levelCompleted_buttonsContainer).setVisibility(View.VISIBLE);
										findViewById(R.id.levelCompleted_buttonsContainer).startAnimation(buttonsAnim);
									}
								});
							}
						});
						
						findViewById(R.id.levelCompleted_levelLabelContainer).startAnimation(anim);
						
						//start a thready that will waste time, and start the particle effect in sync
						new Thread(new Runnable() {
							public void run()
							{
								//wait for half a second
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
								}
								
								runOnUiThread(new Runnable() {
									public void run()
									{
										//add particle system
										ParticleSystem ps = new ParticleSystem(NewLevelActivity.this, 60, R.drawable.star, 2000);
										ps.setSpeedRange(0.1f, 0.2f);
										ps.setRotationSpeedRange(0, 150);
										ps.setAcceleration(0.0006f, 90);
										ps.addModifier(new ScaleModifier(0.2f, 1f, 0, 2000));
										ps.oneShot(findViewById(R.id.levelCompleted_levelLabelContainer), 60);
									}
								});
							}
						}).start();
					}
				});
			}
		});
		
		findViewById(R.id.levelCompleted_titleContainer).startAnimation(anim);
	}
	
	private void closeActivity() {
		// Tells onStop to keep the music playing; the pending transition is set after finish so it
		// applies to this exit.
		GeoKing.keepMusicGoing = true;
		finish();
		overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
	}
	
	private void shareLevelUp() {
		Session session = Session.getActiveSession();
		// Without an open session, one is opened with the app's read permissions. Once it reports
		// opened, the callback detaches itself and calls shareLevelUp again, which now takes the
		// else branch. Other states leave the callback attached and do nothing.
		if (session == null || !session.isOpened())
		{
			GeoKing app = ((GeoKing)getApplicationContext());
			Session.openActiveSession(this, true, app.facebookReadPermissions(), new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						session.removeCallback(this);
						shareLevelUp();
					}
				}
			});
		}
		else {
			doShareLevelUp();
		}
	}
	
	private void doShareLevelUp() {
		// The level goes in the l query parameter, so the shared page shows the number fetched in
		// onResume.
		String shareLink = "https://api.levelshare.example/fb-objects/levelup.php?l=" + level;
		
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
        .setLink(shareLink)
        .setCaption("GeoKing")
        .build();
		
		// Tracking the pending call lets uiHelper match the dialog's result in onActivityResult.
		this.uiHelper.trackPendingDialogCall(shareDialog.present());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Errors are ignored. A completion counts only when the native gesture is "post", so a
		// cancel or a null gesture leaves the screen open.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	        }

			@Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
	            if (gesture != null && gesture.equals("post")) {
	            	//the user has completed the posting of the message to facebook
					GeoKing app = ((GeoKing)getApplicationContext());
					// Records that the user has shared before the screen closes.
					app.setHasBragged();
					
					//close this activity
					runOnUiThread(new Runnable() {
						public void run() {
							closeActivity();
						}
					});
				}
	        }
	    });
	}
}
