/*
 * Drives the sign-in screen: after wiring four swappable panels and their buttons, it asks the
 * installation loader whether this device is registered and either jumps to the main menu or fades
 * the panels in. showView slides between the default, login, account-creation and recovery panels
 * and records the visible one in currentContainer. Login, creation and recovery each disable their
 * button, check the form locally, post to a server endpoint and read the JSON reply, treating
 * "success" without "error" as success. Facebook login opens a session if needed, reads the
 * profile, posts it to the server, then reruns the registration check.
 */
package com.zallavio.geoking.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.common.SlideController;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends Activity {
    
    // Containers
    private LinearLayout loginContainer;
    /**
     * These panels and loginContainer are compared by identity in showView to choose a slide
     * direction, and their view ids are what SlideController switches between; currentContainer
     * always holds one of them, starting as defaultContainer in onCreate.
     */
    private LinearLayout createAccountContainer;
    private RelativeLayout defaultContainer;
    private LinearLayout recoverContainer;
    
    // Current container
    private ViewGroup currentContainer;
    
    // Widgets
    private Button doLoginButton;
    /**
     * The three submit buttons (doLogin, doCreateAccount, doRecover) are disabled by their click
     * handlers and re-enabled through these fields by the form methods and their server callbacks.
     */
    private Button forgotPasswordButton;
    private Button createAccountButton;
    private Button doCreateAccountButton;
    private Button recoverBackButton;
    private Button doRecoverButton;
    private Button loginButton;
    private Button loginWithFacebookButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout has to be set before any findViewById below, since every lookup and cast in
        // this method reads views from it.
        setContentView(R.layout.registration_view);
        
        // Load font
        Typeface titanOne = Typeface.createFromAsset(getAssets(),"fonts/TitanOne-Regular.ttf");
        
        // Views
        defaultContainer = (RelativeLayout) findViewById(R.id.registration_default_container);
        // The four panels are looked up once here; showView and onBackPressed work with these
        // fields rather than looking the panels up again.
        createAccountContainer = (LinearLayout) findViewById(R.id.registration_register_container);
        loginContainer = (LinearLayout) findViewById(R.id.registration_login_container);
        recoverContainer = (LinearLayout) findViewById(R.id.registration_recover_container);
        
        // Default container
        currentContainer = defaultContainer;
        
        /** Buttons **/
        loginWithFacebookButton = (Button) findViewById(R.id.register_login_with_facebook);
        createAccountButton = (Button) findViewById(R.id.register_create_account);
        loginButton = (Button) findViewById(R.id.register_login);
        doCreateAccountButton = (Button) findViewById(R.id.register_do_register_button);
        doLoginButton = (Button) findViewById(R.id.register_do_login_button);
        forgotPasswordButton = (Button) findViewById(R.id.register_forgot_password_button);
        recoverBackButton = (Button) findViewById(R.id.register_recover_back_button);
        doRecoverButton = (Button) findViewById(R.id.register_do_recover_button);
        
        loginWithFacebookButton.setOnTouchListener(new ButtonPressTouchListener());
        createAccountButton.setOnTouchListener(new ButtonPressTouchListener());
        loginButton.setOnTouchListener(new ButtonPressTouchListener());
        doCreateAccountButton.setOnTouchListener(new ButtonPressTouchListener());
        doLoginButton.setOnTouchListener(new ButtonPressTouchListener());
        forgotPasswordButton.setOnTouchListener(new ButtonPressTouchListener());
        recoverBackButton.setOnTouchListener(new ButtonPressTouchListener());
        doRecoverButton.setOnTouchListener(new ButtonPressTouchListener());
        
        /** Other text views that needs font **/
        TextView registerAlreadyRegistered = (TextView) findViewById(R.id.registration_register_already_registered);
        TextView registerNotRegistered = (TextView) findViewById(R.id.registration_not_registered);
        
        // The Typeface created above is shared by every button and by the two clickable text views
        // that switch panels.
        loginWithFacebookButton.setTypeface(titanOne);
        createAccountButton.setTypeface(titanOne);
        loginButton.setTypeface(titanOne);
        doCreateAccountButton.setTypeface(titanOne);
        doLoginButton.setTypeface(titanOne);
        forgotPasswordButton.setTypeface(titanOne);
        recoverBackButton.setTypeface(titanOne);
        doRecoverButton.setTypeface(titanOne);
        registerAlreadyRegistered.setTypeface(titanOne);
        registerNotRegistered.setTypeface(titanOne);
        
        loginWithFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithFacebook();
			}
		});
        
        // Two entries lead to the creation panel (this button and the not-registered text) and two
        // lead to the login panel, so the panel showView compares against depends on where the
        // user came from.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showView(createAccountContainer);
			}
		});
        
        doCreateAccountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabling the button before validation stops a second tap from starting another
				// request; doCreateAccount re-enables it on a local check failure or a failed
				// reply.
				v.setEnabled(false);
				doCreateAccount();
			}
		});
        
        registerAlreadyRegistered.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showView(loginContainer);
			}
		});
        
        loginButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				showView(loginContainer);
			}
		});
        
        registerNotRegistered.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showView(createAccountContainer);
			}
		});
        
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showView(recoverContainer);
			}
		});
        
        doRecoverButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				doRecoverPassword();
			}
		});
        
        doLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				doLoginAccount();
			}
		});

        // Going back from recovery shows login, which showView slides left-to-right.
        recoverBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showView(loginContainer);
			}
		});
        
        // Called last, after every listener is attached; the panel container is only made visible
        // through notRegistered, on the not-registered outcome.
        checkRegistration();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onStop() {
    	// keepMusicGoing is a static flag that goToMainMenu sets to true just before starting the
    	// main menu and finishing, so the stop caused by that hand-off leaves the music playing;
    	// any other stop ends it.
    	super.onStop();
    	
    	// If not loading home screen
    	if(!GeoKing.keepMusicGoing) {
    		((GeoKing)getApplicationContext()).stopBackgroundMusic();
    	}
    	
    	// Resetting here means the flag spares only the single stop that follows a hand-off, not
    	// later ones.
    	GeoKing.keepMusicGoing = false;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    /**
     * Check if user is already registered
     * */
    private void checkRegistration() {
    	// The listener receives whether this installation is registered: true goes straight to the
    	// main menu and finishes this activity, false records a "Registration" screen view and
    	// reveals the panels. saveFacebookUser calls this again after a successful server login,
    	// so the same check then decides whether to leave.
    	ZallavioInstallation.initialize(new ZallavioInstallation.ZallavioInstallationLoadListener() {
			
			@Override
			public void installationLoaded(boolean registered) {
				// Redirect to main menu
				if(registered) {
					goToMainMenu();
				} else {
					// Send analytics
					((GeoKing)getApplicationContext()).sendScreen("Registration");
					
					// Show views
					notRegistered();
				}
			}
		});
    }
    
    /**
     * Back never leaves the activity here, because super is not called: it always slides to the
     * default panel, left-to-right, even when that panel is already showing.
     */
    @Override
	public void onBackPressed() {
		// Go back to the default (registration) screen
		showView(defaultContainer);
    }
    
    /**
     * Handle activity results 
     * */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Call super...
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Call facebook result handler
    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
    
    /**
     * Redirect to main menu activity
     * */
    private void goToMainMenu() {
    	
    	// Keep music going for continuity
    	GeoKing.keepMusicGoing = true;
    	
    	// Intent
    	Intent mainMenuIntent = new Intent(RegistrationActivity.this, MainMenuActivity.class);
		
    	// Start activity
		startActivity(mainMenuIntent);
		
		// Finish
		finish();
    }
    
    /**
     * Fade in views
     * */
    private void notRegistered() {
    	// The view work is posted with runOnUiThread so it runs on the UI thread whichever thread
    	// calls installationLoaded.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Alpha goes from 0 to 1 over 1000 ms after a 1000 ms delay, so the panels are
				// fully shown two seconds after this runs; fillAfter keeps them at full opacity
				// once the animation ends.
				Animation animation = new AlphaAnimation(0, 1);
		    	animation.setDuration(1000);
		    	animation.setStartOffset(1000);
		    	animation.setFillAfter(true);
		    	
		    	// Visibility is switched on before the animation starts so the container is drawn
		    	// while it fades in.
		    	findViewById(R.id.registration_views_container).setVisibility(View.VISIBLE);
		    	findViewById(R.id.registration_views_container).startAnimation(animation);
			}
		});
    }
    
    /**
     * Show a given view and hide current one
     * */
    private void showView(ViewGroup newView) {
    	// View animation
    	boolean leftToRight = false;
    	
    	// Default
    	if(currentContainer == loginContainer && newView == createAccountContainer) {
    		// Direction rules: login to creation, recovery to login, and any move to the default
    		// panel slide left-to-right; every other move, for example default to login or login
    		// to recovery, uses the other direction.
    		leftToRight = true;
    	} else if(currentContainer == recoverContainer && newView == loginContainer) {
    		leftToRight = true;
    	} else if(newView == defaultContainer) {
    		leftToRight = true;
    	}
    	
    	// SlideController gets the parent container plus the ids of the outgoing and incoming
    	// panels; currentContainer is updated only after the switch, so the next call compares
    	// against the panel just shown.
    	SlideController.switchViewHorizontal(findViewById(R.id.registration_views_container), currentContainer.getId(), newView.getId(), leftToRight);
    	
    	// Update
    	currentContainer = newView;
    }
    
    /**
     * Register with facebook
     * */
    private void loginWithFacebook() {
    	// Open session
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            // Get facebook info
    	    Bundle params = new Bundle();
    	    // This branch runs on the second pass: with an open session, ask /me for the listed
    	    // profile fields; without one, the else branch opens a session and calls this method
    	    // again once it is open.
    	    params.putString("fields", "id,third_party_id,first_name,last_name,gender,email");
    	    Request request = new Request(Session.getActiveSession(), "/me", params, null, new Request.Callback() {

    	      @Override
    	      public void onCompleted(Response response) {
    	        // Only a non-null response without an error continues toward saveFacebookUser;
    	        // other responses end the flow in this callback.
    	        if (response != null && response.getError() == null) {
    	          GraphObject go = response.getGraphObject();
    	          JSONObject jso = go.getInnerJSONObject();

    	          // Get values
    	          try {
        	          // getString throws JSONException when a key is absent, so id,
        	          // third_party_id, first_name, last_name and gender must all be present for
        	          // the save to happen; only email is optional and becomes null, which
        	          // saveFacebookUser turns into an empty string. Location is always sent
        	          // empty.
        	          String facebookId = jso.getString("id");
        	          String thirdPartyId = jso.getString("third_party_id");
        	          String firstname = jso.getString("first_name");
        	          String lastname = jso.getString("last_name");
        	          String gender = jso.getString("gender");
        	          String email = jso.has("email") ? jso.getString("email") : null;
        	          String location = "";
        	          
        	          // Save facebook user
        	          saveFacebookUser(facebookId, thirdPartyId, firstname, lastname, gender, email, location);
    	          } catch(JSONException e) {
    	        	  // Error
    	          }
    	        }
    	      }
    	    });

    	    // executeAsync returns at once; the rest of the flow continues in the callback above
    	    // when the request finishes.
    	    request.executeAsync();
		} else {
	    	// No session open, create a new one
			Session.openActiveSession(this, true, 
					((GeoKing)getApplicationContext()).facebookReadPermissions(), 
					new Session.StatusCallback() {
			
		    	@Override
		        public void call(final Session session, SessionState state, Exception exception) {
		    		// Only an opened session triggers the retry: it is posted to the UI thread and
		    		// re-enters loginWithFacebook, which now finds the active session open and
		    		// sends the profile request. The result of the login screen reaches this
		    		// callback because onActivityResult forwards it to the active session.
		    		if(session.isOpened()) {
		    			runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								loginWithFacebook();
							}
						});
		    		}
		        }
		    });
		}
    }
    
    /**
     * Log the facebook user in at the server
     * */
    private void saveFacebookUser(final String facebookId, final String thirdPartyId, final String firstname, final String lastname, 
    		final String gender, final String email, final String location) {
        // Hashtable throws NullPointerException on null values, which is why each optional field
        // gets a default: an empty string, or "UNKNOWN" for gender. The two ids come from
        // getString and are used as they are.
        Dictionary<String, String> params = new Hashtable<String, String>();
        
        // Populate params
        params.put("fb_id", facebookId);
        params.put("tp_id", thirdPartyId);
        params.put("fn", (firstname == null) ? "" : firstname);
        params.put("ln", (lastname == null) ? "" : lastname);
        params.put("e", (email == null) ? "" : email);
        params.put("g", (gender == null) ? "UNKNOWN" : gender);
        params.put("l", (location == null) ? "" : location);
        params.put("cl", getResources().getString(R.string.LANGUAGE_CODE));
        
        final GeoKing applicationContext = (GeoKing)getApplicationContext();
    		    	
        // Do post request
        GeoKing.doPostRequestToEndpoint("login-facebook.php", params, new GeoKing.PostRequestCallback() {
		
			@Override
			public void requestCompleted(String results) {
				// Parse result
				try {
					// A reply counts as success only with a "success" key and no "error" key:
					// {"success":1} passes, {"success":1,"error":"x"} fails. On success the
					// Facebook-connected flag is set and checkRegistration reruns on the UI
					// thread, which leaves for the main menu if the installation loader then
					// reports registered.
					JSONObject jsonResults = new JSONObject(results);
					
					// Is the response a success?
					if(!jsonResults.has("error") && jsonResults.has("success")) {
						// Set facebook connected flag in GeoKing
						((GeoKing) getApplicationContext()).setFacebookConnected(true);
						
						// Check registration again
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								checkRegistration();
							}
						});
					} else {
						// A failed reply and an unparsable one (the catch below) show the same
						// dialog; its OK button only dismisses it.
						new AlertDialog.Builder(RegistrationActivity.this)
					    .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
					    .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
					    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					        
					    	public void onClick(DialogInterface dialog, int which) { 
					        // nothing
					        }
					     })
					    .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();
					}
				} catch(JSONException e) {
					// Error message
					new AlertDialog.Builder(RegistrationActivity.this)
				    .setTitle(R.string.SETTINGS_FB_CONNECT_FAILED_TITLE)
				    .setMessage(R.string.SETTINGS_FB_CONNECT_FAILED_TEXT)
				    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
				        
				    	public void onClick(DialogInterface dialog, int which) { 
				        // nothing
				        }
				     })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
				}
			}
		});
    }
    
    /**
     * Check if a given username is valid
     * */
    private boolean isUsernameValid(String username) {
    	// find looks for any character outside the class, and a username needs at least four
    	// characters and no such character: "bob" fails on length, "bo b" fails on the space,
    	// "bob1" passes.
    	Pattern p = Pattern.compile("[^a-zA-Z0-9-_.]");
    	boolean hasSpecialChar = p.matcher(username).find();
    	
    	// Validate
    	return (username.length() >= 4 && !hasSpecialChar);
    }
    
    /**
     * Check if a given email is valid
     * */
    private boolean isEmailValid(String email) {
    	// Empty email
    	if(TextUtils.isEmpty(email)) {
    		// An empty email counts as valid, which makes the email optional when creating an
    		// account, and doCreateAccount then leaves the email parameter out. doRecoverPassword
    		// applies the pattern directly, so an empty email is rejected there.
    		return true;
    	}
    	
    	// Validate using email pattern
    	return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    
    /**
     * Check if a given password is valid
     * */
    private boolean isPasswordValid(String password) {
    	// Strictly more than four characters, so a password needs at least five: "abcd" fails,
    	// "abcde" passes.
    	return password.length() > 4;
    }
    
    /**
     * Request a password reset
     * */
    private void doRecoverPassword() {
    	// Inputs
    	EditText recoverEmail = (EditText) findViewById(R.id.registration_recover_email);
    	
    	// Dismiss keyboard
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(recoverEmail.getWindowToken(), 0);
    	
    	// Values
    	final String email = recoverEmail.getText().toString();
    	
    	// Form values check
    	if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
    		((EditText)findViewById(R.id.registration_recover_email)).setError(getResources().getString(R.string.REGISTRATION_EMAIL_INVALID_TEXT));
    		
    		// Turn on button again
    		doRecoverButton.setEnabled(true);
    	} else {
    		// Populate params
            Dictionary<String, String> params = new Hashtable<String, String>();
    		
            // Only the email is sent; the server reply chooses between the success, not-found and
            // failure dialogs below.
            params.put("email", email);
    		
    		// Do post request
    		GeoKing.doPostRequestToEndpoint("request-password.php", params, new GeoKing.PostRequestCallback() {
			
				// The button is re-enabled at the top of the callback, before any parsing, so
				// every reply lets the user try again; unlike login and creation, success here
				// stays in this activity.
				@Override
				public void requestCompleted(String results) {
					// Parse result
					try {
						// Turn on button again
	            		doRecoverButton.setEnabled(true);
						
						// Get json
						JSONObject jsonResults = new JSONObject(results);
						
						// Is the response a success?
						if(!jsonResults.has("error") && jsonResults.has("success")) {
							// Requested password
							new AlertDialog.Builder(RegistrationActivity.this)
						    .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_SUCCESS_TITLE)
						    .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_SUCCESS_TEXT)
						    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) { 
						            // Pressing OK copies the email into the login field and slides
						            // from recovery to login, so the user lands on the login form
						            // with the address filled in.
						            runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Set username to new one
											EditText loginEmailOrUsername = (EditText) findViewById(R.id.registration_login_email_or_username);
											loginEmailOrUsername.setText(email);
											
											// Swap screen
											showView(loginContainer);
										}
									});
						        }
						     })
						    .setIcon(android.R.drawable.ic_dialog_info)
						     .show();
						} else {
							// Unknown account?
							boolean found = true;
							
							// Check error
							if(jsonResults.has("code")) {
								// Get error code
								int errorCode = jsonResults.getInt("code");
								
								// Only error code 1 marks the account as unknown; a missing code
								// or any other number keeps found true and shows the generic
								// failure dialog. For example {"error":"x","code":1} shows
								// not-found and {"error":"x","code":2} shows failure, while a
								// non-numeric code makes getInt throw and the catch shows failure.
								if(errorCode == 1) {
									found = false;
								}
							}
							
							// Unknown account?
							if(!found) {
								new AlertDialog.Builder(RegistrationActivity.this)
								    .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_NOT_FOUND_TITLE)
								    .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_NOT_FOUND_TEXT)
								    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								        
								    	public void onClick(DialogInterface dialog, int which) { 
								        
								        }
								     })
								    .setIcon(android.R.drawable.ic_dialog_alert)
								     .show();
							} else {
								// Email sending failed
								new AlertDialog.Builder(RegistrationActivity.this)
								    .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TITLE)
								    .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TEXT)
								    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								        
								    	public void onClick(DialogInterface dialog, int which) { 
								        
								        }
								     })
								    .setIcon(android.R.drawable.ic_dialog_alert)
								     .show();
							}
						}
					} catch(JSONException e) {
						// Error message
						new AlertDialog.Builder(RegistrationActivity.this)
						    .setTitle(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TITLE)
						    .setMessage(R.string.REGISTRATION_REQUEST_PASSWORD_FAILED_TEXT)
						    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						        
						    	public void onClick(DialogInterface dialog, int which) { 
						        
						        }
						     })
						    .setIcon(android.R.drawable.ic_dialog_alert)
						     .show();
					}
				}
			});
    	}
    }
    
    /**
     * Perform login for a given username and password
     * */
    private void doLoginAccount() {
    	// Inputs
    	EditText loginEmail = (EditText) findViewById(R.id.registration_login_email_or_username);
    	EditText loginPassword = (EditText) findViewById(R.id.registration_login_password);
    	
    	// Dismiss keyboard
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(loginPassword.getWindowToken(), 0);
    	
    	// Values
    	String email = loginEmail.getText().toString();
    	String password = loginPassword.getText().toString();
    	
    	// Form values check
    	if(email.length() < 4) {
    		// This field gets no email pattern, only a length of at least four characters, so
    		// "abc" is rejected here while any four-character value moves on to the password
    		// check.
    		loginEmail.setError(getResources().getString(R.string.REGISTRATION_EMAIL_OR_USERNAME_INVALID_TEXT));
    		
    		// Turn on button again
    		doLoginButton.setEnabled(true);
    	} else if(!isPasswordValid(password)) {
    		loginPassword.setError(getResources().getString(R.string.REGISTRATION_MISSING_PASSWORD_TEXT));
    		
    		// Turn on button again
    		doLoginButton.setEnabled(true);
    	} else {
    		// Populate params
            Dictionary<String, String> params = new Hashtable<String, String>();
    		
            // Whatever was typed in the first field is sent under the "email" key.
            params.put("email", email);
            params.put("password", password);
    		
    		// Do post request
    		GeoKing.doPostRequestToEndpoint("login-account.php", params, new GeoKing.PostRequestCallback() {
			
				// On success the button stays disabled, because goToMainMenu finishes the
				// activity; both failure paths re-enable it before showing the dialog.
				@Override
				public void requestCompleted(String results) {
					// Parse result
					try {
						// Get json
						JSONObject jsonResults = new JSONObject(results);
						
						// Is the response a success?
						if(!jsonResults.has("error") && jsonResults.has("success")) {
							// Redirect to main menu
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Redirect
									goToMainMenu();
								}
							});
						} else {
							// Turn on button again
		            		doLoginButton.setEnabled(true);
							
							// Error message
							new AlertDialog.Builder(RegistrationActivity.this)
						    .setTitle(R.string.REGISTRATION_LOGIN_FAILED_TITLE)
						    .setMessage(R.string.REGISTRATION_LOGIN_FAILED_TEXT)
						    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						        
						    	public void onClick(DialogInterface dialog, int which) { 
						        
						        }
						     })
						    .setIcon(android.R.drawable.ic_dialog_alert)
						     .show();
						}
					} catch(JSONException e) {
						// Turn on button again
	            		doLoginButton.setEnabled(true);
	            		
						// Error message
						new AlertDialog.Builder(RegistrationActivity.this)
					    .setTitle(R.string.REGISTRATION_LOGIN_FAILED_TITLE)
					    .setMessage(R.string.REGISTRATION_LOGIN_FAILED_TEXT)
					    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					        
					    	public void onClick(DialogInterface dialog, int which) { 
					        
					        }
					     })
					    .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();
					}
				}
			});
    	}
    }
    
    /**
     * Create an account with given username
     * */
    private void doCreateAccount() {
    	// Inputs
    	EditText createUsername = (EditText) findViewById(R.id.registration_register_username);
    	EditText createEmail = (EditText) findViewById(R.id.registration_register_email);
    	EditText createPassword = (EditText) findViewById(R.id.registration_register_password);
    	
    	// Dismiss keyboard
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(createPassword.getWindowToken(), 0);
    	
    	// Values
    	String username = createUsername.getText().toString();
    	String email = createEmail.getText().toString();
    	String password = createPassword.getText().toString();
    	
    	// Form values check
    	if(!isUsernameValid(username)) {
    		// Checks run in the order username, email, password, and only the first failing field
    		// gets an error message; each failure re-enables the submit button that the click
    		// handler disabled.
    		createUsername.setError(getResources().getString(R.string.REGISTRATION_INVALID_USERNAME_TEXT));
    		
    		// Turn on button again
    		doCreateAccountButton.setEnabled(true);
    	} else if(!isEmailValid(email)) {
    		createEmail.setError(getResources().getString(R.string.REGISTRATION_EMAIL_INVALID_TEXT));
    		
    		// Turn on button again
    		doCreateAccountButton.setEnabled(true);
    	} else if(!isPasswordValid(password)) {
    		createPassword.setError(getResources().getString(R.string.REGISTRATION_MISSING_PASSWORD_TEXT));
    		
    		// Turn on button again
    		doCreateAccountButton.setEnabled(true);
    	} else {
    		// Populate params
            Dictionary<String, String> params = new Hashtable<String, String>();
    		
            params.put("username", username);
            params.put("password", password);
            
            // The email is sent only when it is non-empty, which matches isEmailValid accepting an
            // empty field.
            if(!TextUtils.isEmpty(email)) {
            	params.put("email", email);
            }
            
            // The language code from the LANGUAGE_CODE string resource goes under current_locale,
            // the same resource saveFacebookUser sends as "cl".
            params.put("current_locale", getResources().getString(R.string.LANGUAGE_CODE));
    		
    		// Do post request
    		GeoKing.doPostRequestToEndpoint("create-account.php", params, new GeoKing.PostRequestCallback() {
			
				// Success needs "success" and no "error". On failure the reply needs a numeric
				// "code", because getInt throws JSONException when it is missing or not a number,
				// and the catch below then shows the unknown-error dialog.
				@Override
				public void requestCompleted(String results) {
					// Parse result
					try {
						// Get json
						JSONObject jsonResults = new JSONObject(results);
						
						// Is the response a success?
						if(!jsonResults.has("error") && jsonResults.has("success")) {
							// Redirect to main menu
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									goToMainMenu();
								}
							});
						} else {
							// Turn on button again
		            		doCreateAccountButton.setEnabled(true);
		            		
							// Get error code
							int errorCode = jsonResults.getInt("code");
							
							// Switch
							switch(errorCode) {
								// Code 1 shares the default branch, so it and any code not listed
								// show the unknown-error dialog; 2 shows the email-taken dialog
								// and 3 the username-taken dialog.
								case 1:
								default:
									// Unknown error
									new AlertDialog.Builder(RegistrationActivity.this)
								    .setTitle(R.string.REGISTRATION_UNKNOWN_ERROR_TITLE)
								    .setMessage(R.string.REGISTRATION_UNKNOWN_ERROR_TEXT)
								    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								        
								    	public void onClick(DialogInterface dialog, int which) { 
								        
								        }
								     })
								    .setIcon(android.R.drawable.ic_dialog_alert)
								     .show();
								break;
								case 2:
									// Email already taken
									new AlertDialog.Builder(RegistrationActivity.this)
								    .setTitle(R.string.REGISTRATION_EMAIL_TAKEN_TITLE)
								    .setMessage(R.string.REGISTRATION_EMAIL_TAKEN_TEXT)
								    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								        
								    	public void onClick(DialogInterface dialog, int which) { 
								        
								        }
								     })
								    .setIcon(android.R.drawable.ic_dialog_alert)
								     .show();
								break;
								case 3:
									new AlertDialog.Builder(RegistrationActivity.this)
								    .setTitle(R.string.REGISTRATION_USERNAME_TAKEN_TITLE)
								    .setMessage(R.string.REGISTRATION_USERNAME_TAKEN_TEXT)
								    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
								        
								    	public void onClick(DialogInterface dialog, int which) { 
								        
								        }
								     })
								    .setIcon(android.R.drawable.ic_dialog_alert)
								     .show();
								break;
							}
						}
					} catch(JSONException e) {
						// Turn on button again
	            		doCreateAccountButton.setEnabled(true);
	            		
						// Error message
						new AlertDialog.Builder(RegistrationActivity.this)
					    .setTitle(R.string.REGISTRATION_UNKNOWN_ERROR_TITLE)
					    .setMessage(R.string.REGISTRATION_UNKNOWN_ERROR_TEXT)
					    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
					        
					    	public void onClick(DialogInterface dialog, int which) { 
					        
					        }
					     })
					    .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();
					}
				}
			});
    	}
    }
}
