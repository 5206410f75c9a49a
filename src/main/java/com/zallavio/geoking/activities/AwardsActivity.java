/*
 * Shows the player's achievements. On the first resume it fetches win, best-round, bullseye and
 * awesome counts from the server, then renderAwards swaps in earned badge images, fills percentage
 * rings for the win-count tiers and sets a completed flag per award. Those flags gate the tile
 * click listeners, which store an award key in awardToBrag and run shareAward; that opens a
 * Facebook session if needed, then presents an Open Graph share dialog tracked by uiHelper. The
 * dialog result arrives through onActivityResult, which clears the key and records a brag when the
 * user posted. Background music is shared with other screens through the static
 * GeoKing.keepMusicGoing flag, which onStop checks.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.widget.FacebookDialog;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ProgressCircle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AwardsActivity extends ActionBarActivity {
    /**
     * Completion flags start false and only renderAwards sets them, always to true. Until the
     * statistics have loaded, every tile click is ignored.
     */
    private boolean geoBeginnerCompleted;
    private boolean geoProCompleted;
    private boolean geoMasterCompleted;
    private boolean geoKingCompleted;
    private boolean friendlyCompleted;
    private boolean bragCompleted;
    private boolean winFirstGameCompleted;
    private boolean superRoundCompleted;
    private boolean extremeRoundCompleted;
    private boolean bullseyeMasterCompleted;
    private boolean awesomeMasterCompleted;

    /**
     * Filled from the server response just before renderAwards is posted to the UI thread.
     * bestRound is -1 when the response has no best_round value.
     */
    private int wins;
    private long bestRound;
    private int awesomes;
    private int bullseyes;

    /**
     * Set on the first onResume, so the statistics request is sent once per activity instance,
     * even if that request later fails.
     */
    private boolean loaded;

    /**
     * Facebook lifecycle helper. This activity forwards onCreate, onResume, onPause, onDestroy and
     * onActivityResult to it, so the share dialog started in doShareAward can report back.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Key of the award being shared. A tile click sets it before calling shareAward, doShareAward
     * reads it to build the achievement URL, and it is reset to an empty string once the dialog
     * completes or fails.
     */
    private String awardToBrag;

    /**
     * Session callback handed to uiHelper. On any state change it unregisters itself from the
     * active session, so it reacts at most once per registration; any exception from the lookup or
     * the removal is ignored.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session,
                         SessionState state, Exception exception) {

            try {
                Session.getActiveSession().removeCallback(this);
            } catch (Exception e) {
                // ignore
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.awards_view);

        GeoKing geoKing = (GeoKing) getApplicationContext();
        geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.ACHIEVEMENTS_TITLE));

        // Created before any share can start, because doShareAward hands its dialog call to this
        // helper.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // One typeface is loaded from assets and reused for every award title below.
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        TextView headerTitle = (TextView) findViewById(R.id.awards_header_title);
        headerTitle.setTypeface(titanOne);

        TextView winAGameTitle = (TextView) findViewById(R.id.awards_winAGame_title);
        winAGameTitle.setTypeface(titanOne);

        TextView awesomeMasterTitle = (TextView) findViewById(R.id.awards_awesomeMaster_title);
        awesomeMasterTitle.setTypeface(titanOne);

        TextView bullseyeMasterTitle = (TextView) findViewById(R.id.awards_bullseyeMaster_title);
        bullseyeMasterTitle.setTypeface(titanOne);

        TextView superRoundTitle = (TextView) findViewById(R.id.awards_superRound_title);
        superRoundTitle.setTypeface(titanOne);

        TextView extremeRoundTitle = (TextView) findViewById(R.id.awards_extremeRound_title);
        extremeRoundTitle.setTypeface(titanOne);

        TextView geoBeginnerTitle = (TextView) findViewById(R.id.awards_geoBeginner_title);
        geoBeginnerTitle.setTypeface(titanOne);

        TextView geoProTitle = (TextView) findViewById(R.id.awards_geoPro_title);
        geoProTitle.setTypeface(titanOne);

        TextView geoMasterTitle = (TextView) findViewById(R.id.awards_geoMaster_title);
        geoMasterTitle.setTypeface(titanOne);

        TextView geoKingTitle = (TextView) findViewById(R.id.awards_geoKing_title);
        geoKingTitle.setTypeface(titanOne);

        TextView friendlyTitle = (TextView) findViewById(R.id.awards_friendly_title);
        friendlyTitle.setTypeface(titanOne);

        TextView bragTitle = (TextView) findViewById(R.id.awards_brag_title);
        bragTitle.setTypeface(titanOne);

        // Every tile listener follows the same pattern: it does nothing until renderAwards has
        // marked that award completed, then stores the award's key for doShareAward and starts the
        // share flow. Adding an award needs a flag, a listener here and a check in renderAwards.
        findViewById(R.id.awards_winAGame).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (winFirstGameCompleted) {
                    awardToBrag = "WIN_FIRST_GAME";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_awesomeMaster).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (awesomeMasterCompleted) {
                    awardToBrag = "AWESOME_MASTER";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_bullseyeMaster).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bullseyeMasterCompleted) {
                    awardToBrag = "BULLSEYE_MASTER";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_superRound).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (superRoundCompleted) {
                    awardToBrag = "SUPER_ROUND";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_extremeRound).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (extremeRoundCompleted) {
                    awardToBrag = "EXTREME_ROUND";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_geoBeginner).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (geoBeginnerCompleted) {
                    awardToBrag = "GEOBEGINNER";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_geoPro).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (geoProCompleted) {
                    awardToBrag = "GEOPRO";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_geoMaster).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (geoMasterCompleted) {
                    awardToBrag = "GEOMASTER";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_geoKing).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (geoKingCompleted) {
                    awardToBrag = "GEOKING";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_friendly).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (friendlyCompleted) {
                    awardToBrag = "FRIENDLY";
                    shareAward();
                }
            }
        });

        findViewById(R.id.awards_brag).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bragCompleted) {
                    awardToBrag = "BRAG";
                    shareAward();
                }
            }
        });
    }

    /**
     * Setting the flag before leaving tells onStop to keep the background music playing for the
     * screen the user returns to.
     */
    public void onBackPressed() {
        GeoKing.keepMusicGoing = true;
        super.onBackPressed();
    }

    public void onStop() {
        super.onStop();

        // Music stops only when no screen transition set keepMusicGoing. The flag is then cleared,
        // so a later stop, such as the app going to the background, stops the music unless a new
        // transition sets the flag again.
        if (GeoKing.keepMusicGoing == false) {
            GeoKing geoKing = (GeoKing)this.getApplicationContext();
            geoKing.stopBackgroundMusic();
        }
        GeoKing.keepMusicGoing = false;
    }

    /**
     * Starts sharing and needs awardToBrag to be set first. Without an open Facebook session it
     * opens one with the app's read permissions. Once the callback sees the session opened, it
     * removes itself and calls shareAward again, which now takes the else branch to doShareAward.
     * States that are not opened leave the callback registered and share nothing.
     */
    private void shareAward() {
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
            GeoKing geoKing = (GeoKing) getApplicationContext();
            List<String> permissions = geoKing.facebookReadPermissions();

            Session.openActiveSession(this, true, permissions, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                        session.removeCallback(this);
                        shareAward();
                    }
                }
            });
        } else {
            doShareAward();
        }
    }

    private void doShareAward() {
        // The award key fills the k query parameter, so a tile that set GEOPRO gives a URL ending
        // in k=GEOPRO.
        String url = String.format("https://maps.example/fb-objects/achievement.php?k=%s", awardToBrag);

        // Builds an action of type geoking:complete whose achievement property is that URL. The
        // builder's third argument names that same property as the object to preview.
        OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
        action.setType("geoking:complete");
        action.setProperty("achievement", url);

        FacebookDialog shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder(this, action, "achievement")
                .build();
        // present() shows the dialog, and its pending call is handed to uiHelper so it can be
        // matched up in onActivityResult.
        uiHelper.trackPendingDialogCall(shareDialog.present());
    }

    /**
     * Must run on the UI thread after the statistics fields are set. Each threshold check turns on
     * a completed flag and shows the earned badge image; no check ever clears a flag. Each of the
     * four win tiers (20, 100, 500, 1000) either hides its progress container or shows wins as a
     * truncated percentage of the tier.
     */
    private void renderAwards() {
        if (wins >= 1) {
            winFirstGameCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_winAGame_image);
            img.setImageResource(R.drawable.ach_win_a_game);
        }

        if (bullseyes >= 5) {
            bullseyeMasterCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_bullseyeMaster_image);
            img.setImageResource(R.drawable.ach_bullseye_master);
        }

        if (awesomes >= 5) {
            awesomeMasterCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_awesomeMaster_image);
            img.setImageResource(R.drawable.ach_awesome_master);
        }

        // -1 means the server sent no best round, so it is excluded before the less-than test. A
        // best round of 400 passes this check and the next, earning both awards; 700 earns only
        // this one.
        if (bestRound != -1 && bestRound < 1000) {
            superRoundCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_superRound_image);
            img.setImageResource(R.drawable.ach_super_round);
        }

        if (bestRound != -1 && bestRound < 500) {
            extremeRoundCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_extremeRound_image);
            img.setImageResource(R.drawable.ach_extreme_round);
        }

        GeoKing geoKing = (GeoKing) getApplicationContext();

        // Invite and brag awards come from state kept by the application object, not from the
        // fetched statistics. setHasBragged is called after a posted share in onActivityResult.
        if (geoKing.hasInvited()) {
            friendlyCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_friendly_image);
            img.setImageResource(R.drawable.ach_friendly);
        }

        if (geoKing.hasBragged()) {
            bragCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_brag_image);
            img.setImageResource(R.drawable.ach_brag);
        }

        if (wins >= 20) {
            findViewById(R.id.awards_geoBeginner_progressContainer).setVisibility(View.GONE);

            geoBeginnerCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_geoBeginner_image);
            img.setImageResource(R.drawable.ach_geobeginner);
        }
        else {
            // Dividing by a float keeps the fraction, and the cast then drops it: 7 wins give 35%,
            // and 3 wins give 15%.
            float percentage = (wins / 20.0f) * 100;
            int progress = (int) percentage;
            ProgressCircle progressCircle = (ProgressCircle)findViewById(R.id.awards_geoBeginner_progress);
            progressCircle.SetProgress(progress);

            TextView progressText = (TextView)findViewById(R.id.awards_geoBeginner_progressText);
            progressText.setText(progress + "%");
        }

        // Tiers are separate checks, so 150 wins complete GeoBeginner and GeoPro, while GeoMaster
        // shows 30% and GeoKing 15%.
        if (wins >= 100) {
            findViewById(R.id.awards_geoPro_progressContainer).setVisibility(View.GONE);

            geoProCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_geoPro_image);
            img.setImageResource(R.drawable.ach_geopro);
        }
        else {
            float percentage = (wins / 100.0f) * 100;
            int progress = (int) percentage;
            ProgressCircle progressCircle = (ProgressCircle)findViewById(R.id.awards_geoPro_progress);
            progressCircle.SetProgress(progress);

            TextView progressText = (TextView)findViewById(R.id.awards_geoPro_progressText);
            progressText.setText(progress + "%");
        }

        if (wins >= 500) {
            findViewById(R.id.awards_geoMaster_progressContainer).setVisibility(View.GONE);

            geoMasterCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_geoMaster_image);
            img.setImageResource(R.drawable.ach_geomaster);
        }
        else {
            float percentage = (wins / 500.0f) * 100;
            int progress = (int) percentage;
            ProgressCircle progressCircle = (ProgressCircle)findViewById(R.id.awards_geoMaster_progress);
            progressCircle.SetProgress(progress);

            TextView progressText = (TextView)findViewById(R.id.awards_geoMaster_progressText);
            progressText.setText(progress + "%");
        }

        if (wins >= 1000) {
            findViewById(R.id.awards_geoKing_progressContainer).setVisibility(View.GONE);

            geoKingCompleted = true;
            ImageView img = (ImageView)findViewById(R.id.awards_geoKing_image);
            img.setImageResource(R.drawable.ach_geoking);
        }
        else {
            // With 3 wins this gives 0.3, which the cast turns into 0%.
            float percentage = (wins / 1000.0f) * 100;
            int progress = (int) percentage;
            ProgressCircle progressCircle = (ProgressCircle)findViewById(R.id.awards_geoKing_progress);
            progressCircle.SetProgress(progress);

            TextView progressText = (TextView)findViewById(R.id.awards_geoKing_progressText);
            progressText.setText(progress + "%");
        }
    }

    /**
     * Music is started on every start; onStop decides whether the next screen keeps it.
     */
    public void onStart() {
        super.onStart();

        GeoKing geoKing = (GeoKing)this.getApplicationContext();
        geoKing.startBackgroundMusic();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the Facebook helper follows this activity's lifecycle, as are onDestroy and
        // onResume below.
        uiHelper.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        uiHelper.onDestroy();
    }

    public void onResume() {
        super.onResume();
        uiHelper.onResume();

        GeoKing geoKing = (GeoKing)getApplicationContext();
        geoKing.sendScreen("Achievements");

        // Only the first resume fetches statistics. Later resumes, such as returning from
        // AchievementCompletedActivity or from the share dialog, keep the badges already rendered.
        if (loaded == false) {
            loaded = true;

            // A null results value, a response with an error key and any exception while reading
            // the JSON all lead to the same failure dialog, whose OK button closes this screen but
            // keeps the music playing.
            GeoKing.doPostRequestToEndpoint("get-achievements-stats.php", null, new GeoKing.PostRequestCallback() {
                @Override
                public void requestCompleted(String results) {
                    if (results != null) {
                        try {
                            JSONObject jsonResults = new JSONObject(results);

                            if (jsonResults.has("error") == false) {
                                // optInt turns missing counters into 0, and a missing best_round
                                // becomes -1, which renderAwards treats as no round. A missing
                                // data object throws and ends in the catch block.
                                JSONObject statistics = jsonResults.getJSONObject("data");

                                wins = statistics.optInt("wins");
                                bestRound = statistics.optLong("best_round", -1);
                                bullseyes = statistics.optInt("bullseyes");
                                awesomes = statistics.optInt("awesomes");

                                // Rendering is posted to the UI thread because it changes views.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderAwards();
                                    }
                                });
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AwardsActivity.this);
                                builder.setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
                                        .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Keeps the music playing for the screen underneath
                                                // once this one finishes.
                                                GeoKing.keepMusicGoing = true;
                                                AwardsActivity.this.finish();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        }
                        catch (Exception e) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AwardsActivity.this);
                            builder.setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
                                    .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            GeoKing.keepMusicGoing = true;
                                            AwardsActivity.this.finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AwardsActivity.this);
                        builder.setTitle(R.string.STATISTICS_FETCH_FAILED_TITLE)
                                .setMessage(R.string.STATISTICS_FETCH_FAILED_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        GeoKing.keepMusicGoing = true;
                                        AwardsActivity.this.finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
            });
        }

        // Runs on every resume, not only the first, so completed achievements are checked again
        // whenever this screen comes back.
        checkUnseenAchievements();
    }

    /**
     * Asks the application object for completed achievements. A null or empty list does nothing;
     * otherwise only the first key is shown on each call.
     */
    private void checkUnseenAchievements() {
        GeoKing geoKing = (GeoKing)getApplicationContext();

        geoKing.CheckAchievements(new GeoKing.CheckAchievementsCallback() {
            @Override
            public void callback(ArrayList<String> achievements_completed) {
                if (achievements_completed == null || achievements_completed.size() <= 0) {
                    return;
                }

                final String achievement_key = achievements_completed.get(0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAchievementCompleted(achievement_key);
                    }
                });
            }
        });
    }

    private void showAchievementCompleted(String achievement_key) {
        // Set before launching, so this activity's onStop keeps the music going.
        GeoKing.keepMusicGoing = true;

        Intent mainIntent = new Intent(this, AchievementCompletedActivity.class);
        mainIntent.putExtra("achievement_key", achievement_key);
        startActivityForResult(mainIntent, 20000);
        // The same animation is passed for both the entering and the exiting side of the
        // transition.
        overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to uiHelper. On completion the award key is cleared, and a
        // completion gesture of post marks the user as having bragged; any other gesture, or none,
        // records nothing. Errors only clear the key.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                awardToBrag = "";

                String results = FacebookDialog.getNativeDialogCompletionGesture(data);

                if (results != null && results.equals("post")) {
                    GeoKing geoKing = (GeoKing) getApplicationContext();
                    geoKing.setHasBragged();
                }
            }

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                awardToBrag = "";
            }
        });
    }
}
