/*
 * Shows four share targets (Facebook, Twitter, Instagram and SMS) that earn boosters, with a live
 * countdown on each target that is still on cooldown. Each button first fetches the player's
 * username through GeoKing.doPostRequestToEndpoint. It then builds a challenge link, text or image
 * from that name and hands it to the matching dialog or app. After a share, getInviteBoosters asks
 * the server to grant boosters for that target, marks it as used, and restarts its countdown
 * through startTimer. The volatile destroyed flag is shared between the UI thread and the
 * countdown threads, and the Facebook UiLifecycleHelper is forwarded every lifecycle and
 * activity-result call.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.LevelNumberView;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

public class CreateChallengeInviteFriendsActivity extends ActionBarActivity
{
	/**
	 * Created in onCreate and then fed the lifecycle and activity-result calls below, none of
	 * which check it for null. It also tracks the pending native share dialog, so the dialog's
	 * result can reach onActivityResult.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Written on the UI thread in onDestroy and read by every countdown thread. Because it is
	 * volatile, a background loop sees the change without locking and exits on its next check.
	 */
	private volatile boolean destroyed = false;
	/**
	 * Status callback handed to UiLifecycleHelper. On any state change it detaches itself from the
	 * active session. Any exception, such as the one raised when getActiveSession returns null, is
	 * swallowed.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback()
	{//for facebook
		public void call(Session session, SessionState state,Exception exception)
		{
			try
			{
				Session.getActiveSession().removeCallback(this);
			}
			catch(Exception e)
			{
				
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.create_challenge_invite_friends_view);
		
    	//setup action bar
    	GeoKing geoKing = (GeoKing)getApplicationContext();
		geoKing.setupActionBar(this,R.layout.action_bar_only_back,true,getString(R.string.SELECT_GAME_TYPE_INVITE_TITLE));
		
		// Must run before onResume, onPause, onDestroy and onActivityResult, which all dereference
		// uiHelper.
		uiHelper = new UiLifecycleHelper(this, callback);//for Facebook
		uiHelper.onCreate(savedInstanceState);
		
		// The font is loaded once here and applied to the section title and the four target
		// titles.
		Typeface avenirFont = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		
		TextView titleText = (TextView)findViewById(R.id.inviteFriends_section_title);
		titleText.setTypeface(avenirFont);
		
		TextView facebookTitle = (TextView)findViewById(R.id.inviteFriends_facebook_title);
		facebookTitle.setTypeface(avenirFont);
		
		TextView twitterTitle = (TextView)findViewById(R.id.inviteFriends_twitter_title);
		twitterTitle.setTypeface(avenirFont);
		
		TextView instagramTitle = (TextView)findViewById(R.id.inviteFriends_instagram_title);
		instagramTitle.setTypeface(avenirFont);
		
		TextView smsTitle = (TextView)findViewById(R.id.inviteFriends_sms_title);
		smsTitle.setTypeface(avenirFont);
		
		// Each target button plays the click sound and then starts its share flow. The flows wait
		// on network callbacks, so the click handler returns at once.
		findViewById(R.id.inviteFriends_facebook).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				((GeoKing)getApplicationContext()).playButtonClick();
				shareFacebook();
			}
		});
		
		findViewById(R.id.inviteFriends_twitter).setOnClickListener(new View.OnClickListener()
		{
					
			@Override
			public void onClick(View v)
			{
				((GeoKing)getApplicationContext()).playButtonClick();
				shareTwitter();
			}
		});
		
		findViewById(R.id.inviteFriends_instagram).setOnClickListener(new View.OnClickListener()
		{
					
			@Override
			public void onClick(View v)
			{
				((GeoKing)getApplicationContext()).playButtonClick();
				shareInstagram();
			}
		});
		
		findViewById(R.id.inviteFriends_sms).setOnClickListener(new View.OnClickListener()
		{
					
			@Override
			public void onClick(View v)
			{
				((GeoKing)getApplicationContext()).playButtonClick();
				shareSMS();
			}
		});
		
		
		//manage booster timers
		if(geoKing.GetShareForBoostersAvaliable("FACEBOOK"))
		{
			// Target is ready, so its label shows the ready text with 2 as the format argument.
			// Otherwise startTimer shows a ticking countdown and switches back to this same text
			// when the cooldown ends.
			TextView facebookDetails = (TextView)findViewById(R.id.inviteFriends_facebook_details);
			facebookDetails.setText(getString(R.string.STORE_SHARE_BOOSTERS_DETAILS, 2));
		} else
		{
			//not avaliable
			//show a countdown
			startTimer("FACEBOOK");
		}
		
		// Same check for Twitter; each target keeps its own cooldown, keyed by its type string.
		if(geoKing.GetShareForBoostersAvaliable("TWITTER"))
		{
			TextView twitterDetails = (TextView)findViewById(R.id.inviteFriends_twitter_details);
			twitterDetails.setText(getString(R.string.STORE_SHARE_BOOSTERS_DETAILS, 2));
			
		} else
		{
			//not avaliable
			//show a countdown
			startTimer("TWITTER");
		}
		
		// Instagram uses the same keyed check; the button is still wired even when the app is
		// absent, and shareInstagram checks that later.
		if(geoKing.GetShareForBoostersAvaliable("INSTAGRAM"))
		{
			TextView instagramDetails = (TextView)findViewById(R.id.inviteFriends_instagram_details);
			instagramDetails.setText(getString(R.string.STORE_SHARE_BOOSTERS_DETAILS, 2));
		} else
		{
			//not avaliable
			//show a countdown
			startTimer("INSTAGRAM");
		}
		
		// SMS follows the same pattern as the other three targets.
		if(geoKing.GetShareForBoostersAvaliable("SMS"))
		{
			TextView smsDetails = (TextView)findViewById(R.id.inviteFriends_sms_details);
			smsDetails.setText(getString(R.string.STORE_SHARE_BOOSTERS_DETAILS, 2));
		} else
		{
			//not avaliable
			//show a countdown
			startTimer("SMS");
		}
    }
    
    @Override
    public void onBackPressed()
	{
    	//keep main music going when exiting from this activity
    	GeoKing.keepMusicGoing = true;
    	// The flag has to be set before the activity finishes, because onStop reads it to skip
    	// stopping the music and then resets it.
    	super.onBackPressed();
	}
    
    @Override
	public void onResume()
    {
		super.onResume();
		// Runs on every resume, so coming back from a share app reports the screen view again.
		uiHelper.onResume();//for Facebook
		
		((GeoKing)getApplicationContext()).sendScreen("Create match invite friends");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		uiHelper.onPause();//for Facebook
	}
	
	@Override
	public void onDestroy()
	{
		// Set before teardown so that any countdown thread stops posting label updates on its next
		// check. A thread that is currently sleeping may still post one more update within a
		// second.
		destroyed = true;
		super.onDestroy();
		uiHelper.onDestroy();//for Facebook
	}
	
	@Override
	public void onStart()
	{
		// Music restarts on each start, including when returning from an external share app.
		super.onStart();
		((GeoKing)getApplicationContext()).startBackgroundMusic();
		
	}
	
	@Override 
	public void onStop()
	{
		super.onStop();
		// The music stops unless keepMusicGoing was set, as onBackPressed does. Clearing the flag
		// afterwards means it covers only a single stop.
		if(!GeoKing.keepMusicGoing)
			((GeoKing)getApplicationContext()).stopBackgroundMusic();
		GeoKing.keepMusicGoing = false;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{//to retrieve result of facebook
	    super.onActivityResult(requestCode, resultCode, data);
	    // Lets the helper match this result to the share dialog tracked in doShareFacebook. Errors
	    // are ignored, so a failed share grants nothing.
	    uiHelper.onActivityResult(requestCode, resultCode, data,
	        new FacebookDialog.Callback()
	        {
	            @Override
	            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
	            {
	                
	            }

	            @Override
	            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
	            {
	            	// Reads the completion gesture reported by the native dialog. Only "post"
	            	// requests boosters, so a cancel or a null gesture leaves the cooldown
	            	// untouched.
	            	String results = FacebookDialog.getNativeDialogCompletionGesture(data);
	            	if(results != null && results.equals("post"))
	            	{
	            		//post: the share was published
	            		getInviteBoosters("FACEBOOK");
	            	}
	            }
	        });
	}
    
    /**
     * Maps the type to its details label, then starts a new background thread that keeps the label
     * updated until the cooldown ends. Only the four known types set desID; any other type leaves
     * it at 0. Each call starts its own thread.
     */
    public void startTimer(final String type)
    {
    	int desID = 0;
    	final GeoKing geoKing = (GeoKing)getApplicationContext();
    			
		if(type.equals("FACEBOOK"))
		{
			desID = R.id.inviteFriends_facebook_details;
		} else if(type.equals("TWITTER"))
		{
			desID = R.id.inviteFriends_twitter_details;
		} else if(type.equals("INSTAGRAM"))
		{
			desID = R.id.inviteFriends_instagram_details;
		} else if(type.equals("SMS"))
		{
			desID = R.id.inviteFriends_sms_details;
		}
		
		// Looked up once and reused by every update the thread posts.
		final TextView textView = (TextView)findViewById(desID);
		
		//refresh the remaining time every second until the share is available again
        (new Thread(new Runnable()
        {	
			@Override
			public void run()
			{
				// Polls once a second on a background thread and posts each label update to the UI
				// thread, because TextView may only be touched there. The loop ends when the
				// share type becomes available again, then restores the "available" text, or
				// when the activity is destroyed.
				while(!destroyed && !geoKing.GetShareForBoostersAvaliable(type))
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// GetShareForBoostersTime is read again on each tick, so the label
							// follows the remaining cooldown rather than a value fixed at start.
							textView.setText(getString(R.string.STORE_SHARE_BOOSTERS_UNAVLIABLE_DETAILS, geoKing.GetShareForBoostersTime(type)));
						}
					});
					
					try
					{
						// This is a one-second tick. An interrupt only makes the next check come
						// sooner.
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						//sleep it's ok
					}
				}
				//finished
				if(destroyed)
					return;
				// Reached only when the cooldown ended while the activity was still alive. It
				// restores the same ready text that onCreate shows.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						textView.setText(getString(R.string.STORE_SHARE_BOOSTERS_DETAILS, 2));
					}
				});
			}
			
		})).start();
    }
    
    /**
     * If no session is open, a session is opened with the app's read permissions and the share
     * starts once it opens. If a session is already open, the share starts at once.
     */
    private void shareFacebook()
	{//to manage facebook sharing
    	if(Session.getActiveSession() == null 
    			|| ! Session.getActiveSession().isOpened())
    	{//user not connected
    		//make sure to ask for permissions
			Session.openActiveSession(this, true, ((GeoKing)getApplicationContext()).facebookReadPermissions(), new Session.StatusCallback()
			{
				@Override
				public void call(Session session, SessionState state, Exception exception)
				{
					// The callback can fire for several state changes. It shares only once the
					// session is open, and removes itself first so a later state change cannot
					// start a second share.
					if(session.isOpened())
					{//connected
						session.removeCallback(this);
						doShareFacebook();
					}
				}
			});
		}
    	else
    	{
    		doShareFacebook();
    	}
	}
	
	/**
	 * Fetches the username from get-username.php. On the UI thread it then builds a native share
	 * dialog that links to the player's challenge page. Boosters are requested later, in
	 * onActivityResult, and only if the dialog reports a post.
	 */
	private void doShareFacebook()
	{
		//get username
		GeoKing.PostRequestCallback requestCallback = new GeoKing.PostRequestCallback()
		{
			@Override
			public void requestCompleted(String results)
			{
				// A null response, an "error" key, a response without "username", or malformed
				// JSON all end silently without a dialog.
				if(results != null)
				{
					try
					{
						JSONObject result = null;
						result = new JSONObject(results);
						
						if(result.has("error"))
						{
							//error getting user info
							return;
						} else
						{
							if(result.has("username"))
							{
								final String username = result.getString("username");
								// The response arrives in a request callback, so building and
								// presenting the dialog is posted to the UI thread.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										// The username is appended to the challenge path; for
										// example, username ana gives a link ending in
										// /challenge/ana.
										String url = "http://app.example/challenge/"+username;
										 String name = getString(R.string.STORE_FACEBOOK_BOOSTERS_SHARETITLE);
										 String description = getString(R.string.STORE_FACEBOOK_BOOSTERS_SHARETEXT, username);
							             FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(CreateChallengeInviteFriendsActivity.this)
							                     .setLink(url)
							                     .setCaption("GeoKing")
							                     .setName(name)
							                     .setDescription(description)
							                     .build();
							             // Tracking the presented call lets uiHelper route the
							             // dialog's outcome to the callback in onActivityResult.
							             uiHelper.trackPendingDialogCall(shareDialog.present());
									}
								});
							}
						}
				
					} catch (Exception e)
					{
						
					}
				}
			}
		};
		
		GeoKing.doPostRequestToEndpoint("get-username.php", null, requestCallback); //get username
	}
	
	/**
	 * Does nothing unless the Instagram app is installed. Otherwise it inflates a card that is
	 * never attached to a window and loads the avatar into it. It fills in the username, level and
	 * premium mark from main-menu-profile.php, renders the card to a square PNG in the public
	 * Pictures folder, and sends that image to Instagram with a caption.
	 */
	private void shareInstagram()
	{
		if(instagramInstalled())
		{
			//get profile view/image
			final LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final RelativeLayout inflatedNavDrawerMenuLayout = (RelativeLayout)mInflater.inflate(R.layout.instagram_share_view, null, false);
			
			//style it a little
			Typeface avenirFont = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
			
			TextView textMyUsername = (TextView)inflatedNavDrawerMenuLayout.findViewById(R.id.instagramShare_myUsername);
			textMyUsername.setTypeface(avenirFont);
			
			TextView textChallengeMe = (TextView)inflatedNavDrawerMenuLayout.findViewById(R.id.instagramShare_challengeMe);
			textChallengeMe.setTypeface(avenirFont);
			
			final SquareImage profileImageView = (SquareImage)inflatedNavDrawerMenuLayout.findViewById(R.id.instagramShare_myProfileImage);
			
			// The avatar is requested by installation id only when an installation with an id
			// exists; otherwise no image is loaded into the profile view.
			if(ZallavioInstallation.getCurrentInstallation() != null 
					&& ZallavioInstallation.getCurrentInstallation().getInstallationId() != null)
			{//retrieve profile pic
				ImageFetcher mProfileImageFetcher = ((GeoKing)getApplicationContext()).getImageFetcher(200);
				mProfileImageFetcher.loadImage(GeoKing.API_HOST+"avatar.php?i="+ZallavioInstallation.getCurrentInstallation().getInstallationId(), profileImageView);
				
			}
			
			//get username
			GeoKing.PostRequestCallback requestCallback = new GeoKing.PostRequestCallback()
			{
				@Override
				public void requestCompleted(String results)
				{
					if(results != null)
					{
						try
						{
							JSONObject result = null;
							result = new JSONObject(results);
							
							if(result.has("error"))
							{
								//error getting user info
								return;
							} else
							{
								if(result.has("username"))
								{
									final String username = result.getString("username");
									
									// Level falls back to 1 when the field is missing. Premium
									// counts only when the field equals 1, so a missing field
									// reads as 0, which means not premium.
									int userLevel = result.optInt("user_level", 1);
									boolean isPremium = (result.optInt("premium") == 1);
									
									((TextView)inflatedNavDrawerMenuLayout.findViewById(R.id.instagramShare_myUsername)).setText(username);
									
									//put level image
									inflatedNavDrawerMenuLayout.findViewById(R.id.instagramShare_myLevelImage).layout(0, 0, (int)(20*6), (int)(20*6));
									((LevelNumberView)inflatedNavDrawerMenuLayout.findViewById(R.id.instagramShare_myLevelImage)).SetLevel(userLevel);
									
									//put premium image
									profileImageView.setPremium(isPremium);
									
									(new Thread(new Runnable()
							        {
										@Override
										public void run()
										{
											try
											{
												// The one-second wait on a background thread gives
												// the avatar fetch started above that long to fill
												// the image before the card is captured. The capture
												// itself is posted back to the UI thread.
												Thread.sleep(1000);
											} catch (InterruptedException e)
											{
												//sleep it's ok
											}
											
											runOnUiThread(new Runnable()
											{
												public void run()
												{
													// The card is 640 pixels square (200*3.2). Measuring
													// with EXACTLY specs and then laying it out forces
													// the detached card to 640 by 640 before its drawing
													// cache is read.
													int squareWidth = (int)(200*3.2);
													inflatedNavDrawerMenuLayout.setDrawingCacheEnabled(true);
											        inflatedNavDrawerMenuLayout.measure(View.MeasureSpec.makeMeasureSpec(squareWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(squareWidth, View.MeasureSpec.EXACTLY));
											        inflatedNavDrawerMenuLayout.layout(0, 0, squareWidth, squareWidth);
											        Bitmap geoKingSquare = Bitmap.createBitmap(inflatedNavDrawerMenuLayout.getDrawingCache());
											        inflatedNavDrawerMenuLayout.setDrawingCacheEnabled(false);
											        
											        //compress
											        String baseFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"";
											        // Any earlier screenshot.png is deleted first, so
											        // each share writes a fresh file under the same
											        // name.
											        File oldImage = new File(baseFile, "screenshot.png");
											        if(oldImage != null)
													{
											        	oldImage.delete();
													}
											        File image = new File(baseFile, "screenshot.png");
											        
											        //write compressed version
											        try
													{
														// The quality value of 100 has no effect on lossless
														// PNG. A write failure is swallowed, and the intent
														// is still sent with the file's URI.
														FileOutputStream fos = new FileOutputStream(image);
														geoKingSquare.compress(Bitmap.CompressFormat.PNG, 100, fos);
														fos.close();
													} catch (Exception e)
													{
														//not important
													}
											        // The bitmap is released once written, because only
											        // the file on disk is shared.
											        geoKingSquare.recycle();
													
													Intent share = new Intent(Intent.ACTION_SEND); 
													share.setType("image/*"); 
													share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
													
													share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.STORE_INSTAGRAM_BOOSTERS_SHARETEXT, username));
													
													// Restricting the intent to the Instagram package
													// sends the image straight to that app. The caption
													// travels in EXTRA_TEXT.
													share.setPackage("com.instagram.android");
													startActivity(share);
													
													// Boosters are requested as soon as Instagram is
													// launched, without waiting for any result from it.
													getInviteBoosters("INSTAGRAM");
												}
											});
										}
							        })).start();
								}
							}
					
						} catch (Exception e)
						{
							
						}
					}
				}
			};
			
			GeoKing.doPostRequestToEndpoint("main-menu-profile.php", null, requestCallback); //get username
		}
	}
	
	/**
	 * Asks PackageManager for the Instagram package's application info. A NameNotFoundException
	 * means the package is not on the device.
	 */
	private boolean instagramInstalled()
	{
		boolean app_installed = false;
		try
		{
			getPackageManager().getApplicationInfo("com.instagram.android", 0 );
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Fetches the username, then opens the web tweet intent with the challenge link and text
	 * prefilled. Any handler for the URL, browser or app, may open it.
	 */
	private void shareTwitter()
	{
		//get username
		GeoKing.PostRequestCallback requestCallback = new GeoKing.PostRequestCallback()
		{
			@Override
			public void requestCompleted(String results)
			{
				if(results != null)
				{
					try
					{
						JSONObject result = null;
						result = new JSONObject(results);
						
						if(result.has("error"))
						{
							//error getting user info
							return;
						} else
						{
							if(result.has("username"))
							{
								final String username = result.getString("username");
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										String url = "http://app.example/challenge/"+username;
										
										String text = getResources().getString(R.string.STORE_TWITTER_BOOSTERS_SHARETEXT, username);

								        // Both query values are URL-encoded, so spaces and '&' in
								        // the text don't split the query. For example, the text "a
								        // b&c" becomes a+b%26c.
								        String tweetUrl = "http://www.twitter.com/intent/tweet?url=" + urlEncode(url) + "&text=" + urlEncode(text);
								        Uri uri = Uri.parse(tweetUrl);
								        Intent i = new Intent(Intent.ACTION_VIEW);
								        i.setData(uri);
								        startActivity(i);
									}
								});
								
								// Runs in the request callback, outside the posted runnable, so
								// the request is sent without waiting for a tweet to be posted.
								// getInviteBoosters posts its own UI work.
								getInviteBoosters("TWITTER");
							}
						}
				
					} catch (Exception e)
					{
						
					}
				}
			}
		};
		
		GeoKing.doPostRequestToEndpoint("get-username.php", null, requestCallback); //get username
	}
	
	/**
	 * Uses the same username step as the other flows, then hands a message containing the
	 * challenge link to an SMS app.
	 */
	private void shareSMS()
	{
		//get username
		GeoKing.PostRequestCallback requestCallback = new GeoKing.PostRequestCallback()
		{
			@Override
			public void requestCompleted(String results)
			{
				if(results != null)
				{
					try
					{
						JSONObject result = null;
						result = new JSONObject(results);
						
						if(result.has("error"))
						{
							//error getting user info
							return;
						} else
						{
							if(result.has("username"))
							{
								final String username = result.getString("username");
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										String url = "http://app.example/challenge/"+username;
										
										String smsText = getResources().getString(R.string.STORE_SMS_BOOSTERS_SHARETEXT, username, url);
										
										// From API 19 the text is sent as plain text through
										// ACTION_SEND, pinned to the default SMS app when the
										// system reports one. If there is no default, the system
										// resolves the handler.
										if (Build.VERSION.SDK_INT >= 19)//VERSION CODES 19  => KITKAT 
								        {
								            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(CreateChallengeInviteFriendsActivity.this);

								            Intent sendIntent = new Intent(Intent.ACTION_SEND);
								            sendIntent.setType("text/plain");
								            sendIntent.putExtra(Intent.EXTRA_TEXT, smsText);

								            if (defaultApplication != null)
								            {
								                sendIntent.setPackage(defaultApplication);
								            }
								            startActivity(sendIntent);
								        }
								        else //if below KitKat
								        {
									        // Older versions open an empty sms: URI and pass the
									        // message in the sms_body extra.
									        Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
									        sendIntent.setData(Uri.parse("sms:"));
									        sendIntent.putExtra("sms_body", smsText);
									        startActivity(sendIntent);
								        }
									}
								});
								
								// As with Twitter, boosters are requested once the username
								// arrives, not after the message is sent.
								getInviteBoosters("SMS");
							}
						}
				
					} catch (Exception e)
					{
						
					}
				}
			}
		};
		
		GeoKing.doPostRequestToEndpoint("get-username.php", null, requestCallback); //get username
	}
	
	/**
	 * Asks get-invite-boosters.php to grant boosters for one share type, and sends no request
	 * while that type is still on cooldown. On success it records the share locally, restarts the
	 * countdown and shows how many boosters arrived. An "error" key shows a failure dialog
	 * instead.
	 */
	private void getInviteBoosters(String type)
	{
		final GeoKing geoKing = (GeoKing)getApplicationContext();
		
		if(!geoKing.GetShareForBoostersAvaliable(type))
		{//not available
			return;
		}
		
		Dictionary<String, String> fieldValuesDictionary = new Hashtable<String, String>();
		fieldValuesDictionary.put("t", type);
		// A final variable that holds the same text as type, captured by the inner runnables.
		final String succesType = ""+type;
		
		GeoKing.doPostRequestToEndpoint("get-invite-boosters.php", fieldValuesDictionary, new GeoKing.PostRequestCallback()
		{
			@Override
			public void requestCompleted(String results)
			{
				//check success and update interface
				try
				{
					// A null or non-JSON response throws here and is caught below. In that case no
					// dialog appears and no cooldown starts.
					JSONObject responseData = new JSONObject(results);
					if(!responseData.has("error"))
					{//did change
						// A missing "boosters" field reads as 0 and is still shown in the dialog.
						final int boosters = responseData.optInt("boosters");
						//update UI
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								GeoKing geoKing = (GeoKing)getApplicationContext();
								// Marking the type as shared must happen before startTimer, whose
								// loop runs only while the type is unavailable. In the other order
								// the thread would find the type still available and restore the
								// ready text at once.
								geoKing.SetSharedForBoosters(succesType);
								startTimer(succesType);
								
								AlertDialog.Builder builder = new AlertDialog.Builder(CreateChallengeInviteFriendsActivity.this);
								builder.setTitle(R.string.STORE_BOOSTERS_RECEIVED_TITLE)
								.setMessage(getString(R.string.STORE_BOOSTERS_RECEIVED_TEXT, boosters))
								.setCancelable(false)
								.setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener()
								{
					           		// OK only closes the dialog. Because setCancelable is false,
					           		// this button is the only way to dismiss it.
					           		public void onClick(DialogInterface dialog, int id)
									{
									}
					           	});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}
					else
					{//fail
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(CreateChallengeInviteFriendsActivity.this);
								builder.setTitle(R.string.STORE_BOOSTERS_NOT_RECEIVED_TITLE)
								.setMessage(R.string.STORE_BOOSTERS_NOT_RECEIVED_TEXT)
								.setCancelable(false)
								.setPositiveButton(getResources().getText(R.string.COMMON_OK), new DialogInterface.OnClickListener()
								{
					           		// Same dismiss-only button as the success dialog; no state
					           		// changes on failure.
					           		public void onClick(DialogInterface dialog, int id)
									{
									}
					           	});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}
				}
				catch(Exception e)
				{
					//response not in JSON
				}
			}
		});
	}

	/**
	 * Encodes in form style with UTF-8, so spaces become '+'. Every Java platform must support
	 * UTF-8, so returning the raw string is only a formal fallback.
	 */
	private String urlEncode(String s)
	{
	    try
	    {
	        return URLEncoder.encode(s, "UTF-8");
	    }
	    catch (UnsupportedEncodingException wtf)
	    {
	        return s;
	    }
	}
}
