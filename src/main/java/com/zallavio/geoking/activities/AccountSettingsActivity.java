/*
 * Shows and edits the signed-in player's account profile, and offers logout. Each onResume posts
 * to the profile endpoint and fills the edit fields, gender buttons, images and checkbox from the
 * JSON reply. It also copies location, zip code, year of birth, age and gender into the
 * application object's special data; a reply with an error key, or one that fails to parse, closes
 * the screen. Save checks the fields locally, posts them to the update endpoint and reloads the
 * profile on success, while the checkbox and logout button each post their own request and then
 * adjust the UI. The static keepMusicGoing flag is set before each navigation this screen starts,
 * so onStop leaves the background music playing.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.application.GeoKing.PostRequestCallback;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.SquareImage;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsActivity extends ActionBarActivity {
	/**
	 * Image loader taken from the application object and shared by the header, avatar-editor and
	 * linked-picture images; setUseFacebookImage clears its cache to force a fresh header image.
	 */
	private ImageFetcher mProfileImageFetcher;
	/**
	 * Last profile reply parsed by loadProfile. setUseFacebookImage reads user_id from it to
	 * rebuild the header image URL, so that URL can only be built after a profile reply has been
	 * parsed here.
	 */
	private JSONObject userResults;
	
	private Button maleButton;
	private Button femaleButton;
	/**
	 * Gender string sent on save: "MALE", "FEMALE", or whatever string the profile reply held.
	 * Only those two values colour a button blue.
	 */
	private String selectedGender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings_view);

		// The application context is cast to GeoKing here and throughout; the cast only succeeds
		// when GeoKing is the app's declared application class, otherwise it throws
		// ClassCastException.
		GeoKing 					gameInstance		= (GeoKing) getApplicationContext();
		
		// The save button is looked up inside the action bar's custom view, so the bar must be set
		// up with this layout before that lookup on the next statement.
		gameInstance.setupActionBar(this, R.layout.action_bar_back_and_save, true, getString(R.string.ACCOUNT_SETTINGS_TITLE));
		
		// Save goes through saveUser, which validates the fields locally and sends nothing if any
		// check fails.
		getSupportActionBar().getCustomView().findViewById(R.id.actionBar_save).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						saveUser();
					}
				}
		);

		// One typeface loaded from the app's assets is applied to every header, label and button
		// below.
		Typeface font	= Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		
		maleButton		= (Button) findViewById(R.id.accountSettings_gender_maleButton);
		maleButton.setTypeface(font);
		
		femaleButton	= (Button) findViewById(R.id.accountSettings_gender_femaleButton);
		femaleButton.setTypeface(font);
		
		// The gender buttons only change selectedGender and the button colours; nothing reaches
		// the server until save is pressed.
		maleButton.setOnClickListener(	new OnClickListener() {
											@Override
											public void onClick(View v) {
												setGender("MALE");
											}
										});
		
		femaleButton.setOnClickListener(	new OnClickListener() {
												@Override
												public void onClick(View v) {
													setGender("FEMALE");
								            	}
											});
		
		mProfileImageFetcher	= ((GeoKing) getApplicationContext()).getImageFetcher(200);
		
		TextView socialHeaderText	= (TextView) findViewById(R.id.settings_socialHeader_title);
		socialHeaderText.setTypeface(font);
		
		TextView changeSettingsHeader	= (TextView) findViewById(R.id.accountSettings_changeSettingsHeader_title);
		changeSettingsHeader.setTypeface(font);
		
		((TextView) findViewById(R.id.accountSettings_username_header)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_username_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_email_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_city_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_zip_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_yob_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_gender_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_newPassword_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_newPasswordRepeat_label)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_editAvatar_title)).setTypeface(font);
		((TextView) findViewById(R.id.accountSettings_useProfileImage_title)).setTypeface(font);
		
		((Button) findViewById(R.id.accountSettings_logout_button)).setTypeface(font);
		((Button) findViewById(R.id.accountSettings_logout_button)).setOnTouchListener(new ButtonPressTouchListener());
		((Button) findViewById(R.id.accountSettings_logout_button)).setOnClickListener(	new OnClickListener() {
																							@Override
																							public void onClick(View v) {
																								// Logout asks for confirmation first. The dialog is
																								// not cancelable, so back presses and outside taps
																								// cannot dismiss it; only Yes runs logout, and No
																								// just closes it.
																								AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																					            builder.setTitle(R.string.ACCOUNT_SETTINGS_LOGOUT_CONFIRM_TITLE)
																					            		.setMessage(R.string.ACCOUNT_SETTINGS_LOGOUT_CONFIRM_TEXT)
																					                   .setCancelable(false)
																					                   .setPositiveButton(getResources().getText(R.string.COMMON_YES), new DialogInterface.OnClickListener() {
																					                       public void onClick(DialogInterface dialog, int id) {
																					                    	   logout();
																					                       }
																					                   }).setNegativeButton(getResources().getText(R.string.COMMON_NO), new DialogInterface.OnClickListener() {
																					                       public void onClick(DialogInterface dialog, int id) {
																					                    	   //Nothing to do here.
																					                       }
																					                   });
																					            AlertDialog alert = builder.create();
																					            alert.show();
																							}
																						});
		
		findViewById(R.id.accountSettings_editAvatar).setOnClickListener(	new OnClickListener() {
																				@Override
																				public void onClick(View v) {
																					Intent i	= new Intent(AccountSettingsActivity.this, EditAvatarActivity.class);
																					
																					// Setting the flag before starting the avatar editor
																					// makes this screen's onStop skip stopping the
																					// music. When the user comes back, onResume reloads
																					// the profile, which refreshes both avatar images.
																					GeoKing.keepMusicGoing	= true;
																					
																					startActivity(i);
																				}
																			});
		
		((CheckBox) findViewById(R.id.accountSettings_useProfileImage_checkBox)).setOnClickListener(	new OnClickListener() {
																										@Override
																										public void onClick(View v) {
																											// The checkbox's state after the click is sent
																											// straight to the server; if that request fails,
																											// setUseFacebookImage sets the box back to its
																											// previous state.
																											setUseFacebookImage(((CheckBox) findViewById(R.id.accountSettings_useProfileImage_checkBox)).isChecked());
																										}
																									});
	}
	
	@Override
	public void onBackPressed() {
		// Leaving with back counts as in-app navigation, so the flag is raised before the activity
		// finishes and onStop runs.
		GeoKing.keepMusicGoing	= true;
		super.onBackPressed();
	}
	
	/**
	 * Music is started on every start, which pairs with the conditional stop in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((GeoKing) getApplicationContext()).startBackgroundMusic();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// keepMusicGoing is one-shot: it skips the stop for this single onStop and is then reset
		// to false, so each navigation must set it again. A stop with the flag unset, such as
		// leaving the app, stops the music.
		if(!GeoKing.keepMusicGoing) {
			((GeoKing) getApplicationContext()).stopBackgroundMusic();
		}
		GeoKing.keepMusicGoing	= false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		((GeoKing) getApplicationContext()).sendScreen("Account settings");
		
		// The profile is fetched on every resume rather than once in onCreate, so values changed
		// while another screen was in front show up on return.
		loadProfile();
	}
	
	/**
	 * Posts to the profile endpoint with no parameters. A reply without an error key fills the
	 * form and mirrors some fields into the application's special data. An error reply, unparsable
	 * text or a missing required key (username, gender, user_id, use_fb_image) ends in finish().
	 */
	private void loadProfile() {
		GeoKing.doPostRequestToEndpoint("account-profile.php", null, new PostRequestCallback() {
																			@Override
																			public void requestCompleted(String results) {
																				try {
																					userResults	= new JSONObject(results);
																					
																					if(!userResults.has("error")) {
																						((TextView) findViewById(R.id.accountSettings_username_header)).setText(userResults.getString("username"));
																						((EditText) findViewById(R.id.accountSettings_username_editText)).setText(userResults.getString("username"));
																						((EditText) findViewById(R.id.accountSettings_email_editText)).setText((userResults.isNull("email")) ? "" : userResults.getString("email"));
																						((EditText) findViewById(R.id.accountSettings_city_editText)).setText((userResults.isNull("location")) ? "" : userResults.getString("location"));
																						((EditText) findViewById(R.id.accountSettings_zip_editText)).setText((userResults.isNull("zip_code")) ? "" :userResults.getString("zip_code"));
																						((EditText) findViewById(R.id.accountSettings_yob_editText)).setText((userResults.isNull("year_of_birth")) ? "" :userResults.getString("year_of_birth"));
																						
																						// setGender colours the buttons from the stored
																						// value; a value other than MALE or FEMALE leaves
																						// both buttons gray.
																						setGender(userResults.getString("gender"));
																						
																						SquareImage profileImageHeader		= (SquareImage) findViewById(R.id.accountSettings_profileImage_header);
																						// optInt gives 0 for a missing or non-numeric value,
																						// so only an explicit 1 marks the header image as
																						// premium.
																						profileImageHeader.setPremium(userResults.optInt("premium") == 1 ? true : false);
																						
																						SquareImage profileImageAvatar		= (SquareImage) findViewById(R.id.accountSettings_editAvatar_image);
																						
																						SquareImage profileImageFacebook	= (SquareImage) findViewById(R.id.accountSettings_facebookImage_image);
																						
																						// The header uses the plain avatar URL and the
																						// editor preview adds force_avatar=1; both are keyed
																						// by the numeric user_id, and getLong throws if it
																						// is absent.
																						mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + userResults.getLong("user_id"), profileImageHeader);
																						
																						mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?force_avatar=1&u=" + userResults.getLong("user_id"), profileImageAvatar);
																						
																						GeoKing gameInstance	= (GeoKing) getApplicationContext();
																						
																						if(!userResults.isNull("facebook_id")) {
																							// The linked picture is only requested when a
																							// facebook_id is present; otherwise that image view
																							// is left as it is.
																							mProfileImageFetcher.loadImage("http://graph.facebook.com/v2.0/" + userResults.getString("facebook_id") + "/picture?width=200&height=200", profileImageFacebook);
																						}
																						
																						// Only the value 1 checks the box; any other number
																						// clears it.
																						if(userResults.getInt("use_fb_image") == 1) {
																							((CheckBox) findViewById(R.id.accountSettings_useProfileImage_checkBox)).setChecked(true);
																						}
																						else {
																							((CheckBox) findViewById(R.id.accountSettings_useProfileImage_checkBox)).setChecked(false);
																						}
																						
																						// Each optional field is either stored or cleared,
																						// so a value that is now null on the server does not
																						// linger in the special data from an earlier load.
																						if(!userResults.isNull("location")) {
																							gameInstance.setSpecialData("UserLocation", userResults.getString("location"));
																						}
																						else {
																							gameInstance.clearSpecialData("UserLocation");
																						}
																						
																						if(!userResults.isNull("zip_code")) {
																							gameInstance.setSpecialData("UserZipCode", userResults.getString("zip_code"));
																						}
																						else {
																							gameInstance.clearSpecialData("UserZipCode");
																						}
																						
																						if(!userResults.isNull("year_of_birth")) {
																							// getInt throws if the year is not numeric, which
																							// drops into the catch block below and closes the
																							// screen.
																							int yob		= userResults.getInt("year_of_birth");
																							int now		= Calendar.getInstance().get(Calendar.YEAR);
																							// Age is the current calendar year minus the year of
																							// birth, so before this year's birthday it is one
																							// higher than the exact age.
																							int age		= now - yob;
																							
																							gameInstance.setSpecialData("UserYearOfBirth", "" + yob);
																							gameInstance.setSpecialData("UserAge", "" + age);
																						}
																						else {
																							gameInstance.clearSpecialData("UserYearOfBirth");
																							gameInstance.clearSpecialData("UserAge");
																						}
																						
																						// Gender is stored without a null check;
																						// getString("gender") already succeeded above, so
																						// the key is known to exist here.
																						gameInstance.setSpecialData("UserGender", userResults.getString("gender"));
																					}
																					else {
																						// An error reply closes the screen on the UI thread,
																						// with the flag raised so this close does not stop
																						// the music.
																						runOnUiThread(	new Runnable() {
																											@Override
																											public void run() {
																												GeoKing.keepMusicGoing	= true;
																												finish();
																											}
																										});
																					}
																				}
																				catch(Exception e) {
																					// Any exception while parsing or filling the form,
																					// such as a missing required key, takes the same
																					// exit as an error reply.
																					runOnUiThread(	new Runnable() {
																										@Override
																										public void run() {
																											GeoKing.keepMusicGoing	= true;
																											finish();
																										}
																									});
																				}
																			}
		});
	}
	
	/**
	 * Stores the value first, then posts the recolouring to the UI thread, so it can be called
	 * from a network callback. The runnable reads the field when it runs, so two quick calls both
	 * paint the latest value.
	 */
	private void setGender(String gender) {
		selectedGender	= gender;
		
		runOnUiThread(	new Runnable() {
							@Override
							public void run() {
								if(selectedGender.equals("MALE")) {
									maleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
									femaleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
								}
								else if(selectedGender.equals("FEMALE")) {
									maleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
									femaleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
								}
				            	else {
				            		maleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
									femaleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
				            	}
							}
						});
	}
	
	/**
	 * Sends the new checkbox state as use_fb "1" or "0". On success it empties the image cache and
	 * reloads the header image. On an error reply or unreadable response it sets the box to
	 * !useFb, back to the state before the click.
	 */
	private void setUseFacebookImage(final boolean useFb) {
		Dictionary<String, String> params	= new Hashtable<String, String>();
		
		params.put("use_fb", useFb ? "1" : "0");
		
		GeoKing.doPostRequestToEndpoint("set-use-fb-image.php", params, new PostRequestCallback() {
																			@Override
																			public void requestCompleted(String results) {
																				try {
																					JSONObject jResults	= new JSONObject(results);
																					
																					if(!jResults.has("error")) {
																						runOnUiThread(	new Runnable() {
																											@Override
																											public void run() {
																												SquareImage profileImageHeader		= (SquareImage) findViewById(R.id.accountSettings_profileImage_header);
																												
																												try {
																													// Clearing the cache and adding a random r value
																													// makes the header URL differ from earlier ones,
																													// e.g. ...&r=0.4213 one time and ...&r=0.9875 the
																													// next, so the fetcher cannot return the old
																													// picture. A JSONException from reading user_id is
																													// ignored and the current image stays.
																													mProfileImageFetcher.clearCache();
																													mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + userResults.getLong("user_id") + "&r=" + Math.random(), profileImageHeader);
																												}
																												catch(JSONException e) {
																													
																												}
																											}
																										});
																					}
																					else {
																						((CheckBox) findViewById(R.id.accountSettings_useProfileImage_checkBox)).setChecked(!useFb);
																					}
																				}
																				catch(Exception e) {
																					((CheckBox) findViewById(R.id.accountSettings_useProfileImage_checkBox)).setChecked(!useFb);
																				}
																			}
		});
	}
	
	/**
	 * Posts to the logout endpoint. On success it clears the application's stored purchases and
	 * restarts at the registration screen; an error reply and an unparsable response both show the
	 * same failure dialog.
	 */
	private void logout() {
		GeoKing.doPostRequestToEndpoint("log-out.php", null, new PostRequestCallback() {
																	@Override
																	public void requestCompleted(String results) {
																		try {																				
																			JSONObject logoutResults	= new JSONObject(results);																				
																			
																			if(!logoutResults.has("error")) {
																				GeoKing gameInstance	= (GeoKing) getApplicationContext();
																				
																				// Purchases held by the application object are
																				// cleared before the screen switch is posted.
																				gameInstance.clearPurchases();
																				
																				runOnUiThread(	new Runnable() {
																									@Override
																									public void run() {
																										Intent goToRegister	= new Intent(AccountSettingsActivity.this, RegistrationActivity.class);
																										// The two flags are separate bit values, so adding
																										// them gives the same mask as or-ing them.
																										goToRegister.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
																										
																										GeoKing.keepMusicGoing	= true;
																										
																										startActivity(goToRegister);
																										
																										try {
																											// finishAffinity closes this activity and those
																											// beneath it in the task with the same affinity, so
																											// back from registration cannot return to the
																											// signed-in screens. If it throws an exception, only
																											// this activity is finished.
																											finishAffinity();
																										}
																										catch(Exception e) {
																											finish();
																										}
																									}
																								});
																			}
																			else {
																				// An error reply leaves the user signed in and on
																				// this screen, with a non-cancelable dialog that OK
																				// dismisses.
																				runOnUiThread(	new Runnable() {
																									@Override
																									public void run() {
																										AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																							            builder.setTitle(R.string.ACCOUNT_SETTINGS_LOGOUT_FAILED_TITLE)
																							            		.setMessage(R.string.ACCOUNT_SETTINGS_LOGOUT_FAILED_TEXT)
																							                   .setCancelable(false)
																							                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																							                       public void onClick(DialogInterface dialog, int id) {
																							                    	   //Nothing to do here.
																							                       }
																							                   });
																							            AlertDialog alert = builder.create();
																							            alert.show();
																									}
																								});
																			}
																		}
																		catch(Exception e) {
																			// A response that cannot be parsed gets the same
																			// failure dialog as an error reply.
																			runOnUiThread(	new Runnable() {
																								@Override
																								public void run() {
																									AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																						            builder.setTitle(R.string.ACCOUNT_SETTINGS_LOGOUT_FAILED_TITLE)
																						            		.setMessage(R.string.ACCOUNT_SETTINGS_LOGOUT_FAILED_TEXT)
																						                   .setCancelable(false)
																						                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																						                       public void onClick(DialogInterface dialog, int id) {
																						                    	   //Nothing to do here.
																						                       }
																						                   });
																						            AlertDialog alert = builder.create();
																						            alert.show();
																								}
																							});
																		}
																	}
		});
	}
	
	/**
	 * Only length is checked, with a minimum of 4 characters. saveUser passes the trimmed text, so
	 * "  abc " has length 3 and fails.
	 */
	private boolean isUsernameValid(String username) {
		return ((username.length() >= 4) ? true : false);
	}

	/**
	 * Email is optional: an empty string passes, and anything else must fully match the platform's
	 * EMAIL_ADDRESS pattern.
	 */
	private boolean isEmailValid(String email) {
		return ((TextUtils.isEmpty(email)) ? true : android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches());
	}
	
	/**
	 * Hides the keyboard, reads every field, then checks username, email and passwords in that
	 * order; the first failure shows its dialog and nothing is sent. If all pass, it posts the
	 * profile to the update endpoint and handles the reply: success refreshes the form, codes 2
	 * and 3 get their own dialogs, and anything else gets the unknown-error dialog.
	 */
	private void saveUser() {
		InputMethodManager imm 	= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the username field's window token; all views in this
		// window share that token.
		imm.hideSoftInputFromWindow(findViewById(R.id.accountSettings_username_editText).getWindowToken(), 0);
		
		// The values are final because the update callback still reads username after the request
		// returns.
		final String username			= ((EditText) findViewById(R.id.accountSettings_username_editText)).getText().toString();
		final String email				= ((EditText) findViewById(R.id.accountSettings_email_editText)).getText().toString();
		final String password			= ((EditText) findViewById(R.id.accountSettings_newPassword_editText)).getText().toString();
		final String passwordRepeat		= ((EditText) findViewById(R.id.accountSettings_newPasswordRepeat_editText)).getText().toString();
		final String location			= ((EditText) findViewById(R.id.accountSettings_city_editText)).getText().toString();
		final String zipCode			= ((EditText) findViewById(R.id.accountSettings_zip_editText)).getText().toString();
		final String yearOfBirth		= ((EditText) findViewById(R.id.accountSettings_yob_editText)).getText().toString();
		
		if(!isUsernameValid(username.trim())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
            builder.setTitle(R.string.ACCOUNT_SETTINGS_INVALID_USERNAME_TITLE)
            		.setMessage(R.string.ACCOUNT_SETTINGS_INVALID_USERNAME_TEXT)
                   .setCancelable(false)
                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   //Nothing to do here.
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
		}
		else if(!isEmailValid(email)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
            builder.setTitle(R.string.ACCOUNT_SETTINGS_EMAIL_INVALID_TITLE)
            		.setMessage(R.string.ACCOUNT_SETTINGS_EMAIL_INVALID_TEXT)
                   .setCancelable(false)
                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   //Nothing to do here.
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
		}
		else if(password.length() > 0 && !password.equals(passwordRepeat)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
            builder.setTitle(R.string.ACCOUNT_SETTINGS_PASSWORDS_INVALID_TITLE)
            		.setMessage(R.string.ACCOUNT_SETTINGS_PASSWORDS_INVALID_TEXT)
                   .setCancelable(false)
                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   //Nothing to do here.
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
		}
		else {
			// Text fields are trimmed before sending, and an empty optional field is sent as an
			// empty string rather than left out.
			Dictionary<String, String> params	= new Hashtable<String, String>();
			
			params.put("username", username.trim());
			params.put("email", email.trim());
			params.put("location", location.trim());
			params.put("zip_code", zipCode.trim());
			params.put("year_of_birth", yearOfBirth.trim());
			// Hashtable rejects null values, so the gender key is left out until loadProfile
			// or a button press has set selectedGender.
			if(selectedGender != null) {
				params.put("gender", selectedGender);
			}
			
			// The password is sent untrimmed and only when non-empty, matching the check above.
			if(password.length() > 0) {
				params.put("password", password);
			}
			
			GeoKing.doPostRequestToEndpoint("update-profile.php", params, new PostRequestCallback() {
																			@Override
																			public void requestCompleted(String results) {
																				try {
																					JSONObject jResults	= new JSONObject(results);
																					
																					if(!jResults.has("error")) {
																						// Success clears both password fields, so a later
																						// save does not send the same password again. It
																						// then calls loadProfile to re-read the stored
																						// values before showing the confirmation dialog.
																						runOnUiThread(	new Runnable() {
																											@Override
																											public void run() {
																												((TextView) findViewById(R.id.accountSettings_username_header)).setText(username);
																												
																												((EditText) findViewById(R.id.accountSettings_newPassword_editText)).setText("");
																												((EditText) findViewById(R.id.accountSettings_newPasswordRepeat_editText)).setText("");
																												
																												loadProfile();
																												
																												AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																									            builder.setTitle(R.string.ACCOUNT_SETTINGS_UPDATE_COMPLETE_TITLE)
																									            		.setMessage(R.string.ACCOUNT_SETTINGS_UPDATE_COMPLETE_TEXT)
																									                   .setCancelable(false)
																									                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																									                       public void onClick(DialogInterface dialog, int id) {
																									                    	   //Nothing to do here.
																									                       }
																									                   });
																									            AlertDialog alert = builder.create();
																									            alert.show();
																											}
																										});
																					}
																					else {
																						// getInt throws if the error reply has no numeric
																						// code, which lands in the catch below and shows the
																						// unknown-error dialog.
																						int errorCode	= jResults.getInt("code");
																						
																						// Code 2 shows the EMAIL_TAKEN strings and code 3
																						// the USERNAME_TAKEN strings; every other code falls
																						// through to the unknown-error dialog.
																						if(errorCode == 2) {
																							runOnUiThread(	new Runnable() {
																												@Override
																												public void run() {
																													AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																										            builder.setTitle(R.string.ACCOUNT_SETTINGS_EMAIL_TAKEN_TITLE)
																										            		.setMessage(R.string.ACCOUNT_SETTINGS_EMAIL_TAKEN_TEXT)
																										                   .setCancelable(false)
																										                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																										                       public void onClick(DialogInterface dialog, int id) {
																										                    	   //Nothing to do here.
																										                       }
																										                   });
																										            AlertDialog alert = builder.create();
																										            alert.show();
																												}
																											});
																						}
																						else if(errorCode == 3) {
																							runOnUiThread(	new Runnable() {
																												@Override
																												public void run() {
																													AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																										            builder.setTitle(R.string.ACCOUNT_SETTINGS_USERNAME_TAKEN_TITLE)
																										            		.setMessage(R.string.ACCOUNT_SETTINGS_USERNAME_TAKEN_TEXT)
																										                   .setCancelable(false)
																										                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																										                       public void onClick(DialogInterface dialog, int id) {
																										                    	   //Nothing to do here.
																										                       }
																										                   });
																										            AlertDialog alert = builder.create();
																										            alert.show();
																												}
																											});
																						}
																						else {
																							runOnUiThread(	new Runnable() {
																												@Override
																												public void run() {
																													AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																										            builder.setTitle(R.string.ACCOUNT_SETTINGS_UNKNOWN_ERROR_TITLE)
																										            		.setMessage(R.string.ACCOUNT_SETTINGS_UNKNOWN_ERROR_TEXT)
																										                   .setCancelable(false)
																										                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																										                       public void onClick(DialogInterface dialog, int id) {
																										                    	   //Nothing to do here.
																										                       }
																										                   });
																										            AlertDialog alert = builder.create();
																										            alert.show();
																												}
																											});
																						}
																					}
																				}
																				catch(Exception e) {
																					// An unparsable reply, or an error reply without a
																					// usable code, shows the same unknown-error dialog
																					// as an unrecognised code.
																					runOnUiThread(	new Runnable() {
																										@Override
																										public void run() {
																											AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettingsActivity.this);
																								            builder.setTitle(R.string.ACCOUNT_SETTINGS_UNKNOWN_ERROR_TITLE)
																								            		.setMessage(R.string.ACCOUNT_SETTINGS_UNKNOWN_ERROR_TEXT)
																								                   .setCancelable(false)
																								                   .setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener() {
																								                       public void onClick(DialogInterface dialog, int id) {
																								                    	   //Nothing to do here.
																								                       }
																								                   });
																								            AlertDialog alert = builder.create();
																								            alert.show();
																										}
																									});
																				}
																			}
			});
		}
	}
}
