/*
 * Shows a list of users the player has played before and starts a new match against the one
 * chosen. onCreate binds an adapter to a list that starts with a single header row. Every onResume
 * posts to get-previous-opponents.php, rebuilds that list from the JSON "data" array and notifies
 * the adapter. CreateChallenge posts the chosen user id, switching to a region endpoint when a
 * region id was passed in, and handleCreateResults turns the reply into a finish with RESULT_OK or
 * an alert. Whether music keeps playing between screens depends on the static
 * GeoKing.keepMusicGoing flag, which the exit paths set and onStop reads and resets.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.adapters.PreviousOpponentsAdapter;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.models.PreviousOpponent;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChallengePreviousOpponentsActivity extends ActionBarActivity {

    /**
     * Backing rows for the list. Index 0 is always a header entry, so opponent rows start at index
     * 1; three opponents give a size of 4.
     */
    private ArrayList<PreviousOpponent> previousOpponents;
    /**
     * Created once in setupListView. Later changes to previousOpponents reach the screen only
     * through refreshListView.
     */
    private PreviousOpponentsAdapter previousOpponentsAdapter;
    /**
     * True while a create-match request is in flight, so repeated taps in CreateChallenge send no
     * second request. It is cleared when the reply arrives, or when the premium popup is opened
     * instead of sending a request.
     */
    private boolean starting;
    /**
     * Region from the "region_id" extra. It stays 0 when the extra is absent, and CreateChallenge
     * treats 0 as an ordinary match.
     */
    private long specialRegionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_challenge_previous_opponents_view);

        // setup action bar
        GeoKing geoKing = ((GeoKing)this.getApplicationContext());
        geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.PREVIOUS_OPPONENTS_TITLE));

        // Extras can be null when the activity is started without any, hence the guard before
        // reading region_id.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("region_id")) {

                specialRegionId = extras.getLong("region_id");

            }
        }

        previousOpponents = new ArrayList<>();

        // The header row is added before the first fetch so the title shows while the list is
        // still loading. getPreviousOpponents rebuilds it the same way.
        PreviousOpponent header = new PreviousOpponent();
        header.IsHeader = true;
        header.Username = getString(R.string.PREVIOUS_OPPONENTS_TITLE);
        previousOpponents.add(header);

        setupListView();

    }

    @Override
    public void onBackPressed() {

        // Setting the flag before leaving makes the onStop that follows skip stopBackgroundMusic,
        // so music keeps playing into the previous screen.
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

        // Music stops only when nothing set keepMusicGoing before this stop, such as when the app
        // goes to the background. The flag is then reset, so each setting covers a single stop.
        if (!GeoKing.keepMusicGoing) {

            ((GeoKing)getApplicationContext()).stopBackgroundMusic();

        }

        GeoKing.keepMusicGoing = false;

    }

    @Override
    public void onResume() {

        super.onResume();

        ((GeoKing)this.getApplicationContext()).sendScreen("Create game vs. previous opponents");

        // Runs on every resume, so returning from another screen, such as the premium popup,
        // reloads the list.
        getPreviousOpponents();

    }

    private void getPreviousOpponents() {

        // No parameters are sent; the endpoint is given null rather than an empty dictionary.
        GeoKing.doPostRequestToEndpoint("get-previous-opponents.php", null, new GeoKing.PostRequestCallback() {

            @Override
            public void requestCompleted(String results) {

                // The list is cleared and the header re-added before parsing. This keeps repeated
                // resumes from duplicating rows and keeps the header at index 0.
                previousOpponents.clear();

                PreviousOpponent header = new PreviousOpponent();
                header.IsHeader = true;
                header.Username = getString(R.string.PREVIOUS_OPPONENTS_TITLE);
                previousOpponents.add(header);

                if (results != null) {

                    try {

                        JSONObject jsonResults = new JSONObject(results);

                        // A reply that carries an "error" key counts as a failure, whatever its
                        // other fields hold.
                        if (!jsonResults.has("error")) {

                            JSONArray usersArr = jsonResults.getJSONArray("data");

                            for (int i = 0; i < usersArr.length(); i++) {

                                JSONObject user = usersArr.getJSONObject(i);

                                PreviousOpponent thisUser = new PreviousOpponent();
                                // getLong and getString throw when user_id or username is missing,
                                // which sends the whole reply to the catch and its error dialog.
                                // premium uses optInt, so a missing value reads as 0 and gives
                                // false.
                                thisUser.Id = user.getLong("user_id");
                                thisUser.Username = user.getString("username");
                                thisUser.Premium = user.optInt("premium") == 1;

                                previousOpponents.add(thisUser);

                            }

                            // Only the success path refreshes the list. Each failure path shows a
                            // dialog instead, and its OK button closes the screen.
                            refreshListView();

                        } else {

                            new AlertDialog.Builder(CreateChallengePreviousOpponentsActivity.this)
                                    .setTitle(R.string.PREVIOUS_OPPONENTS_ERROR_TITLE)
                                    .setMessage(R.string.PREVIOUS_OPPONENTS_ERROR_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Closing with RESULT_CANCELED tells the caller no
                                            // match was made, and keepMusicGoing keeps the music
                                            // playing across the close.
                                            setResult(RESULT_CANCELED);
                                            GeoKing.keepMusicGoing = true;
                                            finish();

                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                        }

                    } catch (Exception e) {

                        // Malformed JSON, a missing "data" array or a bad user entry all land
                        // here, with the same message as the server-error case.
                        new AlertDialog.Builder(CreateChallengePreviousOpponentsActivity.this)
                                .setTitle(R.string.PREVIOUS_OPPONENTS_ERROR_TITLE)
                                .setMessage(R.string.PREVIOUS_OPPONENTS_ERROR_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        setResult(RESULT_CANCELED);
                                        GeoKing.keepMusicGoing = true;
                                        finish();

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    }

                } else {

                    // A null reply is handled the same way as an error reply.
                    new AlertDialog.Builder(CreateChallengePreviousOpponentsActivity.this)
                            .setTitle(R.string.PREVIOUS_OPPONENTS_ERROR_TITLE)
                            .setMessage(R.string.PREVIOUS_OPPONENTS_ERROR_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    setResult(RESULT_CANCELED);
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

    private void setupListView() {

        // setup user list
        ListView listView = (ListView)findViewById(R.id.createChallengePreviousOpponents_listView);

        // Guarded so that a second call reuses the existing adapter instead of rebinding the
        // ListView.
        if (previousOpponentsAdapter == null) {

            // setup the adapter
            previousOpponentsAdapter = new PreviousOpponentsAdapter(this,
                    R.layout.previous_opponent_view,
                    previousOpponents);

            listView.setAdapter(previousOpponentsAdapter);

        }

        refreshListView();

    }

    private void refreshListView() {

        // notifyDataSetChanged is posted to the UI thread because refreshListView is also called
        // from the request callback.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // update list for rendering
                previousOpponentsAdapter.notifyDataSetChanged();

            }

        });

    }

    /**
     * Starts a match with userId and does nothing while an earlier request is still pending. For
     * example, with region 42, a premium user and userId 7, it posts r="42" and u="7" to
     * create-special-opponent-match.php. With no region it posts only u="7" to
     * create-opponent-match.php.
     */
    public void CreateChallenge(long userId) {

        if (!starting) {

            starting = true;

            Dictionary<String, String> params = new Hashtable<String, String>();

            String url = "create-opponent-match.php";

            // A non-zero region needs premium. Players without premium get the premium popup with
            // request code 1001, and no request is sent.
            if (specialRegionId != 0) {

                GeoKing geoKing = ((GeoKing) getApplicationContext());

                if (!geoKing.isPremium()) {

                    GeoKing.keepMusicGoing = true;

                    Intent purchasePremiumIntent = new Intent(
                            this,
                            GetPremiumPopupActivity.class);
                    startActivityForResult(purchasePremiumIntent, 1001);

                    overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);

                    // Reset before returning so the player can tap again after dealing with the
                    // popup.
                    starting = false;

                    return;

                } else {

                    url = "create-special-opponent-match.php";

                    params.put("r", "" + specialRegionId);

                }

            }

            // The user id, like the region, is sent as a decimal string built by concatenation.
            params.put("u", "" + userId);

            GeoKing.doPostRequestToEndpoint(url, params, new GeoKing.PostRequestCallback() {

                @Override
                public void requestCompleted(String results) {

                    // Cleared before the reply is handled so a failed attempt can be retried from
                    // the same screen.
                    starting = false;
                    handleCreateResults(results);

                }
            });

        }

    }

    private void handleCreateResults(final String results) {

        // Runs on the UI thread because it shows dialogs and finishes the activity from the
        // request callback.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    JSONObject jsonResults = new JSONObject(results);

                    // Success is decided only by the absence of "error", and the caller then
                    // receives RESULT_OK.
                    if (!jsonResults.has("error")) {

                        // invite was sent
                        setResult(RESULT_OK);
                        GeoKing.keepMusicGoing = true;
                        finish();

                    } else {

                        // invite sending failed

                        if (jsonResults.optInt("code") == 3) {

                            // user has reached limit on active matches

                            new AlertDialog.Builder(CreateChallengePreviousOpponentsActivity.this)
                                    .setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE)
                                    .setMessage(String.format(getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT),
                                            jsonResults.getInt("max_active_matches")))
                                    .setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // This button is offered only by the active-match
                                            // limit dialog (error code 3), whose message is
                                            // formatted with max_active_matches. If that field is
                                            // missing, getInt throws and the generic failure
                                            // dialog from the catch is shown instead. Unlike
                                            // list-load failures, these dialogs leave the screen
                                            // open.
                                            GeoKing geoKing = ((GeoKing) getApplicationContext());
                                            geoKing.PurchasePremium(CreateChallengePreviousOpponentsActivity.this);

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

                            // Any other error code gets the generic failure dialog, and the screen
                            // stays open so another opponent can be chosen.
                            new AlertDialog.Builder(CreateChallengePreviousOpponentsActivity.this)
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

                    // sending invite failed

                    new AlertDialog.Builder(CreateChallengePreviousOpponentsActivity.this)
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
