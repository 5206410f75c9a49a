/*
 * Lets the user pick a region for a new challenge, whose kind arrives as the "challenge_type"
 * intent extra, and then either opens the next picker screen or asks the server for a random
 * match. On each resume it posts the language code to the special-regions endpoint, rebuilds the
 * region list behind a header row and refreshes the adapter; a missing, unparsable or error
 * response shows a dialog whose OK button cancels the activity. SelectRegion, given the chosen
 * region id, starts a friend or opponent picker with request code 1002, and an OK result from that
 * picker is passed back to this activity's caller. The static keepMusicGoing flag is raised before
 * each navigation or finish so that onStop keeps the background music playing, and onStop clears
 * the flag afterwards.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.adapters.RegionsAdapter;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.models.Region;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectRegionActivity extends ActionBarActivity {

    // Constants
    public static int FACEBOOK = 1;
    /**
     * Together with FACEBOOK above, these are the challenge_type codes; SelectRegion's switch
     * compares selectedType against the literal numbers 1 to 4 rather than these fields.
     */
    public static int MAPS = 2;
    public static int PREVIOUS = 3;
    public static int RANDOM = 4;

    /**
     * The same list instance is handed to RegionsAdapter, so it is cleared and refilled in place
     * rather than replaced. Index 0 is always a header row named with the special regions title,
     * and server regions follow it.
     */
    private ArrayList<Region> regions;
    private RegionsAdapter regionsAdapter;
    /**
     * Stays 0 when the extra is absent, and SelectRegion's default branch turns 0 into a cancelled
     * result.
     */
    private int selectedType;
    /**
     * Set just before the random-match post and cleared in its callback, so repeated taps on a
     * region send only one request at a time.
     */
    private boolean starting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_region_view);

        // Set the action bar text
        GeoKing geoKing = (GeoKing)getApplicationContext();
        // Uses the back-only action bar layout, titled with the same string as the list's header
        // row.
        geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.SPECIAL_REGIONS_TITLE));

        Bundle extras = getIntent().getExtras();
        // Without a challenge type there is nothing to route to, so the activity finishes;
        // keepMusicGoing is raised so that this activity's onStop leaves the music running for the
        // screen underneath.
        if (extras != null && extras.containsKey("challenge_type")) {
            selectedType = extras.getInt("challenge_type");
        } else {
            GeoKing.keepMusicGoing = true;
            finish();
        }

        // The header is added at once so the list shows its title before the server answers.
        this.regions = new ArrayList<Region>();
        Region r = new Region();
        r.IsHeader = true;
        r.Name = getString(R.string.SPECIAL_REGIONS_TITLE);
        this.regions.add(r);

        setupListView();
    }

    @Override
    public void onBackPressed() {
        // Going back returns to another screen of the app, so the music must survive the coming
        // onStop.
        GeoKing.keepMusicGoing = true;
        super.onBackPressed();
    }

    /**
     * This is called when the activity is about to be seen by the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Start the background music
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    /**
     * This is called when the activity is no longer on screen
     */
    @Override
    public void onStop() {
        // The music is stopped only when no navigation raised keepMusicGoing first, meaning the
        // app itself is leaving the screen. The flag is then reset so the next stop is judged
        // afresh.
        super.onStop();

        // Stop the background music (if this is really a stop)
        if (!GeoKing.keepMusicGoing) {
            ((GeoKing)getApplicationContext()).stopBackgroundMusic();
        }

        // Reset the keep music going flag
        GeoKing.keepMusicGoing = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Send a screen name to analytics
        GeoKing geoKing = (GeoKing)getApplicationContext();
        // Reports this screen's name to the app's analytics each time it comes to the front.
        geoKing.sendScreen("Create game select region");

        // Loading on every resume means that returning from a picker or from the premium popup
        // reloads the region list.
        getRegions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If a challenge was created from the next screen - chain the result back
        if ((requestCode == 1002) && (resultCode == RESULT_OK)) {
            // Only results from the three picker screens (request 1002) are chained back; the
            // premium popup's 2001 result is not handled here.
            setResult(RESULT_OK);
            GeoKing.keepMusicGoing = true;
            finish();
        }
    }

    //////////////////////////////////////////////////////////
    // WebService Methods
    //////////////////////////////////////////////////////////
    private void getRegions() {
        // Build up and send the post data
        Dictionary<String, String> params = new Hashtable<String, String>();
        // The server is sent only the language code, under the key "l", so that it can return
        // local region names.
        params.put("l", getString(R.string.LANGUAGE_CODE));
        // The list is cleared and the header re-added first, so a reload on each resume never
        // duplicates rows.
        GeoKing.doPostRequestToEndpoint("get-special-regions.php", params, new GeoKing.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                // Process the regions from the server
                SelectRegionActivity.this.regions.clear();
                Region r = new Region();
                r.IsHeader = true;
                r.Name = getString(R.string.SPECIAL_REGIONS_TITLE);
                SelectRegionActivity.this.regions.add(r);

                // Handle the results
                if (results != null) {
                    // Process the result
                    try {
                        JSONObject jsonResults = new JSONObject(results);
                        // Any response containing an "error" key counts as failure, whatever the
                        // value of that key.
                        if (!jsonResults.has("error")) {
                            JSONArray regionsArr = jsonResults.getJSONArray("data");
                            for (int i = 0; i < regionsArr.length(); i++) {
                                JSONObject region = regionsArr.getJSONObject(i);
                                Region thisRegion = new Region();
                                // getLong throws if region_id is missing, which jumps to the catch
                                // dialog; rows already added before that point stay in the list.
                                thisRegion.Id = region.getLong("region_id");
                                // local_name is preferred, and name is used when local_name is
                                // JSON null or absent. For example,
                                // {"region_id":7,"name":"A","local_name":null} becomes a row with
                                // Id 7 and Name "A".
                                thisRegion.Name = (region.isNull("local_name") ? region.getString("name") : region.getString("local_name"));
                                SelectRegionActivity.this.regions.add(thisRegion);
                            }

                            refreshListView();
                        } else {
                            // Show an error message
                            new AlertDialog.Builder(SelectRegionActivity.this)
                                    .setTitle(R.string.SPECIAL_REGIONS_ERROR_TITLE)
                                    .setMessage(R.string.SPECIAL_REGIONS_ERROR_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel the activity and go back
                                            setResult(0);
                                            GeoKing.keepMusicGoing = true;
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    } catch (Exception e) {
                        // Show an error message
                        new AlertDialog.Builder(SelectRegionActivity.this)
                                .setTitle(R.string.SPECIAL_REGIONS_ERROR_TITLE)
                                .setMessage(R.string.SPECIAL_REGIONS_ERROR_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel the activity and go back
                                        setResult(0);
                                        GeoKing.keepMusicGoing = true;
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    // Show an error message
                    new AlertDialog.Builder(SelectRegionActivity.this)
                            .setTitle(R.string.SPECIAL_REGIONS_ERROR_TITLE)
                            .setMessage(R.string.SPECIAL_REGIONS_ERROR_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel the activity and go back
                                    setResult(0);
                                    GeoKing.keepMusicGoing = true;
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                // Runs after every branch, whether the list was refilled or only the header
                // remains.
                regionsAdapter.notifyDataSetChanged();
            }
        });
    }

    //////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////
    private void setupListView() {
        ListView listView = (ListView)findViewById(R.id.selectRegion_listView);

        // The adapter is created and attached only once, and it keeps the regions list for the
        // life of the activity.
        if (this.regionsAdapter == null) {
            this.regionsAdapter = new RegionsAdapter(this, R.layout.select_region_view, this.regions);
            listView.setAdapter(this.regionsAdapter);
        }

        refreshListView();
    }

    /**
     * runOnUiThread lets code on any thread, such as the request callback, refresh the list view.
     */
    private void refreshListView() {
        // Update the list view
        runOnUiThread(new Runnable() {
            public void run() {
                regionsAdapter.notifyDataSetChanged();
            }
        });
    }

    public void SelectRegion(long regionId) {
        final GeoKing geoKing = (GeoKing)getApplicationContext();

        // If this is a random challenge and the user isn't premium - send them to the purchase popup
        if ((!geoKing.isPremium()) && (selectedType == 4)) {
            // A non-premium user choosing a random challenge (type 4) is sent to the premium popup
            // instead of being routed. The early return means no match request is sent.
            GeoKing.keepMusicGoing = true;
            Intent purchasePremiumIntent = new Intent(this, GetPremiumPopupActivity.class);
            startActivityForResult(purchasePremiumIntent, 2001);

            // Overridepending transition for enter animation
            overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);

            return;
        }

        // Route to the screen for the selected challenge type
        switch (selectedType) {
            // Types 1 to 3 each open a picker with the region id under "region_id". All of them
            // use request code 1002, so onActivityResult handles them the same way.
            case 1:
                // Start the friend select screen
                Intent i = new Intent(this, CreateChallengeFacebookFriendsActivity.class);
                i.putExtra("region_id", regionId);
                GeoKing.keepMusicGoing = true;
                startActivityForResult(i, 1002);
                break;
            case 2:
                // Start the friend select screen
                Intent f = new Intent(this, CreateChallengeMapsFriendsActivity.class);
                f.putExtra("region_id", regionId);
                GeoKing.keepMusicGoing = true;
                startActivityForResult(f, 1002);
                break;
            case 3:
                // Start the previous opponent select screen
                Intent o = new Intent(this, CreateChallengePreviousOpponentsActivity.class);
                o.putExtra("region_id", regionId);
                GeoKing.keepMusicGoing = true;
                startActivityForResult(o, 1002);
                break;
            case 4:
                // Create a random match with the server
                if (!starting) {
                    // The flag is checked and set on the calling thread, so a second tap before
                    // the callback fires is ignored.
                    starting = true;
                    // Build up and send the post data
                    Dictionary<String, String> params = new Hashtable<String, String>();
                    // The region id is sent as a decimal string under the key "r"; for example,
                    // region 42 is sent as "42".
                    params.put("r", "" + regionId);
                    GeoKing.doPostRequestToEndpoint("create-special-random-match.php", params, new GeoKing.PostRequestCallback() {
                        @Override
                        public void requestCompleted(String results) {
                            // The flag is cleared before the result is handled, so the user can
                            // tap again after an error dialog.
                            starting = false;
                            handleCreateResults(results);
                        }
                    });
                }
                break;
            default:
                // Cancel the activity and go back
                setResult(0);
                GeoKing.keepMusicGoing = true;
                finish();
        }
    }

    private void handleCreateResults(final String results) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Handle the results
                try {
                    // A null or unparsable response throws here and is caught below, which shows
                    // the generic create-failed dialog.
                    JSONObject jsonResults = new JSONObject(results);
                    // Success needs only the absence of an "error" key. The OK result lets the
                    // screen that started this activity know that a match was created.
                    if (!jsonResults.has("error")) {
                        // Return success to the caller
                        SelectRegionActivity.this.setResult(RESULT_OK);
                        GeoKing.keepMusicGoing = true;
                        SelectRegionActivity.this.finish();
                    } else {
                        // optInt gives 0 when "code" is missing, so only an explicit code of 3
                        // shows the active-match-limit dialog. The text is formatted with
                        // max_active_matches; for example, a value of 5 fills the placeholder with
                        // 5. If that key is missing, getInt throws and the generic failure dialog
                        // appears instead.
                        if (jsonResults.optInt("code") == 3) {
                            // Show an error saying the active match limit was reached
                            new AlertDialog.Builder(SelectRegionActivity.this)
                                    .setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE)
                                    .setMessage(String.format(SelectRegionActivity.this.getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT), jsonResults.getInt("max_active_matches")))
                                    .setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            // Show an error message
                            new AlertDialog.Builder(SelectRegionActivity.this)
                                    .setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
                                    .setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                } catch (Exception e) {
                    // Show an error message
                    new AlertDialog.Builder(SelectRegionActivity.this)
                            .setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
                            .setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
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
