/*
 * Shows one three-round match between the signed-in player and an opponent, and lets the player
 * play, surrender, ask for a rematch or share the result. onCreate sets fonts and button listeners
 * once. Each onResume fetches the match from the server and rebuilds the screen by calling
 * renderRound for rounds 1 to 3 in order; renderRound fills each round row and adds to the running
 * totals and round counter held in fields. Those fields then set the total bars, the win or loss
 * text and whether play is enabled. The stored match JSON is later read by the chat, rematch,
 * surrender and share actions, so those depend on a fetch having succeeded.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.SquareImage;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRoundsActivity extends ActionBarActivity {
    /**
     * Forwards lifecycle calls and activity results to the Facebook SDK, so the share dialog
     * presented in doBragGame can report its outcome through onActivityResult.
     */
    private UiLifecycleHelper uiHelper;
    private ImageFetcher mProfileImageFetcher;
    /**
     * The data object from the latest successful get-match-details reply. It is null until the
     * first reply arrives and is replaced on every onResume.
     */
    private JSONObject matchData;
    /**
     * Sum of the signed-in player's round distances, shown in the left total column. It is reset
     * to zero before each fetch so that a resume does not add the same rounds twice.
     */
    private long user1TotalDistance;
    /**
     * Opponent's summed distance, taken only from rounds that both sides have finished. It follows
     * the same reset rule as the player's total.
     */
    private long user2TotalDistance;
    /**
     * Read from the "match_id" intent extra, sent as the "m" parameter to the server, and passed
     * on to GameActivity.
     */
    private long matchId;
    /**
     * First round not yet finished by both players. It starts at 1 on each fetch and renderRound
     * raises it once per fully played round, so after all three rounds are played it is 4, which
     * onResume reads as a finished match.
     */
    private int currentRoundNo;

    /**
     * Status callback given to UiLifecycleHelper. On the first status change it only unregisters
     * itself from the active session, and any exception, such as a null active session, is
     * swallowed.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            try {
                Session.getActiveSession().removeCallback(this);
            } catch (Exception e) {}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_rounds_view);
        // The application object supplies the action bar setup, ads, music, image fetching and the
        // POST helper used throughout this screen.
        GeoKing app = (GeoKing) getApplicationContext();

        app.setupActionBar(this, R.layout.action_bar_back_and_chat, true, getString(R.string.MATCH_ROUNDS_TITLE));
        app.InitAds(this);

        // The chat button gets its listener here but stays hidden until a fetch reports a non-zero
        // opponent id.
        getSupportActionBar().getCustomView().findViewById(R.id.actionBar_chatButton).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goToChat(); }});
        getSupportActionBar().getCustomView().findViewById(R.id.actionBar_chatButton).setVisibility(View.GONE);
        
        // The helper is created and given onCreate here, before onPause, onResume, onDestroy and
        // onActivityResult forward to it.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // Without extras, getExtras returns null and getLong throws. The catch then closes the
        // screen and sets keepMusicGoing so that onStop leaves the background music running.
        try {
            Bundle extras = getIntent().getExtras();
            matchId = extras.getLong("match_id");
        } catch (Exception e) {
            GeoKing.keepMusicGoing = true;
            finish();
        }

        // One image fetcher from the application is used for both avatars in onResume.
        mProfileImageFetcher = app.getImageFetcher(200);

        // The TitanOne font is loaded from assets once and applied to the header, round, total and
        // button labels below.
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

        TextView headerUser1Username = (TextView) findViewById(R.id.matchHeader_user1_username);
        TextView headerUser2Username = (TextView) findViewById(R.id.matchHeader_user2_username);
        TextView headerVs = (TextView) findViewById(R.id.matchHeader_vs);

        // These lookups only style the labels and set the round titles. onResume and renderRound
        // look the same views up again by id when they fill them.
        TextView matchRoundsRound1Title = (TextView) findViewById(R.id.matchRounds_round1_title);
        TextView matchRoundsRound1Waiting = (TextView) findViewById(R.id.matchRounds_round1_waiting);
        TextView matchRoundsRound1User1Results = (TextView) findViewById(R.id.matchRounds_round1_user1_results);
        TextView matchRoundsRound1User2Results = (TextView) findViewById(R.id.matchRounds_round1_user2_results);
        TextView matchRoundsRound2Title = (TextView) findViewById(R.id.matchRounds_round2_title);
        TextView matchRoundsRound2Waiting = (TextView) findViewById(R.id.matchRounds_round2_waiting);
        TextView matchRoundsRound2User1Results = (TextView) findViewById(R.id.matchRounds_round2_user1_results);
        TextView matchRoundsRound2User2Results = (TextView) findViewById(R.id.matchRounds_round2_user2_results);
        TextView matchRoundsRound3Title = (TextView) findViewById(R.id.matchRounds_round3_title);
        TextView matchRoundsRound3Waiting = (TextView) findViewById(R.id.matchRounds_round3_waiting);
        TextView matchRoundsRound3User1Results = (TextView) findViewById(R.id.matchRounds_round3_user1_results);
        TextView matchRoundsRound3User2Results = (TextView) findViewById(R.id.matchRounds_round3_user2_results);
        TextView matchRoundsTotalSummaryTitle = (TextView) findViewById(R.id.matchRounds_totalSummary_title);
        TextView matchRoundsTotalSummaryUser1Results = (TextView) findViewById(R.id.matchRounds_totalSummary_user1_results);
        TextView matchRoundsTotalSummaryUser2Results = (TextView) findViewById(R.id.matchRounds_totalSummary_user2_results);
        TextView matchRoundsCompleteText = (TextView) findViewById(R.id.matchRounds_matchComplete_text);
        Button surrenderButton = (Button) findViewById(R.id.matchRounds_surrenderButton);
        surrenderButton.setOnTouchListener(new ButtonPressTouchListener());
        Button playButton = (Button) findViewById(R.id.matchRounds_playButton);
        playButton.setOnTouchListener(new ButtonPressTouchListener());
        Button rematchButton = (Button) findViewById(R.id.matchRounds_rematchButton);
        rematchButton.setOnTouchListener(new ButtonPressTouchListener());
        Button bragButton = (Button) findViewById(R.id.matchRounds_bragButton);
        bragButton.setOnTouchListener(new ButtonPressTouchListener());

        headerUser1Username.setTypeface(titanOne);
        headerUser2Username.setTypeface(titanOne);
        headerVs.setTypeface(titanOne);
        matchRoundsRound1Title.setTypeface(titanOne);
        matchRoundsRound1Waiting.setTypeface(titanOne);
        matchRoundsRound1User1Results.setTypeface(titanOne);
        matchRoundsRound1User2Results.setTypeface(titanOne);
        // The round title string is a format pattern that receives the round number, here 1, 2 and
        // 3 in turn.
        matchRoundsRound1Title.setText(String.format(getString(R.string.MATCH_SELECT_REGION_ROUND), 1));
        matchRoundsRound2Title.setTypeface(titanOne);
        matchRoundsRound2Waiting.setTypeface(titanOne);
        matchRoundsRound2User1Results.setTypeface(titanOne);
        matchRoundsRound2User2Results.setTypeface(titanOne);
        matchRoundsRound2Title.setText(String.format(getString(R.string.MATCH_SELECT_REGION_ROUND), 2));
        matchRoundsRound3Title.setTypeface(titanOne);
        matchRoundsRound3Waiting.setTypeface(titanOne);
        matchRoundsRound3User1Results.setTypeface(titanOne);
        matchRoundsRound3User2Results.setTypeface(titanOne);
        matchRoundsRound3Title.setText(String.format(getString(R.string.MATCH_SELECT_REGION_ROUND), 3));
        matchRoundsTotalSummaryTitle.setTypeface(titanOne);
        matchRoundsTotalSummaryUser1Results.setTypeface(titanOne);
        matchRoundsTotalSummaryUser2Results.setTypeface(titanOne);
        matchRoundsCompleteText.setTypeface(titanOne);
        rematchButton.setTypeface(titanOne);
        bragButton.setTypeface(titanOne);

        playButton.setTypeface(titanOne);
        // Each button's click listener forwards to one private action method, and the touch
        // listeners are attached above.
        playButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { playGame(); }});

        surrenderButton.setTypeface(titanOne);
        surrenderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                surrenderGame();
            }
        });

        rematchButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) { createRematch(); }});
        bragButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { bragGame(); }});
    }

    /**
     * Music starts on every onStart. onStop stops it again unless something asked to keep it
     * going.
     */
    public void onStart() {
        super.onStart();

        GeoKing app = (GeoKing) getApplicationContext();
        app.startBackgroundMusic();
    }

    public void onStop() {
        super.onStop();

        // keepMusicGoing is set to true just before this activity opens another screen of the app
        // or finishes, so the music carries on across that switch.
        if (! GeoKing.keepMusicGoing) {
            GeoKing app = (GeoKing) getApplicationContext();
            app.stopBackgroundMusic();
        }

        // The flag is cleared after every check. It therefore covers only one transition and must
        // be set again before the next one.
        GeoKing.keepMusicGoing = false;
    }

    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    public void onResume() {
        // Each resume, including a return from a played round, refetches the whole match and
        // redraws every row.
        super.onResume();
        uiHelper.onResume();
        
        ((GeoKing) getApplicationContext()).sendScreen("Match round");
        
        // Request parameters: "m" carries the match id and "l" the language code from resources.
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("m", "" + this.matchId);
        params.put("l", getString(R.string.LANGUAGE_CODE));

        // The totals and the round counter are reset before the request because renderRound adds
        // to them while the reply is processed.
        user1TotalDistance = 0;
        user2TotalDistance = 0;
        currentRoundNo = 1;

        // The callback runs when the POST completes. A reply that contains an "error" key, or that
        // fails to parse, shows a failure dialog whose OK button closes the screen with music
        // kept.
        GeoKing.doPostRequestToEndpoint("get-match-details.php", params, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);
                    if (!jsonResults.has("error")) {
                        matchData = jsonResults.getJSONObject("data");

                        // An other_user_id of 0 is treated as no opponent yet. The chat button
                        // stays hidden, the second avatar becomes a question mark, and a null
                        // username becomes the random-opponent label.
                        if (matchData.getLong("other_user_id") != 0) {
                            getSupportActionBar().getCustomView().findViewById(R.id.actionBar_chatButton).setVisibility(View.VISIBLE);
                        }

                        TextView unreadCount = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBar_chatUnreadCount);
                        // The unread badge shows messages_count when it is positive and is hidden
                        // otherwise. For example, 3 shows "3" and 0 hides the badge.
                        if (matchData.getInt("messages_count") > 0) {
                            unreadCount.setText("" + matchData.getInt("messages_count"));
                            unreadCount.setVisibility(View.VISIBLE);
                        } else {
                            unreadCount.setText("0");
                            unreadCount.setVisibility(View.GONE);
                        }

                        SquareImage profileImageUser1 = (SquareImage) findViewById(R.id.matchHeader_user1_image);
                        SquareImage profileImageUser2 = (SquareImage) findViewById(R.id.matchHeader_user2_image);

                        // optInt gives 0 when the flag is absent, so a missing premium flag counts
                        // as not premium.
                        profileImageUser1.setPremium(matchData.optInt("my_user_premium") == 1);
                        profileImageUser2.setPremium(matchData.optInt("other_user_premium") == 1);

                        // The avatar URL is API_HOST followed by avatar.php with the user id in
                        // the "u" query parameter.
                        mProfileImageFetcher.loadImage(GeoKing.API_HOST+"avatar.php?u="+matchData.getLong("my_user_id"), profileImageUser1);
                        if (matchData.getLong("other_user_id") == 0) {
                            profileImageUser2.setImageResource(R.drawable.question_mark);
                        } else {
                            mProfileImageFetcher.loadImage(GeoKing.API_HOST+"avatar.php?u="+matchData.getLong("other_user_id"), profileImageUser2);
                        }

                        // Each header image is tagged with its user id; the opponent's id can be
                        // 0.
                        profileImageUser1.setUserId(matchData.getLong("my_user_id"));
                        profileImageUser2.setUserId(matchData.getLong("other_user_id"));

                        TextView headerUser1Username = (TextView) findViewById(R.id.matchHeader_user1_username);
                        String user1Username = matchData.getString("my_user_username");
                        // Names longer than 11 characters are cut to their first 11 characters
                        // plus "...". For example, a 14-character name shows 11 characters and
                        // then the ellipsis, while names of 11 characters or fewer are left whole.
                        if (user1Username.length() > 11) {
                            user1Username = user1Username.substring(0, 11) + "...";
                        }

                        headerUser1Username.setText(user1Username);

                        TextView headerUser2Username = (TextView) findViewById(R.id.matchHeader_user2_username);
                        String user2Username;
                        if (matchData.isNull("other_user_username")) {
                            user2Username = getString(R.string.MAINMENU_RANDOM_OPPONENT);
                        } else {
                            user2Username = matchData.getString("other_user_username");
                        }

                        if (user2Username.length() > 11) {
                            user2Username = user2Username.substring(0, 11)+"...";
                        }

                        headerUser2Username.setText(user2Username);

                        // It is the player's turn only when action_user_id is non-null and equals
                        // my_user_id. A null action user leaves myTurn false, so the play button
                        // stays disabled.
                        boolean myTurn = false;
                        long myUserId = matchData.getLong("my_user_id");
                        if (!matchData.isNull("action_user_id") && myUserId == matchData.getLong("action_user_id"))
                            myTurn = true;

                        boolean iSurrendered = false;
                        // The server reports each side's match surrender as the integer 1; any
                        // other value counts as not surrendered.
                        if (matchData.getInt("my_user_surrender") == 1) {
                            iSurrendered = true;
                        }

                        boolean otherSurrendered = false;
                        if (matchData.getInt("other_user_surrender") == 1) {
                            otherSurrendered = true;
                        }

                        // Rounds must be rendered in ascending order. renderRound compares each
                        // round with currentRoundNo, and only a fully played round advances it, so
                        // round 2 can show results only once round 1 is complete.
                        renderRound(matchData, 1, myUserId, myTurn);
                        renderRound(matchData, 2, myUserId, myTurn);
                        renderRound(matchData, 3, myUserId, myTurn);

                        GeoKing app = (GeoKing)getApplicationContext();

                        final RelativeLayout user1TotalProgress = (RelativeLayout) findViewById(R.id.matchRounds_totalSummary_user1_progress);
                        final RelativeLayout user2TotalProgress = (RelativeLayout) findViewById(R.id.matchRounds_totalSummary_user2_progress);

                        TextView totalSummaryUser1 = (TextView) findViewById(R.id.matchRounds_totalSummary_user1_results);
                        TextView totalSummaryUser2 = (TextView) findViewById(R.id.matchRounds_totalSummary_user2_results);

                        // A surrendered side shows the gave-up text in place of its total
                        // distance.
                        if (iSurrendered) {
                            totalSummaryUser1.setText(R.string.MATCH_ROUNDS_ROUND_GAVE_UP);
                            totalSummaryUser2.setTextColor(Color.WHITE);
                        } else {
                            totalSummaryUser1.setText(app.getDistanceStringFromKm(user1TotalDistance));
                            totalSummaryUser1.setTextColor(Color.WHITE);
                        }

                        if (otherSurrendered) {
                            totalSummaryUser2.setText(R.string.MATCH_ROUNDS_ROUND_GAVE_UP);
                            totalSummaryUser1.setTextColor(Color.WHITE);
                        } else {
                            totalSummaryUser2.setText(app.getDistanceStringFromKm(user2TotalDistance));

                            // The opponent's total is set to white when both totals are zero or
                            // both are non-zero. When only one side has a distance, its current
                            // colour is left unchanged.
                            if (user2TotalDistance == 0 && user1TotalDistance == 0 || user2TotalDistance != 0 && user1TotalDistance != 0)
                                totalSummaryUser2.setTextColor(Color.WHITE);
                        }

                        // After a surrender, only the side that did not surrender gets a green
                        // half-width bar. The right-hand bar grows from its right edge (pivot 1)
                        // and the left-hand bar from its left edge (pivot 0).
                        if (otherSurrendered || iSurrendered) {
                            if (iSurrendered) {
                                renderProgress(user2TotalProgress, 0.5f, R.drawable.right_to_left_green, 1);
                            } else {
                                renderProgress(user1TotalProgress, 0.5f, R.drawable.left_to_right_green, 0);
                            }
                        } else {
                            // Without a surrender, each bar's width is that side's share of the
                            // combined distance; for example, 300 against 100 gives 0.75 and 0.25.
                            // The lower distance is better, so the left bar is green when it is
                            // less than or equal to the other total. If the opponent has no
                            // distance yet, the left bar is a green half-width bar.
                            renderProgress(user1TotalProgress, user2TotalDistance == 0 ? 0.5f : user1TotalDistance / ((float)user1TotalDistance + user2TotalDistance), user2TotalDistance == 0 ? R.drawable.left_to_right_green : user1TotalDistance <= user2TotalDistance ? R.drawable.left_to_right_green : R.drawable.left_to_right_red, 0);
                            // The right bar falls back to half width when the player's total is 0.
                            // It is green only when strictly lower, so a tie such as 200 against
                            // 200 paints it red.
                            renderProgress(user2TotalProgress, user1TotalDistance == 0 ? 0.5f : user2TotalDistance / ((float)user1TotalDistance + user2TotalDistance), user2TotalDistance < user1TotalDistance ? R.drawable.right_to_left_green : R.drawable.right_to_left_red, 1);
                        }

                        // The match counts as over when all three rounds are complete (the counter
                        // has passed 3) or when either side has surrendered. The play and
                        // surrender buttons are then replaced by the completion panel.
                        if (currentRoundNo > 3 || otherSurrendered || iSurrendered) {
                            findViewById(R.id.matchRounds_buttonsContainer).setVisibility(View.GONE);
                            findViewById(R.id.matchRounds_matchCompleteContainer).setVisibility(View.VISIBLE);

                            Button bragButton = (Button) findViewById(R.id.matchRounds_bragButton);
                            Button rematchButton = (Button) findViewById(R.id.matchRounds_bragButton);
                            TextView completeText = (TextView) findViewById(R.id.matchRounds_matchComplete_text);
                            // The player wins when the opponent surrendered, or when the player
                            // did not surrender and has the strictly smaller total, for example
                            // 1200 against 1500. A tie counts as a loss, and the share button's
                            // label follows the result.
                            if (otherSurrendered || !iSurrendered && user1TotalDistance < user2TotalDistance) {
                                completeText.setText(R.string.MATCH_ROUNDS_GAME_WON);
                                completeText.setTextColor(0xFF83B831);
                                bragButton.setText(R.string.MATCH_ROUNDS_BRAG);
                            } else {
                                completeText.setText(R.string.MATCH_ROUNDS_GAME_LOST);
                                completeText.setTextColor(0xFFB3221B);
                                bragButton.setText(R.string.MATCH_ROUNDS_SHARE);
                            }
                        } else {
                            findViewById(R.id.matchRounds_buttonsContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.matchRounds_matchCompleteContainer).setVisibility(View.GONE);

                            // While the match is running, the play button is enabled at full
                            // opacity only on the player's turn. Otherwise it shows the waiting
                            // text, is disabled and is drawn at half opacity.
                            if (myTurn) {
                                Button playButton = (Button) findViewById(R.id.matchRounds_playButton);
                                playButton.setText(R.string.MATCH_ROUNDS_PLAY);
                                playButton.setEnabled(true);
                                playButton.setAlpha(1f);
                            } else {
                                Button playButton = (Button) findViewById(R.id.matchRounds_playButton);
                                playButton.setText(R.string.MATCH_ROUNDS_ROUND_WAITING);
                                playButton.setEnabled(false);
                                playButton.setAlpha(0.5f);
                            }
                        }
                    } else {
                        // The server reported an error for this match, so the player can only
                        // dismiss the dialog, which closes the screen.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.MATCH_ROUNDS_FETCH_FAILED_TITLE).setMessage(R.string.MATCH_ROUNDS_FETCH_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { GeoKing.keepMusicGoing = true; finish(); }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or that lacks a field read above, ends in
                    // the same closing dialog.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.MATCH_ROUNDS_FETCH_FAILED_TITLE).setMessage(R.string.MATCH_ROUNDS_FETCH_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { GeoKing.keepMusicGoing = true; finish(); }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills one round row from rounds.round_N and updates the shared totals and counter. Distances
     * are first mapped so that "user1" always means the signed-in player; when myUserId is not the
     * server's user1_id, the server's user1 and user2 fields are swapped. Each side ends up with
     * its reported distance, -1 when the distance is null and that side has not surrendered, or -2
     * when it is null and that side surrendered. Missing keys throw JSONException, which onResume
     * turns into the failure dialog.
     */
    private void renderRound(JSONObject matchData, final int roundNo, long myUserId, boolean myTurn) throws JSONException {
        final JSONObject roundsJson = matchData.getJSONObject("rounds");
        final JSONObject roundJson = roundsJson.getJSONObject("round_"+roundNo);

        // Sentinels: -1 means that side has not played this round, and -2 means it surrendered the
        // round.
        long roundUser1Distance = -1;
        long roundUser2Distance = -1;

        // The player is the server's user1, so the fields map straight across.
        if (myUserId == matchData.getLong("user1_id")) {
            if (!roundJson.isNull("user1_distance")) {
                roundUser1Distance = roundJson.getLong("user1_distance");
            } else {
                if (roundJson.getInt("user1_surrender") == 1) {
                    roundUser1Distance = -2;
                }
            }
            if (!roundJson.isNull("user2_distance")) {
                roundUser2Distance = roundJson.getLong("user2_distance");
            } else {
                if (roundJson.getInt("user2_surrender") == 1) {
                    roundUser2Distance = -2;
                }
            }
        } else {
            // Here the player is the server's user2, so the server's user1 fields fill the
            // opponent side.
            if (!roundJson.isNull("user1_distance")) {
                roundUser2Distance = roundJson.getLong("user1_distance");
            } else {
                if (roundJson.getInt("user1_surrender") == 1) {
                    roundUser2Distance = -2;
                }
            }
            if (!roundJson.isNull("user2_distance")) {
                roundUser1Distance = roundJson.getLong("user2_distance");
            } else {
                if (roundJson.getInt("user2_surrender") == 1) {
                    roundUser1Distance = -2;
                }
            }
        }

        // View ids are found by name at run time, so the layout must define matchRounds_roundN and
        // its _waiting, _user1_results, _user2_results, _user1_progress and _user2_progress views
        // for N from 1 to 3. An unknown name yields id 0 and no view.
        final RelativeLayout roundContainer = (RelativeLayout) findViewById(getResources().getIdentifier("matchRounds_round"+roundNo, "id", getPackageName()));
        TextView waitingLabel = (TextView) findViewById(getResources().getIdentifier("matchRounds_round"+roundNo+"_waiting", "id", getPackageName()));
        TextView user1Label = (TextView) findViewById(getResources().getIdentifier("matchRounds_round"+roundNo+"_user1_results", "id", getPackageName()));
        TextView user2Label = (TextView) findViewById(getResources().getIdentifier("matchRounds_round"+roundNo+"_user2_results", "id", getPackageName()));
        final RelativeLayout user1Progress = (RelativeLayout) findViewById(getResources().getIdentifier("matchRounds_round"+roundNo+"_user1_progress", "id", getPackageName()));
        final RelativeLayout user2Progress = (RelativeLayout) findViewById(getResources().getIdentifier("matchRounds_round"+roundNo+"_user2_progress", "id", getPackageName()));

        GeoKing app = (GeoKing) getApplicationContext();

        // Handle surrender
        if (roundUser1Distance == -2) {
            // A surrender on either side shows only that side's gave-up text and skips the totals,
            // the counter and the click handler. The player's surrender is checked before the
            // opponent's.
            waitingLabel.setVisibility(View.GONE);
            user1Label.setVisibility(View.VISIBLE);
            user1Label.setText(R.string.MATCH_ROUNDS_ROUND_GAVE_UP);
            user2Label.setVisibility(View.GONE);

        } else if (roundUser2Distance == -2) {
            waitingLabel.setVisibility(View.GONE);
            user2Label.setVisibility(View.VISIBLE);
            user2Label.setText(R.string.MATCH_ROUNDS_ROUND_GAVE_UP);
            user1Label.setVisibility(View.GONE);
        } else if (currentRoundNo != roundNo) {
            // A round after the current one shows only the waiting label. Because the counter
            // never moves past an unfinished round, every later round also ends up here.
            waitingLabel.setVisibility(View.VISIBLE);
            user1Label.setVisibility(View.GONE);
            user2Label.setVisibility(View.GONE);
        } else if (roundUser1Distance == -1 && myTurn) {
            // Waiting for myself.
            waitingLabel.setVisibility(View.GONE);
            // This is the current round, the player has not played it yet and it is their turn, so
            // the your-turn prompt is shown. The opponent side shows waiting, or the hidden text
            // when the opponent has already played, so their distance is not revealed yet.
            user1Label.setVisibility(View.VISIBLE);
            user1Label.setText(R.string.MATCH_ROUNDS_ROUND_YOUR_TURN);
            if (roundUser2Distance == -1) {
                user2Label.setVisibility(View.VISIBLE);
                user2Label.setText(R.string.MATCH_ROUNDS_ROUND_WAITING);
            } else if (roundUser2Distance == -2) {
                user2Label.setVisibility(View.VISIBLE);
                user2Label.setText(R.string.MATCH_ROUNDS_SURRENDER);
            } else {
                user2Label.setVisibility(View.VISIBLE);
                user2Label.setText(R.string.MATCH_ROUNDS_ROUND_HIDDEN);
            }
        } else if (roundUser1Distance == -1 && !myTurn) {
            // The current round is unplayed by the player and it is not their turn, so it is shown
            // like a future round.
            waitingLabel.setVisibility(View.VISIBLE);
            user1Label.setVisibility(View.GONE);
            user2Label.setVisibility(View.GONE);
        } else if (roundUser1Distance != -1 && roundUser2Distance == -1) {
            // Waiting for user 2
            waitingLabel.setVisibility(View.GONE);
            // The player has played and the opponent has not. The player's distance is shown with
            // a green half-width bar and added to the player's total only. The counter does not
            // move, so the rounds after this one stay in waiting.
            user1Label.setVisibility(View.VISIBLE);
            user2Label.setVisibility(View.VISIBLE);
            user1Label.setText(app.getDistanceStringFromKm(roundUser1Distance));
            user1Label.setTextColor(Color.WHITE);
            user2Label.setText(R.string.MATCH_ROUNDS_ROUND_WAITING);

            renderProgress(user1Progress, 0.5f, R.drawable.left_to_right_green, 0);

            user1TotalDistance += roundUser1Distance;
        } else {
            // Both sides have played. Both distances are shown and added to the totals, and each
            // bar gets its side's share of the round sum; for example, 40 and 160 give 0.2 green
            // and 0.8 red. A tie paints both bars red.
            waitingLabel.setVisibility(View.GONE);
            user1Label.setVisibility(View.VISIBLE);
            user2Label.setVisibility(View.VISIBLE);
            user1Label.setTextColor(Color.WHITE);
            user2Label.setTextColor(Color.WHITE);
            user1Label.setText(app.getDistanceStringFromKm(roundUser1Distance));
            user2Label.setText(app.getDistanceStringFromKm(roundUser2Distance));

            user1TotalDistance += roundUser1Distance;
            user2TotalDistance += roundUser2Distance;

            renderProgress(user1Progress, roundUser1Distance / ((float)roundUser1Distance + roundUser2Distance), roundUser1Distance < roundUser2Distance ? R.drawable.left_to_right_green : R.drawable.left_to_right_red, 0);
            renderProgress(user2Progress, roundUser2Distance / ((float)roundUser1Distance + roundUser2Distance), roundUser2Distance < roundUser1Distance ? R.drawable.right_to_left_green : R.drawable.right_to_left_red, 1);

            // Only a fully played round advances the counter. That lets the next renderRound call
            // show its results and lets onResume detect a finished match.
            currentRoundNo++;

            // Only completed rounds become clickable. A click opens the round detail screen with
            // this round's round_id, and a missing round_id is ignored.
            roundContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ((GeoKing) getApplicationContext()).playButtonClick();

                        showRoundDetails(roundJson.getLong("round_id"));

                    } catch (JSONException e) {}
                }
            });
        }

        // The animated hint arrow appears on round 1 once the server's user2 has a distance there,
        // unless the application reports the arrow as already seen. The animation reverses every
        // 500 ms and repeats indefinitely.
        if (roundNo == 1 && !roundJson.isNull("user2_distance") && !app.roundsArrowSeen()) {
            ImageView clickHere = (ImageView) findViewById(R.id.matchRounds_clickHere);
            clickHere.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.click_here_anim);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(500);

            clickHere.startAnimation(animation);
        }
    }

    /**
     * Opens the detail screen for one round, passing its id as the "round_id" extra.
     */
    private void showRoundDetails(long roundId) {
        Intent intent = new Intent(this, GameRoundDetailsActivity.class);
        intent.putExtra("round_id", roundId);
        startActivity(intent);
    }

    /**
     * Opens the conversation with the opponent's id taken from the fetched match. If that field
     * cannot be read, nothing happens.
     */
    private void goToChat() {
        try {
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.putExtra("user_id", matchData.getLong("other_user_id"));
            startActivity(intent);
        } catch (JSONException e) { }
    }

    /**
     * Colours a bar container and sizes it to a fraction of its parent's width. The size is
     * applied in a global layout listener because the parent's width is known only after layout;
     * for example, a 400 px parent with percent 0.75 gives 300 px. The bar then scales
     * horizontally from 0 to full over 500 ms around the pivot animationStart (0 is the left edge,
     * 1 the right edge), and fillAfter keeps the final frame.
     */
    private void renderProgress(final RelativeLayout progressContainer, final float percent, final int background, final float animationStart) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressContainer.setBackgroundResource(background);
                progressContainer.setVisibility(View.VISIBLE);

                progressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        try {
                            // The listener removes itself first, so later layout passes do not
                            // resize and re-animate the bar. removeOnGlobalLayoutListener does not
                            // exist before API 16, and the NoSuchMethodError falls back to the
                            // older method name.
                            progressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (NoSuchMethodError e) {
                            progressContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // The width is rounded to whole pixels from the parent's measured width
                        // times the fraction.
                        int width = Math.round(((View) progressContainer.getParent()).getWidth() * percent);

                        RelativeLayout.LayoutParams progressContainerLP = (RelativeLayout.LayoutParams) progressContainer.getLayoutParams();
                        progressContainerLP.width = width;
                        progressContainer.setLayoutParams(progressContainerLP);

                        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, animationStart, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setFillAfter(true);
                        scaleAnimation.setDuration(500);
                        progressContainer.startAnimation(scaleAnimation);
                    }
                });
            }
        });
    }

    private void playGame() {
        // The music keeps playing across the switch. Request code 2000 lets onActivityResult tell
        // a returning game from a share dialog result, and onResume then refetches the match.
        GeoKing.keepMusicGoing = true;
        Intent i = new Intent(this, GameActivity.class);
        i.putExtra("match_id", matchId);
        startActivityForResult(i, 2000);
    }

    /**
     * Picks the rematch request from the match data. Without a region_id it posts
     * create-opponent-match with the opponent id. With a region_id it requires premium and posts
     * create-special-opponent-match with the opponent and region ids. Success shows a sent dialog
     * whose OK button closes the screen; error code 3 shows the active-match limit taken from
     * max_active_matches; any other error or parse failure shows a generic failure dialog.
     */
    private void createRematch() {
        if (matchData.isNull("region_id")) {
            Dictionary<String, String> params = new Hashtable<String, String>();
            try {
                // The "u" parameter carries the opponent's user id read as a string.
                params.put("u", ""+matchData.getString("other_user_id"));
                
                GeoKing.doPostRequestToEndpoint("create-opponent-match.php", params, new GeoKing.PostRequestCallback(){
                    public void requestCompleted(String results) {
                        try {
                            JSONObject jsonResults = new JSONObject(results);
                            if (!jsonResults.has("error")) {
                                // The opponent's name is read before the dialog is posted, because
                                // the Runnable can only capture a final local.
                                final String otherUserUsername = matchData.getString("other_user_username");

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.MATCH_ROUNDS_REMATCH_SENT_TITLE).setMessage(String.format(getString(R.string.MATCH_ROUNDS_REMATCH_SENT_TEXT), otherUserUsername)).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { GeoKing.keepMusicGoing = true; finish(); }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    }
                                });
                            } else {
                                // Code 3 is the server's limit on active matches, and the dialog
                                // fills in max_active_matches.
                                if (jsonResults.getInt("code") == 3) {
                                    // Max Active Games Exceeded
                                    new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE).setMessage(String.format(getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT), jsonResults.getInt("max_active_matches"))).setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                                } else {
                                    new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE).setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                                }
                            }
                        } catch (Exception e) {
                            new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE).setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                });
            } catch (JSONException e) {
                new AlertDialog.Builder(this).setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE).setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
            }

        } else {
            GeoKing app = (GeoKing) getApplicationContext();
            
            // Region rematches are only sent for premium users. Others get a dialog naming
            // region_name with a button that starts the premium purchase.
            if (app.isPremium()) {
                Dictionary<String, String> params = new Hashtable<String, String>();
                try {
                    params.put("u", ""+matchData.getString("other_user_id"));
                    // The "r" parameter carries the region id of the finished match, so the
                    // rematch uses the same region.
                    params.put("r", ""+matchData.getString("region_id"));
                    
                    GeoKing.doPostRequestToEndpoint("create-special-opponent-match.php", params, new GeoKing.PostRequestCallback(){
                        public void requestCompleted(String results) {
                            try {
                                JSONObject jsonResults = new JSONObject(results);
                                if (!jsonResults.has("error")) {
                                    new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.MATCH_ROUNDS_REMATCH_SENT_TITLE).setMessage(String.format(getString(R.string.MATCH_ROUNDS_REMATCH_SENT_TEXT), matchData.getString("other_user_username"))).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { GeoKing.keepMusicGoing = true; finish(); }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                                } else {
                                    if (jsonResults.getInt("code") == 3) {
                                        // Max Active Games Exceeded
                                        new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE).setMessage(String.format(getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT), jsonResults.getInt("max_active_matches"))).setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    } else {
                                        new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE).setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                                    }
                                }
                            } catch (Exception e) {
                                new AlertDialog.Builder(GameRoundsActivity.this).setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE).setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    new AlertDialog.Builder(this).setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE).setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            } else {
                try {
                    new AlertDialog.Builder(this).setTitle(R.string.MATCH_ROUNDS_REMATCH_PREMIUM_NEEDED_TITLE).setMessage(String.format(getString(R.string.MATCH_ROUNDS_REMATCH_PREMIUM_NEEDED_TEXT), matchData.getString("region_name"))).setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { GeoKing app = (GeoKing) getApplicationContext(); app.PurchasePremium(GameRoundsActivity.this); }}).setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).show();
                } catch (JSONException e) {
                    new AlertDialog.Builder(this).setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE).setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT).setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        }
    }

    /**
     * Surrender is allowed only when the player is the action user; otherwise an explanatory
     * dialog is shown and the method returns. After the player confirms, it posts surrender-match
     * with the match id. Success closes the screen, and a server error or unparsable reply shows a
     * dialog that also closes it.
     */
    private void surrenderGame() {
        try {
            if (matchData.getLong("my_user_id") != matchData.getLong("action_user_id")) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.MATCH_ROUNDS_SURRENDER_UNABLE_TITLE)
                    .setMessage(R.string.MATCH_ROUNDS_SURRENDER_UNABLE_TEXT)
                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

                return;
            }
        } catch (JSONException e) {
            // If either id cannot be read, the screen is asked to close with music kept.
            GeoKing.keepMusicGoing = true; finish();
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.MATCH_ROUNDS_SURRENDER_GAME_TITLE)
            .setMessage(R.string.MATCH_ROUNDS_SURRENDER_GAME_TEXT)
            .setPositiveButton(R.string.COMMON_YES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Dictionary<String, String> params = new Hashtable<String, String>();
                    // The "m" parameter carries the match id, as in the details request.
                    params.put("m", ""+matchId);

                    GeoKing.doPostRequestToEndpoint("surrender-match.php", params, new GeoKing.PostRequestCallback() {
                        public void requestCompleted(String results) {
                            try {
                                JSONObject jsonResults = new JSONObject(results);
                                if (!jsonResults.has("error")) {
                                    // Closing returns to the previous screen with the music still
                                    // playing.
                                    GeoKing.keepMusicGoing = true;
                                    finish();
                                } else {
                                    new AlertDialog.Builder(GameRoundsActivity.this)
                                            .setTitle(R.string.MATCH_ROUNDS_SURRENDER_GAME_FAILED_TITLE)
                                            .setMessage(R.string.MATCH_ROUNDS_SURRENDER_GAME_FAILED_TEXT)
                                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    GeoKing.keepMusicGoing = true;
                                                    finish();
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                }
                            } catch (JSONException e) {
                                new AlertDialog.Builder(GameRoundsActivity.this)
                                    .setTitle(R.string.MATCH_ROUNDS_SURRENDER_GAME_FAILED_TITLE)
                                    .setMessage(R.string.MATCH_ROUNDS_SURRENDER_GAME_FAILED_TEXT)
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
            })
            .setNegativeButton(R.string.COMMON_NO, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }

    /**
     * Sharing needs an open session. If there is none, one is opened with the application's read
     * permissions, and once it is open that callback removes itself and calls bragGame again,
     * which then goes to doBragGame. If the session never opens, nothing is shared.
     */
    private void bragGame() {
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
            Session.openActiveSession(this, true, ((GeoKing) getApplicationContext()).facebookReadPermissions(), new Session.StatusCallback() {
                public void call(Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                        session.removeCallback(this);
                        bragGame();
                    }
                }
            });
        } else {
            doBragGame();
        }
    }

    /**
     * Builds an Open Graph action whose "match" property is an object URL formatted from the match
     * id and the player's id. It presents the share dialog and tracks it through uiHelper, so the
     * result arrives in onActivityResult. It relies on the totals from the last onResume.
     */
    private void doBragGame() {
        try {
            String bragUrl = String.format("https://games-backend.example/fb-objects/match.php?m=%d&u=%d&d=%s", matchId, matchData.getLong("my_user_id"), "K");

            OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);

            boolean iSurrendered = false;
            if (matchData.getInt("my_user_surrender") == 1) {
                iSurrendered = true;
            }

            boolean otherSurrendered = false;
            if (matchData.getInt("other_user_surrender") == 1) {
                otherSurrendered = true;
            }

            // The action type is "geoking:play" for a loss and "geoking:win" otherwise. This test
            // is the exact negation of onResume's win rule, so equal totals such as 900 against
            // 900 give "geoking:play".
            if (!otherSurrendered && (iSurrendered || user1TotalDistance >= user2TotalDistance)) {
                action.setType("geoking:play");
            } else {
                action.setType("geoking:win");
            }

            action.setProperty("match", bragUrl);

            FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(this, action, "match").build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } catch (JSONException e) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return from GameActivity under request code 2000 loads an ad unless the
        // user is ad-free. Every other result, including a cancelled game, is passed to uiHelper
        // for the share dialog.
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            GeoKing app = (GeoKing) getApplicationContext();
            if (!app.hasAdFree()) {
                app.loadAd(this, false);
            }
        } else {
            uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {

                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    // A completion gesture of "post" marks the user as having bragged. A cancel or
                    // a null gesture changes nothing, and errors are ignored.
                    String results = FacebookDialog.getNativeDialogCompletionGesture(data);

                    if (results != null && results.equals("post")) {
                        GeoKing app = (GeoKing) getApplicationContext();
                        app.setHasBragged();
                    }
                }
            });
        }
    }
}
