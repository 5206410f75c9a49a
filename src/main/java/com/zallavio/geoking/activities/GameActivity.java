/*
 * Runs one round of a map guessing match: the player sees a place name, drops a pin on a satellite
 * map, then sees the true location, the distance in kilometers and, when allowed, the opponent's
 * pin. Control moves through callbacks. The map-loaded callback opens the introduction once
 * (request 4001) or calls loadRoundData, which either creates a round through another activity
 * (5001) or loads the round's places. Each place then passes through loadPlace, donePlacing,
 * showCorrect with saveResults, loadBetweenScreen (3001) and clearAndLoadNextPlace, until
 * currentPlace reaches the length of placesJson and saveRoundResults posts the collected results.
 * The fields currentPlace, thisRoundPlace, placedMarker, allowPlace and animatingResults are
 * shared by these steps and decide which branch each callback takes, and each deliberate
 * navigation sets GeoKing.keepMusicGoing first so that onStop leaves the background music playing.
 */
package com.zallavio.geoking.activities;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.image.ImageFetcher;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.CustomMapFragment;
import com.zallavio.geoking.controls.MapWrapperLayout;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.geoking.controls.TimerView;

import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TimerView.TimerViewListener so that the action bar timer can report expiry through
 * timeRanOut, which ends the current placement the same way the done button does.
 */
public class GameActivity extends ActionBarActivity implements TimerView.TimerViewListener {
    // Objects, views
    private GoogleMap mMap;
    private RelativeLayout selectRegionView;
    /**
     * Avatars of this player (user1) and the opponent (user2) shown in the action bar;
     * setupUserPins later reads their current drawables to paint each face into a map pin.
     */
    private SquareImage user1Image, user2Image;
    /**
     * Per-place countdown in the custom action bar; it runs only in the real game, and its passed
     * time is written into each place's saved result.
     */
    private TimerView timerView;

    // Match variables
    private long matchId;
    /**
     * currentPlace indexes placesJson for the whole round, including places restored from saved
     * results, while thisRoundPlace counts only places played since this screen loaded the round,
     * so 0 means no place has been shown yet. nextRound is only forwarded to
     * CreateNewRoundActivity, and the two clue counts drive renderClues.
     */
    private int currentPlace, thisRoundPlace, nextRound, timeClues, targetClues;
    /**
     * Meters; -1 until setupMapRegion derives it from the region's diagonal. It is the radius of
     * the target-clue circle and bounds how far that circle's center may stray from the answer.
     */
    private float regionRadius;
    /**
     * placesJson holds the places to guess, each read for latitude, longitude, id, local or ascii
     * names and optional opponent fields.
     */
    private JSONArray regionsJson, placesJson;
    /**
     * regionJson supplies the bounding box and region name. placesResults maps each place id to
     * this player's guess and is saved after every place, so a reopened round can resume.
     */
    private JSONObject regionJson, placesResults;
    /**
     * The user ids come from get-round-id.php, where 0 shows a question-mark avatar; a roundId of
     * 0 means no round exists yet. myUserDistance is the last guess's error in whole kilometers,
     * truncated.
     */
    private long roundId, myUserId, otherUserId, myUserDistance;
    /**
     * gameStarted is set once a round or intro has started; it blocks a second loadRoundData and
     * makes the back button do nothing. The two clue flags are cleared for every place, limit each
     * clue to one use per place, and are sent with the result as "1" or "0".
     */
    private boolean gameStarted, usedTargetClue, usedTimeClue;
    /**
     * premiumPreview is decided per place in donePlacing and lets showCorrect reveal the opponent
     * pin to a player without premium. extraAnimation is set when a bullseye or awesome effect
     * runs and lengthens the wait before the between-screen snapshot.
     */
    private boolean premiumPreview, extraAnimation;
    /**
     * True while the tutorial round from get-test-match.php is played: the timer is hidden,
     * results are not saved, target clues are not reported to the server, and the end of each
     * place leads to the pass or retry logic instead of the between screen.
     */
    private boolean isIntroGame;

    // Map variables
    private boolean allowPlace, isZoomed;
    /**
     * Camera zoom recorded when a place is shown; double-tap zoom adds to it.
     */
    private float defaultZoom;
    /**
     * placedMarker is the player's guess, null until the first tap, drag or forced submit, and
     * removed by clearMap; the other two are added by showCorrect.
     */
    private Marker placedMarker, correctMarker, opponentMarker;
    /**
     * correctCircle grows to the guess's error in showCorrect; hintCircle is drawn by
     * useTargetClue. Both are removed and nulled in clearMap.
     */
    private Circle correctCircle, hintCircle;
    /**
     * Both start as the same decoded pin bitmap; setupUserPins replaces each with a new bitmap
     * that has the matching avatar painted in.
     */
    private Bitmap user1Pin, user2Pin;
    /**
     * Region bounds that the camera returns to before each place and when zooming out.
     */
    private LatLngBounds originalBounds;
    private DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    // Other
    private ImageFetcher mProfileImageFetcher;

    // Animation
    private boolean animatingTutorial, animatingResults, starting;
    /**
     * Kept so completeAnimations can jump the result circle and both distance counters to their
     * end when the map is tapped during results.
     */
    private ValueAnimator circleAnimator, myAnimator, opponentAnimator;


    /**
     * Builds the screen: the action bar with timer and avatars, fonts, click handlers and the map;
     * the round itself loads only once the map reports it has loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_view);

        ((GeoKing)getApplicationContext()).setupActionBar(this, R.layout.action_bar_game);
        // The timer lives in the custom action bar view installed by setupActionBar, so it must be
        // looked up after that call.
        timerView = (TimerView) getSupportActionBar().getCustomView().findViewById(R.id.actionBar_timer);
        timerView.setEventListener(this);

        // Pins start shared; setupUserPins draws each on a new bitmap, so the decoded source is
        // never painted over.
        user1Pin = BitmapFactory.decodeResource(this.getResources(), R.drawable.pin);
        user2Pin = user1Pin;

        user1Image = (SquareImage) getSupportActionBar().getCustomView().findViewById(R.id.actionBar_user1_image);
        user2Image = (SquareImage) getSupportActionBar().getCustomView().findViewById(R.id.actionBar_user2_image);

        mProfileImageFetcher = ((GeoKing) getApplicationContext()).getImageFetcher(200);

        Typeface TitanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        ((TextView) findViewById(R.id.game_myDistanceLabel)).setTypeface(TitanOne);
        ((TextView) findViewById(R.id.game_opponentDistanceLabel)).setTypeface(TitanOne);
        ((TextView) findViewById(R.id.game_bullseyeLabel)).setTypeface(TitanOne);
        ((TextView) findViewById(R.id.game_awesomeLabel)).setTypeface(TitanOne);
        ((TextView) findViewById(R.id.game_tutorialLabel)).setTypeface(TitanOne);
        ((TextView) findViewById(R.id.game_timeClueSecondsLeft)).setTypeface(TitanOne);

        ((TextView) findViewById(R.id.game_cityLabel)).setTypeface(TitanOne);
        // Label onclick
        ((TextView) findViewById(R.id.game_cityLabel)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the place name only repeats the placing hint; returning true consumes
                // the touch. animateTutorial ignores the call while another hint is on screen.
                animateTutorial(getString(R.string.GAME_HINT_TAP_ON_MAP_TO_PLACE), 3000, 1000);
                return true;
            }
        });

        ((Button) findViewById(R.id.game_doneButton)).setTypeface(TitanOne);
        // Done button onclick
        ((Button) findViewById(R.id.game_doneButton)).setOnTouchListener(new ButtonPressTouchListener());
        ((Button) findViewById(R.id.game_doneButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // doneButtonClicked does nothing until a pin has been placed.
                doneButtonClicked();
            }
        });

        // Clue onclicks
        findViewById(R.id.game_targetClueContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useTargetClue();
            }
        });
        findViewById(R.id.game_timeClueContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useTimeClue();
            }
        });

        // setupMap only registers a map-loaded callback; the match data is requested from that
        // callback.
        setupMap();

        // Read the extras
        try {
            // When the intent has no extras, getExtras returns null and this call throws; the
            // activity then closes, with keepMusicGoing set so onStop keeps the music.
            matchId = getIntent().getExtras().getLong("match_id");
        } catch (Exception e) {
            GeoKing.keepMusicGoing = true;
            finish();
        }
    }

    @Override
    public void onStart()
    {
        // Music starts on every start; onStop below decides whether to stop it.
        super.onStart();
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // keepMusicGoing is set just before this activity opens another screen or finishes on
        // purpose; it is cleared after each stop, so any later stop, such as leaving the app,
        // silences the music.
        if (!GeoKing.keepMusicGoing) {
            ((GeoKing) getApplicationContext()).stopBackgroundMusic();
        }
        GeoKing.keepMusicGoing = false;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // A place still being guessed when the activity pauses is submitted at once through
        // forceDonePlacing, with a pin at the screen center if none was placed.
        if (allowPlace)
        {
            forceDonePlacing();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        ((GeoKing)getApplicationContext()).sendScreen("Game");
        // Clue counts are fetched again on every resume, since they can change while another
        // screen is showing.
        refreshUserClues();
    }


    @Override
    public void onBackPressed() {
        // Back works only before a game has started; once a round or intro is running the press is
        // ignored.
        if (!gameStarted) {
            GeoKing.keepMusicGoing = true;
            super.onBackPressed();
        }
    }


    // DATA

    private void loadRoundData() {
        // Asks the server for this match's round id and the two players, then branches to the
        // intro, round creation or round loading. The gameStarted guard stops a second load once
        // play has begun.
        if (!gameStarted) {
            Dictionary<String, String> params = new Hashtable<String, String>();
            params.put("m", "" + matchId);

            GeoKing.doPostRequestToEndpoint("get-round-id.php", params, new GeoKing.PostRequestCallback() {
                public void requestCompleted(String results) {
                    try {
                        JSONObject jsonResult = new JSONObject(results);
                        // A response with an "error" key, or any parse or missing-field exception,
                        // shows the same failure dialog, whose OK button closes the activity.
                        if (!jsonResult.has("error")) {
                            // Set user id's
                            myUserId = jsonResult.getLong("my_user_id");
                            otherUserId = jsonResult.getLong("other_user_id");
                            // optInt yields 0 when the flag is missing, so a missing premium flag
                            // counts as not premium.
                            user1Image.setPremium(jsonResult.optInt("my_user_premium") == 1);
                            user2Image.setPremium(jsonResult.optInt("other_user_premium") == 1);

                            // A user id of 0 gets the question-mark image instead of an avatar
                            // request, for either player.
                            if (myUserId == 0) {
                                user1Image.setImageResource(R.drawable.question_mark);
                            } else {
                                mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + myUserId, user1Image);
                            }

                            if (otherUserId == 0) {
                                user2Image.setImageResource(R.drawable.question_mark);
                            } else {
                                mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + otherUserId, user2Image);
                            }

                            roundId = jsonResult.getLong("round_id");
                            nextRound = jsonResult.getInt("next_round");

                            // The intro flag is set by onActivityResult when the introduction
                            // screen returns, so the tutorial round loads instead of the real one.
                            if (isIntroGame) {
                                loadTestRound();
                            }
                            else {
                                // With no round yet, CreateNewRoundActivity is opened; its result
                                // (5001) calls loadRoundData again to read the new round id.
                                if (roundId == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            createNewRound();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadRound();
                                        }
                                    });
                                }
                            }
                        } else {
                            new AlertDialog.Builder(GameActivity.this)
                                    .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                                    .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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
                        new AlertDialog.Builder(GameActivity.this)
                                .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                                .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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
    }

    /**
     * Same flow as loadRound but asks get-test-match.php, in the app's language, for the tutorial
     * places, and starts startIntroGame. A reply with no places, an error key or bad JSON shows
     * the failure dialog.
     */
    private void loadTestRound() {
        // Set params for request
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("l", getString(R.string.LANGUAGE_CODE));

        GeoKing.doPostRequestToEndpoint("get-test-match.php", params, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResult = new JSONObject(results);
                    if (!jsonResult.has("error")) {
                        // Get the json objects
                        placesJson = jsonResult.getJSONArray("data");
                        regionJson = jsonResult.getJSONObject("region");
                        JSONObject cluesJson = jsonResult.getJSONObject("clues");

                        // Clue counts from this reply replace any values fetched earlier.
                        timeClues = cluesJson.getInt("time_clues");
                        targetClues = cluesJson.getInt("target_clues");

                        if (placesJson.length() > 0) {
                            startIntroGame();
                        } else {
                            new AlertDialog.Builder(GameActivity.this)
                                    .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                                    .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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
                        new AlertDialog.Builder(GameActivity.this)
                                .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                                .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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
                    new AlertDialog.Builder(GameActivity.this)
                            .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                            .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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
     * Called after the intro is passed. It clears the map, leaves intro mode and resets the
     * indices and regionRadius, then reuses the roundId already read in loadRoundData to create or
     * load the real round. gameStarted goes back to false until startGame sets it again.
     */
    private void startRealGame() {

        clearMap();

        isIntroGame = false;

        // Load map
        gameStarted = false;
        currentPlace = 0;
        thisRoundPlace = 0;
        regionRadius = -1;

        if (roundId == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createNewRound();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadRound();
                }
            });
        }
    }

    /**
     * Request code 5001 is handled in onActivityResult, which reloads the round data once the new
     * round exists.
     */
    private void createNewRound() {
        // Start new round activity
        Intent betweenScreenIntent = new Intent(this, CreateNewRoundActivity.class);
        betweenScreenIntent.putExtra("matchId", matchId);
        betweenScreenIntent.putExtra("nextRound", nextRound);
        GeoKing.keepMusicGoing = true;
        startActivityForResult(betweenScreenIntent, 5001);
    }

    /**
     * Sends no parameters. An error key, a parse failure or missing keys all leave both counts at
     * 0, which hides both clue buttons; the finally block renders the result on the UI thread in
     * every case.
     */
    private void refreshUserClues() {
        GeoKing.doPostRequestToEndpoint("get-user-clues.php", null, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                try {
                    JSONObject userCluesJson = new JSONObject(results);
                    if (!userCluesJson.has("error")) {
                        targetClues = userCluesJson.optInt("target_clues");
                        timeClues = userCluesJson.optInt("time_clues");
                    } else {
                        targetClues = 0;
                        timeClues = 0;
                    }
                } catch (Exception e) {
                    targetClues = 0;
                    timeClues = 0;
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            renderClues();
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the round's places for this match, round and language. A non-empty array starts the
     * game; an empty array, an error key or any exception shows the failure dialog that closes the
     * activity.
     */
    private void loadRound() {
        // Set params for request
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("m", "" + matchId);
        params.put("r", "" + roundId);
        params.put("l", getString(R.string.LANGUAGE_CODE));

        GeoKing.doPostRequestToEndpoint("get-round.php", params, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResult = new JSONObject(results);
                    if (!jsonResult.has("error")) {
                        // Get the data array
                        placesJson = jsonResult.getJSONArray("data");
                        regionJson = jsonResult.getJSONObject("region");
                        JSONObject cluesJson = jsonResult.getJSONObject("clues");

                        // getInt throws when a clue count is missing, which lands in the failure
                        // dialog rather than leaving stale counts.
                        timeClues = cluesJson.getInt("time_clues");
                        targetClues = cluesJson.getInt("target_clues");

                        if (placesJson.length() > 0) {
                            startGame();
                        } else {
                            new AlertDialog.Builder(GameActivity.this)
                                    .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                                    .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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
                        new AlertDialog.Builder(GameActivity.this)
                                .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                                .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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
                    new AlertDialog.Builder(GameActivity.this)
                            .setTitle(R.string.MATCH_FETCH_FAILED_TITLE)
                            .setMessage(R.string.MATCH_FETCH_FAILED_TEXT)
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


    // GAME

    private void startGame() {
        // Saved results are read first so currentPlace already skips places played before the app
        // closed; then clues, pins and touch handling are set up.
        loadPrevoiusResults();
        renderClues();
        setupUserPins();
        setupMapTouch();

        // And start the match after the map is loaded
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            // This callback replaces the one set in setupMap. loadBetweenScreen sees
            // thisRoundPlace 0, so it skips the snapshot and opens the between screen, whose
            // result calls loadPlace for the first place.
            @Override
            public void onMapLoaded() {
                GeoKing geoKing = (GeoKing)getApplicationContext();
                loadBetweenScreen();
            }
        });

        // Set region bounds
        setupMapRegion();

        // This is used to avoid start match over and over
        gameStarted = true;
    }

    /**
     * Like startGame but with no restored results and no between screen: once the map has loaded,
     * a tutorial hint shows and the camera moves to the region, whose callback loads the first
     * place.
     */
    private void startIntroGame() {
        renderClues();
        setupUserPins();
        setupMapTouch();

        // Set region bounds
        setupMapRegion();

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                animateTutorial(getString(R.string.GAME_TUTORIAL_PROVE_SKILLS), 3000, 4000);
                animateToDefaultBounds();
            }
        });

        // This is used to avoid start match over and over
        gameStarted = true;
    }

    /**
     * Each key in the saved JSON is one finished place, so currentPlace advances by the key count;
     * two saved places make the third place next. Unparseable saved data is treated as none, and a
     * null string leaves placesResults untouched.
     */
    private void loadPrevoiusResults() {
        // See if we already made one or more entries for this round (in case the app got closed)
        try {
            GeoKing geoKing = (GeoKing) getApplicationContext();
            String previousResults = geoKing.getPreviousMatchResults(matchId, roundId);
            if (previousResults != null) {
                placesResults = new JSONObject(previousResults);
                Iterator<String> iter = placesResults.keys();
                while (iter.hasNext()) {
                    iter.next();
                    currentPlace++;
                }
            }
        } catch (JSONException e) {
            // No previous results to recall
        }
    }

    private void setupMapRegion() {
        try {
            // A top-left corner of exactly 0,0 is read as no fixed region, and the bounds are
            // built around all places instead.
            if (regionJson.getDouble("top_left_latitude") == 0 && regionJson.getDouble("top_left_longitude") == 0) {
                LatLngBounds.Builder originalBoundsBuilder = new LatLngBounds.Builder();
                for (int i = 0; i < placesJson.length(); i++) {
                    JSONObject place = placesJson.getJSONObject(i);
                    LatLng placeCoord = new LatLng(place.getDouble("latitude"), place.getDouble("longitude"));
                    originalBoundsBuilder.include(placeCoord);
                }

                // The padding of newLatLngBounds is the action bar height in pixels.
                originalBounds = originalBoundsBuilder.build();
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(originalBounds, getSupportActionBar().getHeight()));
                // Northeast to southwest is the diagonal of the bounds, so the radius is a share
                // of that length.
                LatLng leftCoord = originalBounds.northeast;
                LatLng rightCoord = originalBounds.southwest;
                float[] results = new float[1];
                Location.distanceBetween(leftCoord.latitude, leftCoord.longitude, rightCoord.latitude, rightCoord.longitude, results);
                // Region built from places: radius is 8 percent of the diagonal, so a 1,000,000 m
                // diagonal gives 80,000 m.
                regionRadius = results[0] * 0.08f;
            }
            else {
                // Fixed region: the box spans the two given corners, and the radius below is 10
                // percent of its diagonal, so a 1,000,000 m diagonal gives 100,000 m.
                LatLngBounds.Builder originalBoundsBuilder = new LatLngBounds.Builder();
                originalBoundsBuilder.include(new LatLng(regionJson.getDouble("top_left_latitude"), regionJson.getDouble("top_left_longitude")));
                originalBoundsBuilder.include(new LatLng(regionJson.getDouble("bottom_right_latitude"), regionJson.getDouble("bottom_right_longitude")));

                originalBounds = originalBoundsBuilder.build();
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(originalBounds, getSupportActionBar().getHeight()));
                LatLng leftCoord = new LatLng(regionJson.getDouble("top_left_latitude"), regionJson.getDouble("top_left_longitude"));
                LatLng rightCoord = new LatLng(regionJson.getDouble("bottom_right_latitude"), regionJson.getDouble("bottom_right_longitude"));
                float[] results = new float[1];
                Location.distanceBetween(leftCoord.latitude, leftCoord.longitude, rightCoord.latitude, rightCoord.longitude, results);
                regionRadius = results[0] * 0.1f;
            }
        } catch (Exception e) {
            // Any missing region or place field closes the activity, since the camera and the clue
            // radius both need these values.
            GeoKing.keepMusicGoing = true;
            finish();
        }
    }

    /**
     * Paints each avatar into a circle near the top of a copy of the pin bitmap and replaces the
     * pin fields with the copies. It reads whatever images the avatar views hold at this moment,
     * falling back to the question mark when their bitmap is null.
     */
    private void setupUserPins() {
        // Setup user pins
        Bitmap user1Image, user2Image;
        BitmapDrawable user1BitmapDrawable = (BitmapDrawable) this.user1Image.getDrawable();
        user1Image = user1BitmapDrawable.getBitmap();

        // Fall back to question mark if no image
        if (user1Image == null)
        {
            user1Image = BitmapFactory.decodeResource(this.getResources(), R.drawable.question_mark);
        }

        BitmapDrawable user2BitmapDrawable = (BitmapDrawable) this.user2Image.getDrawable();
        user2Image = user2BitmapDrawable.getBitmap();

        // Fall back to question mark if no image
        if (user2Image == null)
        {
            user2Image = BitmapFactory.decodeResource(this.getResources(), R.drawable.question_mark);
        }

        // Draw user1 pin
        Bitmap newUser1Pin = Bitmap.createBitmap(user1Pin.getWidth(), user1Pin.getHeight(), Bitmap.Config.ARGB_8888);
        // The plain pin is drawn first so the avatar circle sits on top of it.
        Canvas mCanvasUser1 = new Canvas(newUser1Pin);
        mCanvasUser1.drawBitmap(user1Pin, 0f, 0f, null);

        Path clipPath = new Path();
        // Circle radius and offset are fixed fractions of the pin bitmap's size, so the circle
        // stays in the same place on the pin at any resolution.
        float radius = (float) (0.21698113207547169811320754716981f * mCanvasUser1.getHeight());
        float imageOriginX = (float) (0.035714285714285714285714285714286f * mCanvasUser1.getWidth());
        float imageOriginY = (float) (0.056603773584905660377358490566038f * mCanvasUser1.getHeight());
        clipPath.addCircle(imageOriginX + radius, imageOriginY + radius, radius, Path.Direction.CW);
        // After clipping, the white fill and the avatar touch only the circle, so transparent
        // parts of an avatar show white and overflow is cut off.
        mCanvasUser1.clipPath(clipPath);
        mCanvasUser1.drawColor(Color.WHITE);

        float factorX = (2 * radius) / user1Image.getWidth(), factorY = (2 * radius) / user1Image.getHeight();
        // The larger scale factor makes the avatar cover the circle. Example: radius 30 and a
        // 100x50 avatar give factors 0.6 and 1.2; with 1.2 the avatar is drawn 120x60 from the
        // circle's top-left corner, and the clip removes the part past the 60-pixel circle on the
        // right.
        float factor = Math.max(factorX, factorY);
        mCanvasUser1.drawBitmap(user1Image, new Rect(0,0,user1Image.getWidth(), user1Image.getHeight()), new Rect((int)imageOriginX, (int)imageOriginY, (int)imageOriginX + (int)(user1Image.getWidth() * factor), (int)imageOriginY + (int)(user1Image.getHeight() * factor)), null);

        // Placed pin
        user1Pin = newUser1Pin;

        // Draw user2 pin
        Bitmap newUser2Pin = Bitmap.createBitmap(user2Pin.getWidth(), user2Pin.getHeight(), Bitmap.Config.ARGB_8888);
        // Same drawing for the opponent, whose pin is used for the opponent marker in showCorrect.
        Canvas mCanvasUser2 = new Canvas(newUser2Pin);
        mCanvasUser2.drawBitmap(user2Pin, 0f, 0f, null);


        Path clipPathUser2 = new Path();
        radius = (float) (0.21698113207547169811320754716981f * mCanvasUser2.getHeight());
        imageOriginX = (float) (0.035714285714285714285714285714286f * mCanvasUser2.getWidth());
        imageOriginY = (float) (0.056603773584905660377358490566038f * mCanvasUser2.getHeight());
        clipPathUser2.addCircle(imageOriginX + radius, imageOriginY + radius, radius, Path.Direction.CW);
        mCanvasUser2.clipPath(clipPathUser2);
        mCanvasUser2.drawColor(Color.WHITE);

        if (user2Image != null) {
            factorX = (2 * radius) / user2Image.getWidth();
            factorY = (2 * radius) / user2Image.getHeight();
        }
        factor = Math.max(factorX, factorY);
        mCanvasUser2.drawBitmap(user2Image, new Rect(0,0,user2Image.getWidth(), user2Image.getHeight()), new Rect((int)imageOriginX, (int)imageOriginY, (int)imageOriginX + (int)(user2Image.getWidth() * factor), (int)imageOriginY + (int)(user2Image.getHeight() * factor)), null);


        // Placed pin
        user2Pin = newUser2Pin;
    }

    /**
     * Installs three handlers: a map click places or moves the pin, or ends result animations
     * early; marker clicks are consumed; and a wrapper touch listener drags the pin and detects
     * double taps.
     */
    private void setupMapTouch() {
        // Map onclick
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (allowPlace) {
                    if (placedMarker == null) {
                        // The anchor fractions are the same for every player-pin marker in this
                        // class, so a pin added by tap, drag, double tap or forced submit points
                        // at the same spot.
                        placedMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user1Pin)).anchor(0.26923077f, 0.93571428571f).position(latLng));
                    } else {
                        placedMarker.setPosition(latLng);
                    }
                } else if (animatingResults) {
                    // A tap during result animations jumps them to their end, which still runs
                    // their end listeners.
                    completeAnimations();
                }
            }
        }
        );


        // Returning true tells the map the click was handled, so the default marker behavior (info
        // window and camera centering) does not run.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // Define the drag listener
        ((CustomMapFragment)  getSupportFragmentManager().findFragmentById(R.id.game_map)).setOnTouchListener(new MapWrapperLayout.OnTouchListener() {
            // One listener instance keeps these fields across touch events. MAX_DURATION is the
            // largest total press time in milliseconds for two taps to count as a double tap.
            static final int MAX_DURATION = 400;
            float prevX = -1;
            float prevY = -1;
            float startX = -1;
            float startY = -1;

            long duration;
            long startTime;
            int clickCount = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside placing, touches are still consumed but nothing happens.
                if (allowPlace) {
                    int action = event.getAction();
                    int currX = (int) event.getRawX();
                    int currY = (int) event.getRawY();

                    switch (action & MotionEvent.ACTION_MASK) {
                        // A new press records its start and counts one click; if no pin exists
                        // yet, one is created a pin's height above the touch point.
                        case MotionEvent.ACTION_DOWN: {
                            prevX = currX;
                            prevY = currY;
                            startX = currX;
                            startY = currY;

                            startTime = System.currentTimeMillis();
                            clickCount++;

                            if (placedMarker == null) {
                                placedMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user1Pin)).anchor(0.26923077f, 0.93571428571f).position(mMap.getProjection().fromScreenLocation(new Point(currX, currY - user1Pin.getHeight()))));
                            }
                            break;
                        } case MotionEvent.ACTION_MOVE: {
                            // Each move shifts the pin by the finger's movement since the last
                            // event, through screen coordinates and back to a map position.
                            float offsetX = currX - prevX;
                            float offsetY = currY - prevY;

                            if (placedMarker != null) {
                                Point arrowPoint = mMap.getProjection().toScreenLocation(placedMarker.getPosition());
                                // Make it follow slowly instead to avoid jerkieness
                                float slowOffsetX = offsetX / 1.5f;
                                // The pin follows at two thirds of the finger's speed, and any
                                // non-zero step under one pixel is pushed past one. Example: a 1
                                // px move becomes 0.67, then 1.67, and truncation moves the pin 1
                                // px; a 9 px move gives 6 px; a zero move leaves it in place.
                                if (slowOffsetX > 0 && slowOffsetX < 1) {
                                    slowOffsetX += 1;
                                } else if (slowOffsetX < 0 && slowOffsetX > -1) {
                                    slowOffsetX -= 1;
                                }
                                float slowOffsetY = offsetY / 1.5f;
                                if (slowOffsetY > 0 && slowOffsetY < 1) {
                                    slowOffsetY += 1;
                                } else if (slowOffsetY < 0 && slowOffsetY > -1) {
                                    slowOffsetY -= 1;
                                }
                                arrowPoint.x = (int) (arrowPoint.x + slowOffsetX);
                                arrowPoint.y = (int) (arrowPoint.y + slowOffsetY);
                                placedMarker.setPosition(mMap.getProjection().fromScreenLocation(arrowPoint));
                            }

                            prevX = currX;
                            prevY = currY;

                            // This is to avoid doubletap being handled if place has been moved
                            if (Math.abs(startX - prevX) > 40 || Math.abs(startY - prevY) > 40) {
                                // Once the finger is more than 40 px from where it went down, the
                                // press is a drag, and the double-tap counters restart.
                                clickCount = 0;
                                duration = 0;
                            }
                            break;
                        }
                        // On release, the press length is added to duration. Only time held down
                        // is counted, not the gap between taps, so two 150 ms taps total 300 ms
                        // and zoom, while one held for 500 ms makes the pair fail.
                        case MotionEvent.ACTION_UP:
                            prevX = -1;
                            prevY = -1;

                            long timeDiff = System.currentTimeMillis() - startTime;

                            if (clickCount >= 1) {
                                duration += timeDiff;
                            }

                            // If doubletap, zoom
                            if (clickCount >= 2) {
                                // Whether or not the timing passed, a second release always resets
                                // both counters, so the next tap starts a new pair.
                                if (duration <= MAX_DURATION) {
                                    // The same one-pin-height offset as pin creation gives the
                                    // position passed in, but mapDoubleTapped only uses it when no
                                    // pin exists yet.
                                    mapDoubleTapped(mMap.getProjection().fromScreenLocation(new Point(currX, currY - user1Pin.getHeight())));
                                }
                                clickCount = 0;
                                duration = 0;
                            }
                            break;
                        // A second finger does not pinch-zoom; it shows a hint to double tap, with
                        // wording for the current zoom state.
                        case MotionEvent.ACTION_POINTER_DOWN:
                            animateTutorial(isZoomed ? getString(R.string.GAME_HINT_DOUBLE_TAP_TO_ZOOM_OUT) : getString(R.string.GAME_HINT_DOUBLE_TAP_TO_ZOOM_IN), 3000, 2000);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Ensures a pin exists, then toggles zoom: zooming in centers on the pin (not the tap),
     * zooming out returns to the region bounds, each over 300 ms.
     */
    private void mapDoubleTapped(LatLng position) {
        if (placedMarker == null) {
            placedMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user1Pin)).anchor(0.26923077f, 0.93571428571f).position(position));
        }

        if (!isZoomed) {

            // Example: a defaultZoom of 5.0 zooms to 7.0, and one of 9.0 zooms to 10.0.
            int zoomBy = 1;
            if (defaultZoom < 4) {
                zoomBy = 2;
            } else if (defaultZoom < 8) {
                zoomBy = 2;
            }

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(placedMarker.getPosition(), defaultZoom + zoomBy), 300, null);
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(originalBounds, getSupportActionBar().getHeight()), 300, null);
        }
        isZoomed = !isZoomed;
    }

    private void animateToDefaultBounds()
    {
        // loadPlace runs whether the camera move finishes or is cancelled, so the next place still
        // appears if the move is interrupted.
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(originalBounds, getSupportActionBar().getHeight()), 300, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                loadPlace();
            }

            @Override
            public void onCancel() {
                loadPlace();
            }
        });
    }

    /**
     * Shows the next place, or posts the round results once currentPlace passes the last place. A
     * null placesJson closes the activity.
     */
    private void loadPlace() {
        // Load next place
        if (placesJson == null) {
            GeoKing.keepMusicGoing = true;
            finish();
        } else if (currentPlace >= placesJson.length()) {
            saveRoundResults();
        } else {
            // Delay before showing the place
            new Thread(new Runnable() {
                public void run() {
                    // Delay
                    try {
                        // The one-second pause runs on a worker thread; all view work is posted
                        // back to the UI thread.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject place = placesJson.getJSONObject(currentPlace);
                                String placeName;

                                // Local names are preferred and ascii names used when the local
                                // value is null, both for the place and its region.
                                if (!place.isNull("local_name")) {
                                    placeName = place.getString("local_name");
                                } else {
                                    placeName = place.getString("ascii_name");
                                }

                                String countryName;
                                if (!place.isNull("region_local_name")) {
                                    countryName = place.getString("region_local_name");
                                } else {
                                    countryName = place.getString("region_ascii_name");
                                }

                                ((TextView) findViewById(R.id.game_cityLabel)).setText(placeName);
                                ((TextView) findViewById(R.id.game_cityLabel)).setVisibility(View.VISIBLE);

                                ((TextView) findViewById(R.id.game_countryLabel)).setText(countryName);
                                ((TextView) findViewById(R.id.game_countryLabel)).setVisibility(View.GONE);

                                // Slides the label down from two of its own heights above;
                                // fill-after keeps it at the final spot.
                                TranslateAnimation placeNameAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -2, TranslateAnimation.RELATIVE_TO_SELF, 0);
                                placeNameAnimation.setDuration(500);
                                placeNameAnimation.setFillAfter(true);

                                findViewById(R.id.game_cityLabelContainer).setVisibility(View.VISIBLE);
                                findViewById(R.id.game_cityLabelContainer).startAnimation(placeNameAnimation);

                                TranslateAnimation doneButtonAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -2, TranslateAnimation.RELATIVE_TO_SELF, 0);
                                doneButtonAnimation.setDuration(500);
                                doneButtonAnimation.setFillAfter(true);
                                findViewById(R.id.game_doneButton).setVisibility(View.VISIBLE);
                                findViewById(R.id.game_doneButton).setEnabled(true);
                                findViewById(R.id.game_doneButton).startAnimation(doneButtonAnimation);

                                // Recorded here, when the camera shows the region, as the base for
                                // double-tap zoom.
                                defaultZoom = mMap.getCameraPosition().zoom;

                                // Placing opens and both clue flags reset, so each clue can be
                                // used once on this place.
                                allowPlace = true;
                                usedTargetClue = false;
                                usedTimeClue = false;

                                //Start timer - don't do if intro game
                                if (!isIntroGame) {
                                    // Expiry reaches timeRanOut; the done button stops the timer
                                    // through doneButtonClicked.
                                    timerView.setVisibility(View.VISIBLE);
                                    timerView.StartTimer();
                                }
                                else {
                                    timerView.setVisibility(View.GONE);
                                }
                            }
                            catch (JSONException e)
                            {
                                GeoKing.keepMusicGoing = true;
                                finish();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void doneButtonClicked() {
        // Without a pin the button does nothing. The timer stops before donePlacing, whose later
        // saveResults reads timerView.GetPassedTime.
        if (placedMarker != null) {
            if (!isIntroGame) {
                TimerView timeView = (TimerView) getSupportActionBar().getCustomView().findViewById(R.id.actionBar_timer);
                timeView.StopTimer();
            }

            donePlacing();
        }
    }

    /**
     * Ends placing, animates the labels and then, off the UI thread, may pick a premium preview
     * before showCorrect and saveResults run on the UI thread.
     */
    private void donePlacing() {
        // Disable done button
        findViewById(R.id.game_doneButton).setEnabled(false);
        // Closing allowPlace here stops further taps, drags, clue use and the onPause submit for
        // this place.
        allowPlace = false;

        LinearLayout cityLabel = (LinearLayout) findViewById(R.id.game_cityLabelContainer);
        TextView countryLabel = (TextView) findViewById(R.id.game_countryLabel);
        // The region name is revealed with a vertical grow from its top edge.
        countryLabel.setVisibility(View.VISIBLE);
        ScaleAnimation countryLabelAnim = new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0);
        countryLabelAnim.setDuration(500);
        countryLabelAnim.setFillAfter(true);
        countryLabel.startAnimation(countryLabelAnim);

        // Get position to move label to, from top
        RelativeLayout root = (RelativeLayout) findViewById(R.id.rootLayout);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The difference between display height and root height is taken as the status bar offset.
        int statusBarOffset = dm.heightPixels - root.getMeasuredHeight();

        int originalPos[] = new int[2];
        cityLabel.getLocationOnScreen(originalPos);

        // Horizontal shift that centers the label. Example: a 1080 px wide screen and a 400 px
        // label give xDest 340; a label now at x 100 moves 240 px right.
        int xDest = dm.widthPixels / 2;
        xDest -= ((cityLabel.getMeasuredWidth()) / 2);
        int i = dm.heightPixels / 2 - cityLabel.getMeasuredHeight() / 2 - statusBarOffset;

        TranslateAnimation anim = new TranslateAnimation(0, xDest - originalPos[0], 0, 0);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        cityLabel.startAnimation(anim);

        // The done button slides up by two of its heights and stays there until loadPlace brings
        // it back.
        TranslateAnimation doneButtonAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -2);
        doneButtonAnimation.setDuration(500);
        doneButtonAnimation.setFillAfter(true);
        findViewById(R.id.game_doneButton).startAnimation(doneButtonAnimation);

        // Save the result
        final GeoKing geoKing = (GeoKing)getApplicationContext();

        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject place = placesJson.getJSONObject(currentPlace);

                    // Show a preview to about 20% of free users if the opponent has played this place
                    if (!isIntroGame && !place.isNull("other_user_distance")) {
                        // Math.random() * 100 above 80 happens about one time in five. After
                        // queueing the message, the worker sleeps 1.5 s so the results appear
                        // after it.
                        premiumPreview = !geoKing.isPremium() && ((Math.random() * 100) > 80);
                        if (premiumPreview) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animateTutorial("Premium preview!", 2000, 200);
                                }
                            });
                            // Delay
                            Thread.sleep(1500);
                        }
                    }
                } catch (JSONException e) {
                } catch (InterruptedException e) {
                } finally {
                    // The finally block means showCorrect always runs, even if reading the place
                    // failed or the sleep was interrupted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCorrect();
                            saveResults();

                            // Both counters advance only after showCorrect and saveResults, which
                            // read placesJson at the current index.
                            currentPlace++;
                            thisRoundPlace++;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Records this place's guess under its id and saves the whole map of results after every
     * place, so loadPrevoiusResults can resume after a restart; a repeated id overwrites its
     * entry. The intro saves nothing.
     */
    private void saveResults() {
        if (!isIntroGame) {
            if (placesResults == null) {
                placesResults = new JSONObject();
            }

            JSONObject placeResults = new JSONObject();
            try {
                JSONObject place = placesJson.getJSONObject(currentPlace);
                LatLng correctPlace = new LatLng(place.getDouble("latitude"), place.getDouble("longitude"));
                float[] results = new float[1];

                Location.distanceBetween(correctPlace.latitude, correctPlace.longitude, placedMarker.getPosition().latitude, placedMarker.getPosition().longitude, results);

                placeResults.put("time", timerView.GetPassedTime());
                // Distance is stored in kilometers as a float: 123,456 m becomes 123.456.
                placeResults.put("distance", results[0] / 1000);
                placeResults.put("longitude", placedMarker.getPosition().longitude);
                placeResults.put("latitude", placedMarker.getPosition().latitude);
                // Clue use is sent as the strings "1" or "0".
                placeResults.put("used_target_booster", usedTargetClue ? "1" : "0");
                placeResults.put("used_time_booster", usedTimeClue ? "1" : "0");
                placesResults.put(place.getString("id"), placeResults);

                // Save match results in preferences
                GeoKing geoKing = (GeoKing) getApplicationContext();
                geoKing.setPreviousMatchResults(matchId, roundId, placesResults.toString());
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Posts every place result for the round. On success, a new level hands this activity to
     * ReachedNewLevel; only the other branch clears the saved results, sets RESULT_OK and finishes
     * here.
     */
    private void saveRoundResults() {
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("r", "" + roundId);
        params.put("p", placesResults.toString());

        GeoKing.doPostRequestToEndpoint("save-round-results.php", params, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                try {
                    JSONObject saveJson = new JSONObject(results);
                    if (!saveJson.has("error")) {
                        // Check if new level
                        if (saveJson.has("new_level") && saveJson.optInt("new_level") == 1)
                        {
                            GeoKing geoKing = (GeoKing)getApplicationContext();
                            geoKing.ReachedNewLevel(GameActivity.this);
                        }
                        else {
                            // Clear previous results.
                            GeoKing geoKing = (GeoKing) getApplicationContext();
                            geoKing.clearPreviousMatchResults(matchId, roundId);

                            GeoKing.keepMusicGoing = true;
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // A failed save still returns RESULT_OK once the dialog is confirmed, the
                        // same as success.
                        new AlertDialog.Builder(GameActivity.this)
                                .setTitle(R.string.MATCH_SAVE_FAILED_TITLE)
                                .setMessage(R.string.MATCH_SAVE_FAILED_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        GeoKing.keepMusicGoing = true;
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(GameActivity.this)
                            .setTitle(R.string.MATCH_SAVE_FAILED_TITLE)
                            .setMessage(R.string.MATCH_SAVE_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    GeoKing.keepMusicGoing = true;
                                    setResult(RESULT_OK);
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
     * Each running animator is moved to one millisecond before its end and left running, so it
     * finishes on its next frame and its end listener still runs: the between screen for the
     * circle, the win or lose effect for the counters.
     */
    private void completeAnimations()
    {
        animatingResults = false;
        // Jump the running animations to their end
        if (circleAnimator != null && circleAnimator.isRunning()) {
            circleAnimator.setCurrentPlayTime(circleAnimator.getDuration() - 1);
        }

        if (myAnimator != null && myAnimator.isRunning()) {
            myAnimator.setCurrentPlayTime(myAnimator.getDuration() - 1);
        }

        if (opponentAnimator != null && opponentAnimator.isRunning()) {
            opponentAnimator.setCurrentPlayTime(opponentAnimator.getDuration() - 1);
        }
    }

    /**
     * Reveals the answer: measures the guess's error, adds the opponent pin when allowed, adds the
     * target pin and a circle that grows to the error, counts up the distances, triggers a bonus
     * effect for close guesses and frames all pins.
     */
    private void showCorrect() {
        try {
            float targetRadius;
            JSONObject place = placesJson.getJSONObject(currentPlace);
            LatLng correctPlace = new LatLng(place.getDouble("latitude"), place.getDouble("longitude"));
            float[] results = new float[1];
            Location.distanceBetween(correctPlace.latitude, correctPlace.longitude, placedMarker.getPosition().latitude, placedMarker.getPosition().longitude, results);

            targetRadius = results[0];
            final GeoKing geoKing = (GeoKing)getApplicationContext();

            // Truncated to whole kilometers: 149,999 m gives 149, which still earns the awesome
            // effect below.
            myUserDistance = (long) (results[0]/1000);
            long otherUserDistance = -1; // -1 means other user hasn't played

            // If round not intro show the distance
            if (!isIntroGame) {
                // Place opponents pin, only if premium or premium preview
                if (!place.isNull("other_user_distance")) {
                    // The opponent pin and distance appear only when the opponent has played this
                    // place and the player is premium or won the preview.
                    if (geoKing.isPremium() || premiumPreview) {
                        LatLng opponentPlace = new LatLng(place.getDouble("other_user_latitude"), place.getDouble("other_user_longitude"));
                        opponentMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user2Pin)).anchor(0.26923077f, 0.93571428571f).position(opponentPlace));
                        otherUserDistance = place.getLong("other_user_distance");

                        // The opponent's label wins only when strictly closer; at equal distances
                        // both labels play the lose effect, since the player's label below also
                        // needs to be strictly closer.
                        opponentAnimator = animateDistanceText(R.id.game_opponentDistanceLabel, otherUserDistance, otherUserDistance < myUserDistance);
                    }
                }
            }

            correctMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.target_pin)).anchor(0.25531915f,0.91f).position(correctPlace));

            CircleOptions circleOptions;
            circleOptions = new CircleOptions()
                    .center(correctPlace)
                    .fillColor(0x44f56530)
                    .strokeColor(0xfff56530)
                    .strokeWidth(2)
                    .radius(1);

            // The circle starts at 1 m and the animator below grows it to the full error.
            correctCircle = mMap.addCircle(circleOptions);

            final float finalTargetRadius = targetRadius;
            animatingResults = true;
            circleAnimator = new ValueAnimator();
            // The 0 to 100 integers only drive the animator; the radius comes from the eased
            // fraction. Example: an 80,000 m error at fraction 0.5 gives a 40,000 m radius.
            circleAnimator.setIntValues(0, 100);
            circleAnimator.setDuration(2000);
            circleAnimator.setEvaluator(new IntEvaluator());
            circleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float progress;
                    try {
                        progress = valueAnimator.getAnimatedFraction();
                    }
                    catch (Exception e)
                    {
                        // Fall back to computing the fraction from the play time
                        progress = ((float)valueAnimator.getCurrentPlayTime()) / valueAnimator.getDuration();
                    }
                    correctCircle.setRadius(finalTargetRadius * progress);
                }
            });

            circleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // In the real game the between screen follows. In the intro, after 3 s, the
                    // guess either passes or the intro place is replayed. animatingResults drops
                    // either way, so map taps stop skipping animations.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isIntroGame) {
                                loadBetweenScreen();
                            }
                            else {
                               // Delay
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(3000);
                                        } catch (InterruptedException e) {
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Example: a 299 km guess passes, while a guess of
                                                // exactly 300 km is played again.
                                                if (myUserDistance < 300) {
                                                    // Below 300 km, intro passed
                                                    animateTutorial(getString(R.string.GAME_TUTORIAL_NICELY_DONE), 3000, 5000);

                                                    // Delay
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(7000);
                                                            } catch (InterruptedException e) {
                                                            }
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // About seven seconds after the praise message
                                                                    // appears, the real round starts.
                                                                    startRealGame();
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                } else {
                                                    // Too far away, retry the intro
                                                    animateTutorial(getString(R.string.GAME_TUTORIAL_ALMOST), 4000, 4000);

                                                    // Delay
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            try {
                                                                Thread.sleep(3000);
                                                            } catch (InterruptedException e) {
                                                            }
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Both counters go back to 0 so the intro's first
                                                                    // place is shown again after the map is cleared.
                                                                    currentPlace = 0;
                                                                    thisRoundPlace = 0;
                                                                    clearAndLoadNextPlace();
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                }
                                                }
                                        });
                                    }
                                }).start();
                            }
                            animatingResults = false;
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {


                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The circle runs for 2 s; both distance counters also take 2 s, so results land
            // together.
            circleAnimator.start();

            // Animate the distance fields
            myAnimator = animateDistanceText(R.id.game_myDistanceLabel, myUserDistance, otherUserDistance == -1 || otherUserDistance > myUserDistance);

            // The player's label wins when the opponent did not play (-1) or is farther. Under 50
            // km plays the bullseye effect and 50 to 149 km the awesome effect, each 1.8 s later
            // so it follows the counters; either sets extraAnimation, which lengthens the wait in
            // loadBetweenScreen.
            extraAnimation = false;
            // Bullseye animation
            if (myUserDistance < 50)
            {
                extraAnimation = true;
                // Delay
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1800);
                        } catch (InterruptedException e) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateBullseye();
                                geoKing.playAwesomeBg();
                                geoKing.playAwesome();
                            }
                        });
                    }
                }).start();
            } else if (myUserDistance < 150) {
                // Second tier: 50 to 149 km, with the same delay and sounds as the bullseye.
                extraAnimation = true;
                // Delay
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1800);
                        } catch (InterruptedException e) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateAwesome();
                                geoKing.playAwesomeBg();
                                geoKing.playAwesome();
                            }
                        });
                    }
                }).start();
            }

            // Animate to area
            LatLngBounds.Builder originalBoundsBuilder = new LatLngBounds.Builder();
            // The camera frames the guess, the answer and, when shown, the opponent pin; clearMap
            // nulls opponentMarker, so a pin from an earlier place is never included.
            originalBoundsBuilder.include(placedMarker.getPosition());
            originalBoundsBuilder.include(correctMarker.getPosition());
            if (opponentMarker != null) {
                originalBoundsBuilder.include(opponentMarker.getPosition());
            }
            LatLngBounds correctBounds = originalBoundsBuilder.build();
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(correctBounds, getSupportActionBar().getHeight()), 500, null);
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Shows the bullseye label with the shared special animation, hiding it when done, and fires
     * 20 star particles once from the guess's screen position.
     */
    private void animateBullseye()
    {
        final TextView bullseyeLabel = (TextView) findViewById(R.id.game_bullseyeLabel);
        bullseyeLabel.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(GameActivity.this, R.anim.special_animation_game);
        animation.setDuration(2000);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bullseyeLabel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bullseyeLabel.startAnimation(animation);

        // Create particles
        Point placedPoint = mMap.getProjection().toScreenLocation(placedMarker.getPosition());
        int numParticles = 20;
        // Stars start three quarters of a pin height above the pin's point, near the avatar
        // circle, and shrink from full size over 2 s.
        new ParticleSystem(this, numParticles, R.drawable.star, 2000)
                .setSpeedRange(0.1f, 0.2f)
                .setRotationSpeedRange(0, 150)
                .setAcceleration(0.0006f, 90)
                .addModifier(new ScaleModifier(0.2f, 1.0f, 0, 2000))
                .oneShot(placedPoint.x, placedPoint.y - (int)(user1Pin.getHeight() * 0.75f), numParticles);
    }

    /**
     * Same as animateBullseye but with the awesome label and the animation's own interpolator.
     */
    private void animateAwesome()
    {
        final TextView awesomeLabel = (TextView) findViewById(R.id.game_awesomeLabel);
        awesomeLabel.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.special_animation_game);
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                awesomeLabel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        awesomeLabel.startAnimation(animation);

        // Create particles
        Point placedPoint = mMap.getProjection().toScreenLocation(placedMarker.getPosition());
        int numParticles = 20;
        new ParticleSystem(this, numParticles, R.drawable.star, 2000)
                .setSpeedRange(0.1f, 0.2f)
                .setRotationSpeedRange(0, 150)
                .setAcceleration(0.0006f, 90)
                .addModifier(new ScaleModifier(0.2f, 1.0f, 0, 2000))
                .oneShot(placedPoint.x, placedPoint.y - (int)(user1Pin.getHeight() * 0.75f), numParticles);
    }

    /**
     * Shows one hint at a time: while a hint is showing, later calls are dropped, not queued.
     * duration is split evenly between fading in and out with pauseTime held in between; (3000,
     * 1000) gives 1.5 s in, 1 s held and 1.5 s out.
     */
    private void animateTutorial(String message, final long duration, final long pauseTime)
    {
        if (!animatingTutorial) {
            animatingTutorial = true;
            final TextView tutorialLabel = (TextView) findViewById(R.id.game_tutorialLabel);
            tutorialLabel.setText(message);
            tutorialLabel.setVisibility(View.VISIBLE);
            Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.tutorial_animation_in);
            animationIn.setDuration(duration / 2);
            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Delay
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // The hold runs on a worker thread, and the fade-out is posted
                                // back to the UI thread.
                                Thread.sleep(pauseTime);
                            } catch (InterruptedException e) {
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Animation animationOut = AnimationUtils.loadAnimation(GameActivity.this, R.anim.tutorial_animation_out);
                                    animationOut.setDuration(duration / 2);
                                    animationOut.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            tutorialLabel.setVisibility(View.GONE);
                                            // Only the end of the fade-out clears the flag, so a
                                            // new hint can start.
                                            animatingTutorial = false;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    tutorialLabel.startAnimation(animationOut);
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            tutorialLabel.startAnimation(animationIn);
        }
    }

    /**
     * After 400 ms the winning distance label grows to 1.5 times its size around its center, and
     * fill-after keeps it enlarged.
     */
    private void animateWin(final int textView) {
        final TextView distanceLabel = (TextView) findViewById(textView);
        // Delay
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(700);
                        scaleAnimation.setFillAfter(true);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        distanceLabel.startAnimation(scaleAnimation);
                    }
                });
            }
        }).start();
    }

    /**
     * After 400 ms the losing label shrinks to nothing; fill-after is off, so it springs back to
     * full size, but its text is cleared at the end, so it stays empty.
     */
    private void animateLose(final int textView) {
        final TextView distanceLabel = (TextView) findViewById(textView);

        // Delay
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setDuration(700);
                        scaleAnimation.setFillAfter(false);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                distanceLabel.setText("");
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        distanceLabel.startAnimation(scaleAnimation);
                    }
                });
            }
        }).start();
    }

    /**
     * Counts a distance label up from 0 in steps of 10 km over 2 s, sets the exact value at the
     * end and then plays the win or lose effect. Example: 1,234 km animates integers 0 to 123,
     * shown as 0 to 1,230 km, then ends on 1,234 km.
     */
    private ValueAnimator animateDistanceText(final int textView, final long otherUserDistance, final boolean won) {
        final GeoKing geoKing = (GeoKing)getApplicationContext();

        final TextView distanceLabel = (TextView) findViewById(textView);
        ValueAnimator vDistanceAnimator = new ValueAnimator();
        vDistanceAnimator.setIntValues(0, (int) otherUserDistance / 10);
        vDistanceAnimator.setDuration(2000);
        vDistanceAnimator.setEvaluator(new IntEvaluator());
        vDistanceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        vDistanceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value is an Integer; it is parsed as a long and multiplied by 10
                // before formatting.
                distanceLabel.setText(geoKing.getDistanceStringFromKm(Long.parseLong("" + (valueAnimator.getAnimatedValue())) * 10));
            }
        });

        vDistanceAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                distanceLabel.setText(geoKing.getDistanceStringFromKm(otherUserDistance));

                if (won) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateWin(textView);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateLose(textView);
                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        vDistanceAnimator.start();

        // The animator is returned so showCorrect can keep it for completeAnimations.
        return vDistanceAnimator;
    }


    // INTRODUCTION AND MOVE BETWEEN SCREEN

    private void loadIntroduction() {
        // Request code 4001 is handled in onActivityResult, which switches to intro mode and loads
        // the round data.
        GeoKing.keepMusicGoing = true;
        Intent introductionIntent = new Intent(this, GameIntroductionActivity.class);
        // The introduction screen receives the action bar height in pixels.
        introductionIntent.putExtra("actionbar_height", getSupportActionBar().getHeight());
        startActivityForResult(introductionIntent, 4001);
    }

    private void loadBetweenScreen() {
        // Delay
        new Thread(new Runnable() {
            // After at least one place, this waits for the result effects (2.5 s with a bonus
            // effect, otherwise 1.3 s), saves a composed screenshot and then opens the between
            // screen. Before the first place it opens the screen at once.
            public void run() {
                // Wait for the result animations before taking the snapshot
                if (thisRoundPlace > 0) {
                    try {
                        if (extraAnimation) {
                            Thread.sleep(2500);
                        } else {
                            Thread.sleep(1300);
                        }
                    } catch (InterruptedException e) {
                    }
                }

                if (thisRoundPlace > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The app screenshot is the base; the map snapshot and the controls
                            // layer are drawn over it below the action bar.
                            final Bitmap appScreenshot = GeoKing.TakeScreenShot(GameActivity.this, false);

                            final RelativeLayout gameControls = ((RelativeLayout) findViewById(R.id.game_controls));
                            // The controls' drawing cache provides their bitmap; caching is turned
                            // off again once the composite is drawn.
                            gameControls.setDrawingCacheEnabled(true);
                            final Bitmap[] controlsScreenshot = {gameControls.getDrawingCache()};

                            // The snapshot arrives in a callback, and the between screen is
                            // started by a separate post that does not wait for it.
                            mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap screenshot) {
                                    Canvas mCanvasAppScreenshot = new Canvas(appScreenshot);
                                    mCanvasAppScreenshot.drawBitmap(appScreenshot, 0f, 0f, null);
                                    // The map image starts at the action bar's height so it lines
                                    // up with where the map sits under the bar.
                                    mCanvasAppScreenshot.drawBitmap(screenshot, new Rect(0, 0, screenshot.getWidth(), screenshot.getHeight()), new Rect(0, getSupportActionBar().getHeight(), screenshot.getWidth(), screenshot.getHeight() + getSupportActionBar().getHeight()), null);
                                    screenshot.recycle();
                                    mCanvasAppScreenshot.drawBitmap(controlsScreenshot[0], new Rect(0, 0, controlsScreenshot[0].getWidth(), controlsScreenshot[0].getHeight()), new Rect(0, getSupportActionBar().getHeight(), controlsScreenshot[0].getWidth(), controlsScreenshot[0].getHeight() + getSupportActionBar().getHeight()), null);
                                    controlsScreenshot[0].recycle();
                                    controlsScreenshot[0] = null;
                                    gameControls.setDrawingCacheEnabled(false);

                                    try {
                                        // The composite is saved as a full-quality PNG in private
                                        // app storage under the name "screenshot"; any write
                                        // failure is ignored.
                                        OutputStream output = openFileOutput("screenshot", Context.MODE_PRIVATE);
                                        appScreenshot.compress(Bitmap.CompressFormat.PNG, 100, output);
                                        output.close();
                                        appScreenshot.recycle();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    });
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent betweenScreenIntent = new Intent(GameActivity.this, BetweenScreenActivity.class);
                        betweenScreenIntent.putExtra("currentPlace", currentPlace);
                        betweenScreenIntent.putExtra("roundPlace", thisRoundPlace);
                        // currentPlace was already advanced in donePlacing, so currentPlace - 1 is
                        // the place just played.
                        if (currentPlace > 0) {
                            try {
                                JSONObject place = placesJson.getJSONObject(currentPlace - 1);
                                String placeName;

                                if (!place.isNull("local_name")) {
                                    placeName = place.getString("local_name");
                                } else {
                                    placeName = place.getString("ascii_name");
                                }
                                betweenScreenIntent.putExtra("place_distance", myUserDistance);
                                betweenScreenIntent.putExtra("place_name", placeName);
                            } catch (JSONException e) {
                            }
                        }
                        // The region name falls back from local_name to name, and stays empty when
                        // both are missing.
                        String regionName = "";
                        try {
                            if (!regionJson.isNull("local_name")) {
                                regionName = regionJson.getString("local_name");
                            } else {
                                regionName = regionJson.getString("name");
                            }
                        } catch (Exception e) {
                        }
                        betweenScreenIntent.putExtra("region_name", regionName);
                        GeoKing.keepMusicGoing = true;
                        // Request code 3001 leads back to onActivityResult, which loads the first
                        // place or clears and moves on.
                        startActivityForResult(betweenScreenIntent, 3001);
                    }
                });
            }
        }).start();
    }

    // Handle activity results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on request code only; resultCode is not checked. 3001 loads the first place
        // directly or clears and continues, 4001 starts intro data, 5001 reloads after round
        // creation, and 10000 retries the ad unless ad-free and then closes.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3001) {
            if (thisRoundPlace == 0) {
                loadPlace();
            }
            else {
                clearAndLoadNextPlace();
            }
        } else if (requestCode == 4001) {
            isIntroGame = true;
            loadRoundData();
        } else if (requestCode == 5001) {
            loadRoundData();
        } else if (requestCode == 10000) {
            GeoKing geoKing = (GeoKing) getApplicationContext();
            if (!geoKing.hasAdFree()) {
                // Try loading the ad again
                geoKing.loadAd(this, false);
            }
            GeoKing.keepMusicGoing = true;
            finish();
        }
    }

    /**
     * Clears the map and either returns the camera to the region, whose callback loads the next
     * place, or posts the round results when none remain. The worker thread only posts, so this
     * runs after the current UI work.
     */
    private void clearAndLoadNextPlace()
    {
        // Delay
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearMap();

                        if (currentPlace < placesJson.length()) {
                            animateToDefaultBounds();
                        } else {
                            saveRoundResults();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Resets the zoom state, slides the city label up out of view, clears both distance labels and
     * removes every marker and circle. Nulling placedMarker means the next tap or drag creates a
     * fresh pin.
     */
    private void clearMap()
    {
        isZoomed = false;

        // Move label to original position in case it is somewhere else
        LinearLayout cityLabel = (LinearLayout) findViewById(R.id.game_cityLabelContainer);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.rootLayout);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Computed the same way as in donePlacing.
        int statusBarOffset = dm.heightPixels - root.getMeasuredHeight();

        int originalPos[] = new int[2];
        cityLabel.getLocationOnScreen(originalPos);

        int xDest = dm.widthPixels / 2;
        xDest -= ((cityLabel.getMeasuredWidth()) / 2);
        // Slides the label up by twice its height and keeps it there until loadPlace slides it
        // back in.
        TranslateAnimation anim = new TranslateAnimation(xDest, xDest, 0, -cityLabel.getMeasuredHeight() * 2);
        anim.setDuration(500);
        anim.setFillAfter(true);
        cityLabel.startAnimation(anim);

        ((TextView) findViewById(R.id.game_myDistanceLabel)).setText("");
        ((TextView) findViewById(R.id.game_opponentDistanceLabel)).setText("");

        // Clear map
        if (correctMarker != null) {
            correctMarker.remove();
            correctMarker = null;
        }

        if (opponentMarker != null) {
            opponentMarker.remove();
            opponentMarker = null;
        }

        if (hintCircle != null) {
            hintCircle.remove();
            hintCircle = null;
        }

        if (correctCircle != null) {
            correctCircle.remove();
            correctCircle = null;
        }

        if (placedMarker != null) {
            placedMarker.remove();
            placedMarker = null;
        }
    }

    private void renderClues()
    {
        // A count above zero shows the clue button with its count; zero or less hides both, so the
        // clue cannot be tapped.
        if (timeClues > 0) {
            ((TextView) findViewById(R.id.game_timeClueCount)).setText("" + timeClues);
            findViewById(R.id.game_timeClueCount).setVisibility(View.VISIBLE);
            findViewById(R.id.game_timeClueContainer).setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView) findViewById(R.id.game_timeClueCount)).setText("0");
            findViewById(R.id.game_timeClueCount).setVisibility(View.GONE);
            findViewById(R.id.game_timeClueContainer).setVisibility(View.GONE);
        }
        if (targetClues > 0) {
            ((TextView) findViewById(R.id.game_targetClueCount)).setText("" + targetClues);
            findViewById(R.id.game_targetClueCount).setVisibility(View.VISIBLE);
            findViewById(R.id.game_targetClueContainer).setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView) findViewById(R.id.game_targetClueCount)).setText("0");
            findViewById(R.id.game_targetClueCount).setVisibility(View.GONE);
            findViewById(R.id.game_targetClueContainer).setVisibility(View.GONE);
        }
    }

    private void setupMap()
    {
        // Runs once. If the map fragment yields no map, the activity closes, since nothing can be
        // played without it.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            mMap = ((CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.game_map)).getMap();

            // Check if we were successful in obtaining the map.
            if (mMap == null) {
                // Given that a map is required for the game to work, close if no map.
                GeoKing.keepMusicGoing = true;
                finish();
            } else {
                // Satellite imagery with every built-in gesture off, so the camera moves only by
                // code and the pin only by the handlers in setupMapTouch.
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                //Setup initial map conditions and add listener
                mMap.getUiSettings().setAllGesturesEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);

                // Move camera to an initial position
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.933334f, 12.533333f), 13));

                // The first map load decides the path: the introduction screen once, marked seen
                // before it opens, otherwise the round data.
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        GeoKing geoKing = (GeoKing) getApplicationContext();
                        if (!geoKing.introductionSeen()) {
                            geoKing.setIntroductionSeen();
                            loadIntroduction();
                        }
                        else {
                            loadRoundData();
                        }
                    }
                });
            }
        }
    }

    /**
     * Used by onPause: stops the timer, disables the done button, places a pin at the display
     * center if none exists, and submits through donePlacing.
     */
    private void forceDonePlacing() {
        // Stop timer
        TimerView timerView = (TimerView) getSupportActionBar().getCustomView().findViewById(R.id.actionBar_timer);
        timerView.StopTimer();

        // Disable done button
        findViewById(R.id.game_doneButton).setEnabled(false);

        // If no place has been made, create one at view center
        if (placedMarker == null) {
            Display mdisp = getWindowManager().getDefaultDisplay();
            int maxX = mdisp.getWidth();
            int maxY = mdisp.getHeight();
            // The display center in pixels is turned into a map position by the current
            // projection.
            placedMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user1Pin)).anchor(0.26923077f, 0.93571428571f).position(mMap.getProjection().fromScreenLocation(new Point((int) maxX / 2, (int) maxY / 2))));
        }

        // Done with timer, move on
        donePlacing();
    }

    @Override
    public void timeRanOut() {
        // Same as forceDonePlacing except that the timer is not stopped here; the work is posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disable done button
                findViewById(R.id.game_doneButton).setEnabled(false);

                // If no place has been made, create one at view center
                if (placedMarker == null) {
                    Display mdisp = getWindowManager().getDefaultDisplay();
                    int maxX = mdisp.getWidth();
                    int maxY = mdisp.getHeight();
                    placedMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user1Pin)).anchor(0.26923077f, 0.93571428571f).position(mMap.getProjection().fromScreenLocation(new Point((int) maxX / 2, (int) maxY / 2))));
                }

                // Done with timer, move on
                donePlacing();
            }
        });
    }

    /**
     * Only while placing and once per place: the count drops and renders at once, the server reply
     * then sets the count (0 on error, bad JSON or a null reply), and the timer pauses while a
     * countdown runs.
     */
    private void useTimeClue() {
        // Allow time boost
        if (allowPlace && !usedTimeClue) {
            usedTimeClue = true;
            timeClues--;
            renderClues();

            GeoKing.doPostRequestToEndpoint("use-time-clue.php", null, new GeoKing.PostRequestCallback() {
                public void requestCompleted(String results) {
                    if (results != null) {
                        try {
                            JSONObject jsonResults = new JSONObject(results);
                            if (!jsonResults.has("error")) {
                                // Time clue used
                                timeClues = jsonResults.getInt("clues");
                            } else {
                                // Don't have the clue
                                timeClues = 0;
                            }
                        } catch (Exception e) {
                            timeClues = 0;
                        } finally {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    renderClues();
                                }
                            });
                        }
                    } else {
                        // Failed, no clue
                        timeClues = 0;

                        // Render
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                renderClues();
                            }
                        });
                    }
                }
            });

            // The timer stays paused until the countdown below finishes.
            timerView.PauseTimer();

            // Show countdown
            findViewById(R.id.game_timeClueSecondsLeft).setVisibility(View.VISIBLE);

            // Start the countdown delay
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The label steps through 4, 3, 2, 1 and 0 a second apart, the timer
                        // resumes about 6 s after the tap, and the label text resets to "5" for
                        // the next use.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.game_timeClueSecondsLeft)).setText("4");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.game_timeClueSecondsLeft)).setText("3");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.game_timeClueSecondsLeft)).setText("2");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.game_timeClueSecondsLeft)).setText("1");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.game_timeClueSecondsLeft)).setText("0");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Resume timer view
                            timerView.ResumeTimer();

                            // Remove countdown
                            findViewById(R.id.game_timeClueSecondsLeft).setVisibility(View.GONE);

                            // Reset countdown text
                            ((TextView) findViewById(R.id.game_timeClueSecondsLeft)).setText("5");
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Only while placing and once per place: the count drops locally, the server is told outside
     * the intro, and a green circle of radius regionRadius is drawn around a random point near the
     * answer.
     */
    private void useTargetClue()
    {
        // Allow target boost
        if (allowPlace && !usedTargetClue) {
            usedTargetClue = true;
            targetClues--;
            renderClues();

            // In the intro the local count is lowered but no request is sent.
            if (!isIntroGame) {
                GeoKing.doPostRequestToEndpoint("use-target-clue.php", null, new GeoKing.PostRequestCallback() {
                    public void requestCompleted(String results) {
                        if (results != null) {
                            try {
                                JSONObject jsonResults = new JSONObject(results);
                                if (!jsonResults.has("error")) {
                                    // Target clue used
                                    targetClues = jsonResults.getInt("clues");
                                } else {
                                    // Don't have the clue
                                    targetClues = 0;
                                }
                            } catch (Exception e) {
                                targetClues = 0;
                            } finally {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderClues();
                                    }
                                });
                            }
                        } else {
                            // Failed, no clue
                            targetClues = 0;

                            // Render
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    renderClues();
                                }
                            });
                        }
                    }
                });
            }

            try {
                JSONObject place = placesJson.getJSONObject(currentPlace);

                float[] results = new float[1];
                LatLng randomCoord;
                LatLng correctPlace = new LatLng(place.getDouble("latitude"), place.getDouble("longitude"));

                // Rejection sampling: offsets are drawn uniformly in a latitude and longitude box,
                // and the draw repeats until the point is closer than regionRadius to the answer.
                // Example: regionRadius 300,000 m gives (300 - 100) / 110.54, about 1.81 degrees
                // of latitude, and (300 - 100) / 85, about 2.35 degrees of longitude.
                do {
                    // Get a random coordinate close to the correct place
                    double latitudeDiff = ((regionRadius / 1000.0f) - 100) / 110.54;
                    double longitudeDiff = ((regionRadius / 1000.0f) - 100) / 85.0f;
                    // -d + random * 2d gives a value uniform in [-d, d).
                    double randLatitudeDiff = -1.0 * latitudeDiff + Math.random() * (latitudeDiff - -1.0 * latitudeDiff);
                    double randLongitudeDiff = -1.0 * longitudeDiff + Math.random() * (longitudeDiff - -1.0 * longitudeDiff);
                    randomCoord = new LatLng(correctPlace.latitude + randLatitudeDiff, correctPlace.longitude + randLongitudeDiff);
                    Location.distanceBetween(correctPlace.latitude, correctPlace.longitude, randomCoord.latitude, randomCoord.longitude, results);

                    // Make sure hint circle is inside the radius
                } while (!(results[0] < regionRadius));

                CircleOptions circleOptions;
                // The center lies less than regionRadius from the answer, so a circle of radius
                // regionRadius around it always contains the answer.
                circleOptions = new CircleOptions()
                        .center(randomCoord)
                        .fillColor(0x448be02c)
                        .strokeColor(0xff8be02c)
                        .strokeWidth(2)
                        .radius(regionRadius);

                // clearMap removes this circle before the next place.
                hintCircle = mMap.addCircle(circleOptions);
            } catch (Exception e) {
            }
        }
    }
}
