/*
 * Runs the settings screen. onCreate styles the headers and binds each row to a handler that
 * either launches another screen or link, or flips a preference on the GeoKing application object
 * and reads it back into the matching widget. Facebook linking is a chain: connectFacebook reuses
 * or opens the SDK session and fetches the /me profile, saveFacebookUser posts it to the server
 * and marks the app connected on success, and inviteFriends may follow. Before each navigation the
 * code sets the shared static flag GeoKing.keepMusicGoing, so that onStop leaves the music
 * playing; onStop then resets the flag.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.LikeView;
import com.facebook.widget.WebDialog;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById calls below, or they would return
		// null.
		setContentView(R.layout.settings_view);
		
		// set up the action bar
		GeoKing app = (GeoKing)this.getApplicationContext();
 		app.setupActionBar(this, R.layout.action_bar_only_back, true, this.getString(R.string.SETTINGS_TITLE));
		
		// set the titles to be of the right font
		Typeface tf_titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		((TextView) findViewById(R.id.settings_settingsHeader_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_socialHeader_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_aboutHeader_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_accountSettings_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_soundSettings_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_backgroundSoundSettings_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_distanceSettings_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_languageSettings_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_connectToFb_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_likeOnFb_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_inviteFriends_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_support_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_about_title)).setTypeface(tf_titanOne);	
		((TextView) findViewById(R.id.settings_rate_title)).setTypeface(tf_titanOne);	


		// account settings
		((TextView) findViewById(R.id.settings_accountSettings_details)).setText("");
		
		// distance settings
		((TextView) findViewById(R.id.settings_distanceSettings_details)).setText(((GeoKing)getApplicationContext()).getDistanceUnitString());
		
		// sound settings
		((CheckBox) findViewById(R.id.settings_soundSettings_checkBox)).setChecked(((GeoKing)getApplicationContext()).getSoundsOn());
		((CheckBox) findViewById(R.id.settings_soundSettings_checkBox)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Clicking the checkbox itself plays no click sound, unlike its row's listener
				// further down. Both paths end in toggleSound, so the stored value decides what
				// the box shows.
				toggleSound();
			}	
		});
		
		// background sound settings
		((CheckBox) findViewById(R.id.settings_backgroundSoundSettings_checkBox)).setChecked(((GeoKing)getApplicationContext()).getMusicSoundsOn());
		((CheckBox) findViewById(R.id.settings_backgroundSoundSettings_checkBox)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				toggleBackgroundSound();
			}	
		});
		
		// set the click listener on the account settings
		findViewById(R.id.settings_accountSettings).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				Intent settingsIntent = new Intent(SettingsActivity.this, AccountSettingsActivity.class);
				// The flag is set before startActivity because this screen's onStop runs once the
				// new activity covers it, and onStop stops the music unless the flag is true.
				GeoKing.keepMusicGoing = true;
				SettingsActivity.this.startActivity(settingsIntent);
			}
		});
		
		// set the click listener on the local sound setting
		findViewById(R.id.settings_soundSettings).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				toggleSound();
			}
		});
	
		// set the click listener on the distance settings
		findViewById(R.id.settings_distanceSettings).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				// Each press steps the distance unit on the application object, and changeDistance
				// then re-reads the label.
				changeDistance();
			}
		});
		
		// set the click listener on the language settings
		findViewById(R.id.settings_languageSettings).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				Intent settingsIntent = new Intent(SettingsActivity.this, ChangeLanguageActivity.class);
				GeoKing.keepMusicGoing = true;
				SettingsActivity.this.startActivity(settingsIntent);
			}
		});
		
		// facebook connection
		((CheckBox) findViewById(R.id.settings_connectToFb_checkBox)).setChecked(((GeoKing)getApplicationContext()).facebookConnected());
		((CheckBox) findViewById(R.id.settings_connectToFb_checkBox)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				// The checkbox has already flipped its own checked state when this runs.
				// toggleFbConnect decides from the app's stored connected flag, not from the box,
				// and the box is re-synced from that flag later.
				toggleFbConnect();
			}	
		});
		
		// set the click listener on the facebook connect setting
		findViewById(R.id.settings_connectToFb).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				toggleFbConnect();
			}
		});
		
		// facebook like
		LikeView likeView = (LikeView) findViewById(R.id.settings_likeOnFb_likeView);
		// Like and unlike actions on this view finish through LikeView.handleOnActivityResult in
		// onActivityResult.
		likeView.setObjectId("100000000000001");
		likeView.setLikeViewStyle(LikeView.Style.BUTTON);
		
		// set the click listener on the support setting
		findViewById(R.id.settings_support).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
					GeoKing.keepMusicGoing = true;
					startActivity(intent);
				}
				catch(Exception e){
					// no Facebook app, so open browser
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
					GeoKing.keepMusicGoing = true;
					startActivity(intent);		
				}
			}
		});
		
		// set the click listener on the about setting
		findViewById(R.id.settings_about).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://about.example"));
				GeoKing.keepMusicGoing = true;
				startActivity(intent);		
			}
		});
		
		// set the click listener on the rate setting
		findViewById(R.id.settings_rate).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zallavio.geoking"));
				GeoKing.keepMusicGoing = true;
				startActivity(intent);		
			}
		});
		
		// set the click listener on the invite friends setting
		findViewById(R.id.settings_inviteFriends).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((GeoKing)getApplicationContext()).playButtonClick();
				// Inviting goes through connectFacebook with invite set to true, so the user is
				// logged in and saved before the requests dialog opens.
				connectFacebook(true);
			}
		});
	}
	
	// keep the music going when navigating back
	@Override
	public void onBackPressed() {
		// Going back stops this activity too, so the flag keeps the music running into the
		// previous screen.
		GeoKing.keepMusicGoing = true;
		super.onBackPressed();
	}


	@Override
	public void onStart(){
		// The music is started each time the screen becomes visible, including on return from a
		// screen launched here.
		super.onStart();
		((GeoKing)getApplicationContext()).startBackgroundMusic();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		// The music stops only when the screen is left without a flagged navigation, for example
		// when the app goes to the background.
		if(GeoKing.keepMusicGoing == false){
			((GeoKing)getApplicationContext()).stopBackgroundMusic();
		}
		// The flag is reset after every stop, so the next stop stops the music by default unless
		// some code sets the flag again.
		GeoKing.keepMusicGoing = false;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// report the screen view
		((GeoKing)getApplicationContext()).sendScreen("Settings");
		
		// do a request against the server
		GeoKing.doPostRequestToEndpoint("settings-profile.php", null, new GeoKing.PostRequestCallback(){
			@Override
			public void requestCompleted(String results){
				try{
					JSONObject jsonResults = new JSONObject(results);
					
					if(!jsonResults.has("error")){
						// set the screen to show the username
						((TextView) findViewById(R.id.settings_accountSettings_details)).setText(
								getString(R.string.SETTINGS_GAME_SETTINGS_ACCOUNT_DETAILS, jsonResults.getString("username")));
					}
				}
				catch(Exception e){}
			}
		});
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        
		// Passing the result to the active session lets a login started by
		// Session.openActiveSession in connectFacebook complete and reach its status callback.
		if(Session.getActiveSession() != null){
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		
		// necessary to handle onActivityResult() for facebook like view
		LikeView.handleOnActivityResult(this, requestCode, resultCode, data);
	}

	
	/**
	 * The stored value is read back after toggling, rather than negating the checkbox, so the box
	 * always matches what GeoKing holds.
	 */
	private void toggleSound(){
		((GeoKing)getApplicationContext()).toggleSound();
		((CheckBox) findViewById(R.id.settings_soundSettings_checkBox)).setChecked(((GeoKing)getApplicationContext()).getSoundsOn());
	}
	
	private void toggleBackgroundSound(){
		((GeoKing)getApplicationContext()).toggleMusicSound();
		((CheckBox) findViewById(R.id.settings_backgroundSoundSettings_checkBox)).setChecked(((GeoKing)getApplicationContext()).getMusicSoundsOn());
	}
	
	private void changeDistance(){
		((GeoKing) getApplicationContext()).changeDistance();
		((TextView) findViewById(R.id.settings_distanceSettings_details)).setText(((GeoKing)getApplicationContext()).getDistanceUnitString());
	}
	
	/**
	 * When connected, the user is asked to confirm; otherwise the code goes straight to
	 * connecting, with no invite afterwards.
	 */
	private void toggleFbConnect(){
		if(((GeoKing)getApplicationContext()).facebookConnected()){
			// confirm the user wants to disconnect
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) stops back or outside taps from closing the dialog, so one of
			// the two buttons always runs.
			builder.setTitle(R.string.SETTINGS_FB_LOGOUT_CONFIRM_TITLE)
			.setMessage(R.string.SETTINGS_FB_LOGOUT_CONFIRM_TEXT)
			.setCancelable(false)
			.setPositiveButton(getResources().getText(R.string.COMMON_YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					disconnectFacebook();
				}
			})
			.setNegativeButton(getResources().getText(R.string.COMMON_NO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// if the user presses 'no', set the checkbox back
					runOnUiThread(new Runnable(){
						public void run() {
							((CheckBox) findViewById(R.id.settings_connectToFb_checkBox)).setChecked(((GeoKing)getApplicationContext()).facebookConnected());
						}
					});
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else{	
			// connect and save to DB
			connectFacebook(false);
		}
	}
	
	/**
	 * Builds the requests dialog on Session.getActiveSession(), so it is only reached from
	 * connectFacebook after a session is open.
	 */
	private void inviteFriends(){
		Bundle params = new Bundle();
	    params.putString("message", this.getString(R.string.FACEBOOK_INVITE_TEXT));

	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values, FacebookException error) {
	                    // The completion listener records the invite on the application object
	                    // through setHasInvited.
	                    GeoKing app = (GeoKing)getApplicationContext();
	                    app.setHasInvited();
	                }

	            })
	            .build();
	    requestsDialog.show();
	}
	
	/**
	 * Handle facebook connection
	 */
	private void connectFacebook(final boolean invite){
		// check to make sure we're not already connected before logging in
		if(Session.getActiveSession() != null && Session.getActiveSession().isOpened()){
			// The session is already open, so login is skipped and the /me profile is fetched
			// right away.
			Bundle params = new Bundle();
			// Only the listed fields are requested. Email may be left out of the reply, which is
			// why it alone is read with a has check below.
			params.putString("fields", "id,third_party_id,first_name,last_name,gender,email");
			Request meRequest = new Request(Session.getActiveSession(), "/me", params, null, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					if (response != null && response.getError() == null) {
						// if response and no error, set up and save the user
						GraphObject meGO = response.getGraphObject();
						JSONObject me = meGO.getInnerJSONObject();
						
						try {
							// getString throws JSONException when a key is missing, and the empty
							// catch then skips both saving and inviting.
							String facebookId = me.getString("id");
							String thirdPartyId = me.getString("third_party_id");
							String firstname = me.getString("first_name");
							String lastname = me.getString("last_name");
							String gender = me.getString("gender");
							String email = me.has("email") ? me.getString("email") : null;
							// location is always null here. The save still takes it as a parameter
							// but never puts it into the request.
							String location = null;
							
							saveFacebookUser(facebookId, thirdPartyId, firstname, lastname, gender, email, location);
							
							if(invite == true){
								// inviteFriends builds and shows a dialog, so it is posted to the
								// UI thread.
								SettingsActivity.this.runOnUiThread(new Runnable(){
									public void run() {
										inviteFriends();
									}
								});
							}
						} catch (JSONException e) {}
					}
				}
			});
			meRequest.executeAsync();
		}
		else{
			// Passing true allows the login UI to be shown. The status callback may run for states
			// other than opened, and only an opened session goes on to the same /me fetch and save
			// as the branch above.
			Session.openActiveSession(this, true, ((GeoKing)getApplicationContext()).facebookReadPermissions(), new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						Bundle params = new Bundle();
						params.putString("fields", "id,third_party_id,first_name,last_name,gender,email");
						Request meRequest = new Request(Session.getActiveSession(), "/me", params, null, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								if (response != null && response.getError() == null) {
									// if response and no error, set up and save the user
									GraphObject meGO = response.getGraphObject();
									JSONObject me = meGO.getInnerJSONObject();
									
									try {
										String facebookId = me.getString("id");
										String thirdPartyId = me.getString("third_party_id");
										String firstname = me.getString("first_name");
										String lastname = me.getString("last_name");
										String gender = me.getString("gender");
										String email = me.has("email") ? me.getString("email") : null;
										String location = null;
										
										saveFacebookUser(facebookId, thirdPartyId, firstname, lastname, gender, email, location);
										
										if(invite == true){
											SettingsActivity.this.runOnUiThread(new Runnable(){
												public void run() {
													inviteFriends();
												}
											});
										}
									} catch (JSONException e) {}
								}
							}
						});
						meRequest.executeAsync();
					}
				}
			});
		}
	}

	
	/**
	 * Save info to DB
	 * @param facebookId
	 * @param thirdPartyId
	 * @param firstname
	 * @param lastname
	 * @param gender
	 * @param email
	 * @param location
	 */
	private void saveFacebookUser(String facebookId, String thirdPartyId, String firstname, String lastname, String gender, String email, String location){
		// set up the request parameters
		Dictionary<String, String> params = new Hashtable<String, String>();
		
		// Hashtable throws NullPointerException on null values. That is why the optional fields
		// get defaults, for example a null gender is sent as "UNKNOWN". fb_id and tp_id come from
		// getString, which throws on a missing key instead of returning null.
		params.put("fb_id", facebookId);
		params.put("tp_id", thirdPartyId);
		params.put("fn", firstname == null ? "" : firstname);
		params.put("ln", lastname == null ? "" : lastname);
		params.put("e", email == null ? "" : email);
		params.put("g", gender == null ? "UNKNOWN" : gender);
		
		GeoKing app = (GeoKing)getApplicationContext();

		// send request off!
		GeoKing.doPostRequestToEndpoint("save-facebook-user.php", params, new GeoKing.PostRequestCallback(){
			@Override
			public void requestCompleted(String results){
				try{
					JSONObject jsonResults = new JSONObject(results);
					if(jsonResults.has("error")){
						// show an error message
						new AlertDialog.Builder(SettingsActivity.this)
				        .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
				        .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
						.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
					}
					else{
						if(jsonResults.has("success")){
							((GeoKing)getApplicationContext()).setFacebookConnected(true);
							// The checkbox is re-synced on the UI thread from the flag that was
							// just set, so it ends up checked.
							SettingsActivity.this.runOnUiThread(new Runnable(){
								public void run() {
									((CheckBox) findViewById(R.id.settings_connectToFb_checkBox)).setChecked(((GeoKing)getApplicationContext()).facebookConnected());
								}
							});
						}
						else{
							// show an error message
							new AlertDialog.Builder(SettingsActivity.this)
					        .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
					        .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
							.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
						}
					}
				}
				catch(JSONException e){
					// show an error message
					new AlertDialog.Builder(SettingsActivity.this)
			        .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
			        .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
					.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}	
		});
	}
	
	
	/**
	 * The server logout comes first. Only if its reply parses and has no "error" key are the local
	 * flag and the session token cleared.
	 */
	private void disconnectFacebook(){
		// do the request
		GeoKing.doPostRequestToEndpoint("logout-facebook.php", null, new GeoKing.PostRequestCallback(){
			@Override
			public void requestCompleted(String results){
				try{
					JSONObject jsonResults = new JSONObject(results);

					if(jsonResults.has("error") == false){
						((GeoKing)getApplicationContext()).setFacebookConnected(false);
						
						if(Session.getActiveSession() != null){
						    // Clearing the token closes the session, so the next connect takes the
						    // openActiveSession login path instead of the already-open branch.
						    Session.getActiveSession().closeAndClearTokenInformation(); 
						}
						
						// The box is re-synced from the stored flag, now false, after the user
						// confirmed the disconnect.
						SettingsActivity.this.runOnUiThread(new Runnable(){
							public void run() {
								((CheckBox) findViewById(R.id.settings_connectToFb_checkBox)).setChecked(((GeoKing)getApplicationContext()).facebookConnected());
							}
						});
					}
				}
				catch(Exception e){}
			}	
		});
	}
}
