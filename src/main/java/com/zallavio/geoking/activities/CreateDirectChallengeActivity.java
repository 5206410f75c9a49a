/*
 * Shows one user's profile and offers to start a match against them, using the user id passed in
 * the "user_id" extra. onCreate styles the views, wires the buttons and starts loading the avatar.
 * The first onResume posts to get-link-challenge-profile.php and fills in the username and premium
 * flag. renderView then plays a chain of animations that reveals the title, label, text and
 * finally the buttons. The challenge button posts to create-opponent-match.php, and
 * handleCreateResults either closes with RESULT_OK or shows an alert; every exit sets
 * GeoKing.keepMusicGoing so the onStop that follows leaves the music playing.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.SquareImage;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

public class CreateDirectChallengeActivity extends ActionBarActivity {

    /**
     * starting blocks a second create request while one is pending. isInitiated limits the profile
     * load to the first onResume.
     */
    private boolean starting, isInitiated;
    /**
     * The user to challenge. It stays 0 if the extra is missing.
     */
    long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_direct_challenge_view);

        Bundle extras = getIntent().getExtras();

        // Both the extras bundle and the key are checked; without them the screen closes at once.
        if (extras != null && extras.containsKey("user_id")) {

            // get userId
            userId = extras.getLong("user_id");

        } else {

            // user id was supposed to be here

            GeoKing.keepMusicGoing = true;
            finish();

        }

        // profile pics image fetcher
        ImageFetcher mProfileImageFetcher = ((GeoKing) getApplicationContext()).getImageFetcher(300);

        GeoKing geoKing = ((GeoKing)this.getApplicationContext());

        // Loaded from the app's assets. The same Typeface is applied to the title, its shadow, the
        // text and both buttons.
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        TextView title = (TextView)findViewById(R.id.createDirectChallenge_title);
        title.setTypeface(titanOne);
        TextView titleShadow = (TextView)findViewById(R.id.createDirectChallenge_titleShadow);
        titleShadow.setTypeface(titanOne);
        TextView text = (TextView)findViewById(R.id.createDirectChallenge_text);
        text.setTypeface(titanOne);

        Button challengeButton = (Button)findViewById(R.id.createDirectChallenge_challengeButton);
        challengeButton.setTypeface(titanOne);
        Button doneButton = (Button)findViewById(R.id.createDirectChallenge_doneButton);
        doneButton.setTypeface(titanOne);

        // Done closes the screen without a result, using the same top-to-bottom transition as the
        // other exits.
        findViewById(R.id.createDirectChallenge_doneButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closeActivity();

            }
        });

        // Set challenge button OnClick
        findViewById(R.id.createDirectChallenge_challengeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                createChallenge();

            }
        });

        // Show the profile image.
        SquareImage squareImage = (SquareImage)findViewById(R.id.createDirectChallenge_image);
        // The square image gets the user id before its avatar URL is requested. Its premium flag
        // is set later, once the profile reply arrives.
        squareImage.setUserId(userId);
        // The avatar URL is API_HOST followed by avatar.php with u set to the user id; user 7
        // gives "avatar.php?u=7" after the host.
        mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + userId, squareImage);

    }

    @Override
    public void onBackPressed() {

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

        // Music stops only when no exit path set keepMusicGoing beforehand. The flag is then
        // reset, so each setting covers a single stop.
        if (!GeoKing.keepMusicGoing) {

            ((GeoKing)getApplicationContext()).stopBackgroundMusic();

        }

        GeoKing.keepMusicGoing = false;

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onResume() {

        super.onResume();

        ((GeoKing) getApplicationContext()).sendScreen("Create challenge from link");

        // Guarded so that resuming after a pause, for example after a dialog or the purchase flow,
        // neither reloads the profile nor replays the reveal animations.
        if (!isInitiated) {

            isInitiated = true;

            loadUserProfile();

        }

    }

    /**
     * Reveals the screen in three chained stages, each started from the previous animation's
     * onAnimationEnd. The title takes 500 ms and the level label 600 ms. The text (700 ms) and the
     * buttons container (1500 ms) then start together, so the buttons settle about 2.6 s after the
     * start.
     */
    private void renderView() {

        findViewById(R.id.createDirectChallenge_titleContainer).setVisibility(View.VISIBLE);

        // Scales both axes from 0 to 1 around the view's centre, with pivots of 0.5 relative to
        // the view itself. fillAfter false has no visible effect because the end scale is the
        // normal size.
        ScaleAnimation titleScaleAnimation = new ScaleAnimation(0.0f,
                1.0f,
                0.0f,
                1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        titleScaleAnimation.setDuration(500);
        titleScaleAnimation.setFillAfter(false);

        titleScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Posts the next stage to the UI thread before it touches any views.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Each container is made visible right before its own animation starts, so
                        // it does not appear at full size early.
                        findViewById(R.id.createDirectChallenge_levelLabelContainer).setVisibility(View.VISIBLE);

                        ScaleAnimation levelScaleAnimation = new ScaleAnimation(0.0f,
                                1.0f,
                                0.0f,
                                1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        levelScaleAnimation.setDuration(600);
                        levelScaleAnimation.setFillAfter(false);
                        // The accelerate interpolator makes the label grow slowly at first and
                        // quickly at the end.
                        levelScaleAnimation.setInterpolator(new AccelerateInterpolator());

                        levelScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        ScaleAnimation levelTextAnimation = new ScaleAnimation(0.0f,
                                                1.0f,
                                                0.0f,
                                                1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                        levelTextAnimation.setDuration(700);
                                        levelTextAnimation.setFillAfter(false);
                                        levelTextAnimation.setInterpolator(new AccelerateInterpolator());

                                        findViewById(R.id.createDirectChallenge_text).setVisibility(View.VISIBLE);
                                        // The text and the buttons start together, so the buttons'
                                        // 1500 ms slide is the last thing to finish.
                                        findViewById(R.id.createDirectChallenge_text).startAnimation(levelTextAnimation);

                                        // Display player buttons
                                        TranslateAnimation buttonsContainerAnimation = new TranslateAnimation(
                                                TranslateAnimation.RELATIVE_TO_SELF, 0,
                                                TranslateAnimation.RELATIVE_TO_SELF, 0,
                                                TranslateAnimation.RELATIVE_TO_SELF, 1,
                                                TranslateAnimation.RELATIVE_TO_SELF, 0);
                                        // The slide starts one full height of the container below
                                        // its place (Y delta 1 relative to itself) and ends at 0.
                                        // fillAfter keeps the container at the end position, and
                                        // the decelerate interpolator slows it as it arrives.
                                        buttonsContainerAnimation.setDuration(1500);
                                        buttonsContainerAnimation.setFillAfter(true);
                                        buttonsContainerAnimation.setInterpolator(new DecelerateInterpolator());

                                        findViewById(R.id.createDirectChallenge_buttonsContainer).setVisibility(View.VISIBLE);
                                        findViewById(R.id.createDirectChallenge_buttonsContainer).startAnimation(buttonsContainerAnimation);

                                    }

                                });

                            }
                        });

                        findViewById(R.id.createDirectChallenge_levelLabelContainer).startAnimation(levelScaleAnimation);
                    }

                });

            }
        });

        // Starting the title animation is what starts the whole chain.
        findViewById(R.id.createDirectChallenge_titleContainer).startAnimation(titleScaleAnimation);

    }

    /**
     * Fetches the username and premium flag for userId. The success path returns early. Every
     * other outcome, such as a null reply, an "error" key, bad JSON or a missing username, falls
     * through to closeActivity on the UI thread.
     */
    private void loadUserProfile() {

        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("u", "" + userId);

        GeoKing.doPostRequestToEndpoint("get-link-challenge-profile.php", params, new GeoKing.PostRequestCallback() {

            @Override
            public void requestCompleted(String results) {

                if (results != null) {

                    try {
                        JSONObject jsonResults = new JSONObject(results);

                        // username is read before the error check. An error reply without a
                        // username therefore throws here and ends in the same close as a plain
                        // error reply.
                        final String username = jsonResults.getString("username");
                        final boolean premium = jsonResults.optInt("premium") == 1;

                        // The views are only touched inside runOnUiThread, since this code runs in
                        // the request callback.
                        if (!jsonResults.has("error")) {

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    ((TextView)findViewById(R.id.createDirectChallenge_title)).setText(username);
                                    ((TextView)findViewById(R.id.createDirectChallenge_titleShadow)).setText(username);
                                    ((TextView)findViewById(R.id.createDirectChallenge_text)).setText(getString(R.string.CREATE_DIRECT_CHALLENGE_TEXT, username));

                                    // Premium status comes from optInt, so a missing field counts
                                    // as not premium.
                                    SquareImage squareImage = (SquareImage)findViewById(R.id.createDirectChallenge_image);
                                    squareImage.setPremium(premium);

                                    renderView();

                                }

                            });

                            // The return skips the closeActivity below; without it, a successful
                            // load would still close the screen.
                            return;

                        }

                    } catch (Exception e) { }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            closeActivity();

                        }

                    });

                } else {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            closeActivity();

                        }

                    });

                }

            }

        });

    }

    /**
     * Sends an ordinary match request for userId, and the starting flag ignores repeated taps
     * until the reply arrives. There is no region or premium check on this path.
     */
    private void createChallenge() {

        if (!starting) {

            starting = true;

            Dictionary<String, String> params = new Hashtable<String, String>();

            String url = "create-opponent-match.php";

            params.put("u", "" + userId);

            GeoKing.doPostRequestToEndpoint(url, params, new GeoKing.PostRequestCallback() {

                @Override
                public void requestCompleted(String results) {

                    // Cleared before the reply is handled so the player can retry after a failure
                    // dialog.
                    starting = false;
                    handleCreateResults(results);

                }

            });

        }

    }

    /**
     * Every exit in this class goes through here, apart from Back. keepMusicGoing stops the next
     * onStop from stopping the music, and the transition override right after finish gives the
     * top-to-bottom exit animation.
     */
    private void closeActivity() {

        GeoKing.keepMusicGoing = true;
        finish();
        overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);

    }

    /**
     * Runs on the UI thread because it shows dialogs and closes the screen from the request
     * callback.
     */
    private void handleCreateResults(final String results) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    JSONObject jsonResults = new JSONObject(results);

                    // Success means only that there is no "error" key. The caller gets RESULT_OK
                    // before the screen closes.
                    if (!jsonResults.has("error")) {

                        // invite was sent
                        setResult(RESULT_OK);
                        closeActivity();

                    } else {

                        // invite sending failed
                        if (jsonResults.optInt("code") == 3) {

                            // user has reached limit on active matches

                            new AlertDialog.Builder(CreateDirectChallengeActivity.this)
                                    .setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE)
                                    .setMessage(String.format(getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT),
                                            jsonResults.getInt("max_active_matches")))
                                    .setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() {

                                        // Reached from the active-match limit dialog (error code
                                        // 3), whose message is formatted with max_active_matches.
                                        // If max_active_matches is missing, getInt throws and the
                                        // catch shows the generic failure dialog instead.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            GeoKing geoKing = ((GeoKing)getApplicationContext());
                                            geoKing.PurchasePremium(CreateDirectChallengeActivity.this);

                                        }
                                    })
                                    .setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // do nothing

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                        } else {

                            // Other error codes only show the generic failure dialog. The screen
                            // stays open so the challenge can be retried.
                            new AlertDialog.Builder(CreateDirectChallengeActivity.this)
                                    .setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
                                    .setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // do nothing

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                        }

                    }

                } catch (Exception e) {

                    // Replies that are not valid JSON end up here, with the same message as a
                    // server-reported failure.
                    new AlertDialog.Builder(CreateDirectChallengeActivity.this)
                            .setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
                            .setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // do nothing

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }

            }

        });

    }

}
