package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Menu for choosing how to start a challenge, either standard or custom, and with a Facebook
 * friend, a maps friend, an invite or a random opponent. Flows that finish a match return
 * RESULT_OK, and this screen then closes.
 */
public class SelectChallengeTypeActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_challenge_type_view);
		
		//set the background, and back button primarily
		GeoKing app = ((GeoKing)getApplicationContext());
		app.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.SELECT_GAME_TYPE_TITLE));
		
		//set the fonts
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		((TextView) findViewById(R.id.selectGameType_standard_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_standard_facebook_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_standard_maps_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_standard_invite_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_standard_random_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_custom_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_custom_facebook_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_custom_maps_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_custom_invite_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_custom_random_title)).setTypeface(font);
		((TextView) findViewById(R.id.selectGameType_premiumRibbon_title)).setTypeface(font);
		
		//wire the button actions
		findViewById(R.id.selectGameType_standard_facebook).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();
				
				//try to connect to facebook
				GeoKing geoKing = ((GeoKing)getApplicationContext());
				// The next screen opens only after a successful Facebook login. A failed login
				// leaves this screen as it is.
				geoKing.loginFacebook(SelectChallengeTypeActivity.this, new GeoKing.FacebookConnectCallback() {
					@Override
					public void loginCompleted(boolean success) {
						if(success)
						{	
							GeoKing.keepMusicGoing = true;
							//transition to the facebook friends activity
							Intent i = new Intent(SelectChallengeTypeActivity.this, CreateChallengeFacebookFriendsActivity.class);
							// Request code 1001 is what onActivityResult checks to close this menu
							// when the sub-flow succeeds.
							startActivityForResult(i, 1001);
						}
					}
				});
		    }
		});
		findViewById(R.id.selectGameType_custom_facebook).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();
				
				//try to connect to facebook
				GeoKing geoKing = ((GeoKing)getApplicationContext());
				geoKing.loginFacebook(SelectChallengeTypeActivity.this, new GeoKing.FacebookConnectCallback() {
					@Override
					public void loginCompleted(boolean success) {
						if(success)
						{
							GeoKing.keepMusicGoing = true;
							//transition to the select region activity
							Intent i = new Intent(SelectChallengeTypeActivity.this, SelectRegionActivity.class);
							i.putExtra("challenge_type", SelectRegionActivity.FACEBOOK);
							startActivityForResult(i, 1001);
						}
					}
				});
		    }
		});
		findViewById(R.id.selectGameType_standard_maps).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();
				
				//transition to the activity to challenge a maps friend
				Intent i = new Intent(SelectChallengeTypeActivity.this, CreateChallengeMapsFriendsActivity.class);
				GeoKing.keepMusicGoing = true;
				startActivityForResult(i, 1001);
		    }
		});
		findViewById(R.id.selectGameType_custom_maps).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();

				//transition to the select region activity
				Intent i = new Intent(SelectChallengeTypeActivity.this, SelectRegionActivity.class);
				i.putExtra("challenge_type", SelectRegionActivity.MAPS);
				GeoKing.keepMusicGoing = true;
				startActivityForResult(i, 1001);
		    }
		});
		findViewById(R.id.selectGameType_standard_invite).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();
				
				//invite a friend, who probably doesn't even have the app
				//this will launch the create challenge invite navigation menu
				Intent i = new Intent(SelectChallengeTypeActivity.this, CreateChallengeInviteFriendsActivity.class);
				GeoKing.keepMusicGoing = true;
				// The invite flows use startActivity, not startActivityForResult, so their result
				// never closes this menu.
				startActivity(i);
		    }
		});
		findViewById(R.id.selectGameType_custom_invite).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();
				
				//challenge a friend to custom settings, who probably doesn't even have the app
				//this will launch the create challenge invite navigation menu
				Intent i = new Intent(SelectChallengeTypeActivity.this, CreateChallengeInviteFriendsActivity.class);
				GeoKing.keepMusicGoing = true;
				startActivity(i);
		    }
		});
		findViewById(R.id.selectGameType_standard_random).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();
				
				//disable the button - to make sure we don't spam
				//this button gets enabled after we know the results of the request
				findViewById(R.id.selectGameType_standard_random).setEnabled(false);
				
				//create a random match
				//build the request dictionary
				Dictionary<String, String> postParams = new Hashtable<String, String>();
				GeoKing.doPostRequestToEndpoint("create-random-match.php", postParams, new GeoKing.PostRequestCallback() {
					@Override
					public void requestCompleted(String results) {
						// This may run off the UI thread. Only the result handling below is posted
						// to the UI thread.
						findViewById(R.id.selectGameType_standard_random).setEnabled(true);
						handleCreateResults(results);
					}
				});
		    }
		});
		findViewById(R.id.selectGameType_custom_random).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	//play the button click
				GeoKing app = ((GeoKing)getApplicationContext());
				app.playButtonClick();
				
				//transition to the select region activity
				Intent i = new Intent(SelectChallengeTypeActivity.this, SelectRegionActivity.class);
				i.putExtra("challenge_type", SelectRegionActivity.RANDOM);
				GeoKing.keepMusicGoing = true;
				startActivityForResult(i, 1001);
		    }
		});
		
		//depending on if we're premium or not, we will hide the premium ribbon
		if(app.isPremium())
		{
			findViewById(R.id.selectGameType_premiumRibbon).setVisibility(View.GONE);
			findViewById(R.id.selectGameType_premiumRibbon_title).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		GeoKing.keepMusicGoing = true;
		
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GeoKing app = ((GeoKing)getApplicationContext());
		app.sendScreen("Select game type");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		GeoKing app = ((GeoKing)getApplicationContext());
		app.startBackgroundMusic();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The music only stops if no screen transition set keepMusicGoing. The reset after it
		// means every later transition must set the flag again.
		if(!GeoKing.keepMusicGoing)
		{
			GeoKing app = ((GeoKing)getApplicationContext());
			app.stopBackgroundMusic();
		}
		GeoKing.keepMusicGoing = false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result from a 1001 request closes this screen. Cancelled sub-flows
		// return the user here.
		if(requestCode == 1001 && resultCode == RESULT_OK)
		{
			//the sub activity has completed, succcessfully, destroy this one to get back to the challenges activity
			GeoKing.keepMusicGoing = true;
			finish();
		}
	}
	
	/**
	 * A response without an "error" key means the match was created and the menu closes. Code 3
	 * means the active-match limit was reached, and the dialog reports max_active_matches. A null
	 * result, any other error or unparsable JSON falls through to the generic failure dialog.
	 */
	private void handleCreateResults(String results)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				try {
					final JSONObject jsonResults = new JSONObject(results);
					if(!jsonResults.has("error"))
					{
						//all done!, close this activity
						GeoKing.keepMusicGoing = true;
						finish();
					}
					else if (jsonResults.optInt("code") == 3)
					{
						new AlertDialog.Builder(SelectChallengeTypeActivity.this)
						.setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE)
						.setMessage( String.format(getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT), jsonResults.getInt("max_active_matches")) )
						.setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//NOTHING TO DO!
							}
						})
						.setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//NOTHING TO DO!
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
					}
					else
					{
						new AlertDialog.Builder(SelectChallengeTypeActivity.this)
						.setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
						.setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
						.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//NOTHING TO DO!
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
					}
				} catch (Exception e) {
					new AlertDialog.Builder(SelectChallengeTypeActivity.this)
					.setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
					.setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
					.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//NOTHING TO DO!
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				}
			}
		});
	}
}
