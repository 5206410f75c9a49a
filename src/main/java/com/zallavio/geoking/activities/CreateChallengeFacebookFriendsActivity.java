/*
 * Lists the player's Facebook friends who have game accounts and starts a match against one of
 * them. Each resume asks the Facebook Graph API for the signed-in user's friend ids and posts them
 * as a JSON array to the server. The friends list is then rebuilt as a header row followed by one
 * row per returned user, with the final row flagged as last. CreateChallenge posts a match request
 * for a chosen user id, using the special-region endpoint when the intent carried a region id,
 * which requires premium. Success returns RESULT_OK and closes the activity; failures show alert
 * dialogs.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.zallavio.geoking.R;
import com.zallavio.geoking.adapters.FacebookFriendsAdapter;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.models.FacebookFriend;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateChallengeFacebookFriendsActivity extends ActionBarActivity {

    /**
     * Facebook ids gathered by the Graph request, replaced with a new list on every resume.
     */
    private ArrayList<String> friendIds;
    /**
     * Rows for the adapter; index 0 is always the header, and server users follow in reply order.
     */
    private ArrayList<FacebookFriend> friends;
    /**
     * Set when a match request starts; it is cleared only on the premium-popup path, so once a
     * request is sent, later calls on this instance send nothing.
     */
    private boolean starting;
    /**
     * Left at 0 when the intent has no region_id, and 0 selects the ordinary match endpoint.
     */
    private long specialRegionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_challenge_facebook_friends_view);

        GeoKing geoKing = (GeoKing)getApplicationContext();
        geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.FACEBOOK_FRIENDS_TITLE));

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("region_id")) {
                specialRegionId = extras.getLong("region_id");
            }
        }

        friends = new ArrayList<FacebookFriend>();

        // The header row is added before any fetch so the list shows its title while friends load.
        FacebookFriend f = new FacebookFriend();
        f.IsHeader = true;
        f.Name = getString(R.string.FACEBOOK_FRIENDS_TITLE);
        friends.add(f);

        setupListView();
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
    public void onResume() {

        super.onResume();
        ((GeoKing)getApplicationContext()).sendScreen("Create game vs. facebook friends");
        // Runs on every resume, so returning to the screen refetches both Facebook ids and server
        // details.
        getFacebookFriends();
    }

    @Override
    public void onStop() {

        super.onStop();
        if (!GeoKing.keepMusicGoing) {
            ((GeoKing)getApplicationContext()).stopBackgroundMusic();
        }

        GeoKing.keepMusicGoing = false;
    }

    /**
     * Created once in setupListView; refreshListView assumes it exists.
     */
    FacebookFriendsAdapter friendsAdapter;

    private void getFacebookFriends() {

        friendIds = new ArrayList<String>();

        // Without an open Facebook session nothing is requested and the list keeps only its
        // header.
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {

            // talk to the FaceBook graph API
            Bundle params = new Bundle();
            // Only the id field of each friend is requested; names and usernames come from the
            // game server.
            params.putString("fields", "id");
            Request friendsRequest = new Request(Session.getActiveSession(), "/me/friends", params, null,
                    new Request.Callback() {
                        public void onCompleted(Response response) {
                            // On a null response or a Graph error the chain stops here: no server
                            // request and no dialog.
                            if (response != null && response.getError() == null) {
                                GraphObject responseGraphObject = response.getGraphObject();
                                GraphObjectList<GraphObject> fbFriends = responseGraphObject.getPropertyAsList("data", GraphObject.class);
                                for(GraphObject friend : fbFriends) {
                                    try {
                                        // A friend whose id can't be read is skipped rather than
                                        // aborting the loop.
                                        friendIds.add("" + friend.getProperty("id"));
                                    } catch (Exception ex) { }
                                }

                                getFriendDetails();
                            }

                        }
                    });
            friendsRequest.executeAsync();
        }
    }

    private void getFriendDetails() {

        // Clearing and re-adding the header stops repeated resumes from stacking duplicate rows.
        friends.clear();
        FacebookFriend f = new FacebookFriend();
        f.IsHeader = true;
        f.Name = getString(R.string.FACEBOOK_FRIENDS_TITLE);
        friends.add(f);

        // The ids go as one string parameter f; for ids 12 and 34 the value is ["12","34"].
        JSONArray friendIdsArr = new JSONArray();
        for (String friendId : friendIds) {
            friendIdsArr.put(friendId);
        }

        Dictionary dictionary = new Hashtable<String, String>();
        dictionary.put("f", friendIdsArr.toString());

        GeoKing.doPostRequestToEndpoint("get-facebook-friends.php", dictionary, new GeoKing.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {

                // A null reply is handled like an error: a dialog whose OK cancels and finishes
                // the activity.
                if (results != null) {

                    try {

                        JSONObject jsonResults = new JSONObject(results);

                        if (!jsonResults.has("error")) {

                            JSONArray users = jsonResults.getJSONArray("data");
                            for (int i = 0; i < users.length(); i++) {

                                // A bad row throws to the outer catch, which shows the error
                                // dialog. Rows added before it stay in the list, but the list is
                                // not refreshed.
                                JSONObject user = users.getJSONObject(i);

                                FacebookFriend f = new FacebookFriend();
                                f.GeoKingId = user.getLong("user_id");
                                f.Username = user.getString("username");
                                f.Premium = user.optInt("premium") == 1;
                                f.Name = user.getString("firstname") + " " + user.getString("lastname");
                                // Only the last server row is flagged; with three users, i == 2
                                // gets IsLast. An empty data array flags none and leaves only the
                                // header.
                                if (i == users.length() - 1) {
                                    f.IsLast = true;
                                }
                                friends.add(f);
                            }

                            // The list view is redrawn only after a fully parsed reply.
                            refreshListView();

                        } else {
                            new AlertDialog.Builder(CreateChallengeFacebookFriendsActivity.this)
                                    .setTitle(R.string.FACEBOOK_FRIENDS_ERROR_TITLE)
                                    .setMessage(R.string.FACEBOOK_FRIENDS_ERROR_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            setResult(RESULT_CANCELED);
                                            // Setting the flag before finish keeps the music
                                            // playing through this activity's onStop.
                                            GeoKing.keepMusicGoing = true;
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    } catch (Exception ex) {
                        new AlertDialog.Builder(CreateChallengeFacebookFriendsActivity.this)
                                .setTitle(R.string.FACEBOOK_FRIENDS_ERROR_TITLE)
                                .setMessage(R.string.FACEBOOK_FRIENDS_ERROR_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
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

                    new AlertDialog.Builder(CreateChallengeFacebookFriendsActivity.this)
                            .setTitle(R.string.FACEBOOK_FRIENDS_ERROR_TITLE)
                            .setMessage(R.string.FACEBOOK_FRIENDS_ERROR_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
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

        ListView listView = (ListView)findViewById(R.id.createChallengeFacebookFriends_listView);

        if (friendsAdapter == null) {
            friendsAdapter = new FacebookFriendsAdapter(this, R.layout.facebook_friend_view, friends);
            listView.setAdapter(friendsAdapter);
        }

        // Draws the header-only list straight away, before any network reply.
        refreshListView();
    }

    private void refreshListView() {

        // Posted to the UI thread because callers include network and Graph callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                friendsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The id passed in is the game account id sent as parameter u. Re-entry is guarded by
     * starting, so repeated taps send at most one request.
     */
    public void CreateChallenge(long userId) {

        if (!starting) {
            starting = true;

            Dictionary params = new Hashtable<String, String>();

            String url = "create-opponent-match.php";
            // A region id switches to the special endpoint, which is offered only to premium
            // players.
            if (specialRegionId != 0) {

                GeoKing geoKing = (GeoKing)getApplicationContext();
                // Non-premium players get the premium popup (request code 1001) instead of a
                // request; starting is cleared so a later tap can try again.
                if (!geoKing.isPremium()) {
                    GeoKing.keepMusicGoing = true;
                    Intent purchasePremiumIntent = new Intent(this, GetPremiumPopupActivity.class);
                    this.startActivityForResult(purchasePremiumIntent, 1001);
                    this.overridePendingTransition(com.zallavio.geoking.R.anim.anim_bottom_to_top, com.zallavio.geoking.R.anim.anim_bottom_to_top);
                    starting = false;
                    return;
                }

                url = "create-special-opponent-match.php";
                // r is sent only with the special endpoint; u is added on both paths.
                params.put("r", "" + specialRegionId);
            }

            params.put("u", "" + userId);

            GeoKing.doPostRequestToEndpoint(url, params, new GeoKing.PostRequestCallback() {
                @Override
                public void requestCompleted(String results) {

                    handleCreateResults(results);
                }
            });
        }
    }

    private void handleCreateResults(final String results) {

        // The reply is handled on the UI thread because it shows dialogs and finishes the
        // activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    JSONObject jsonResults = new JSONObject(results);

                    if (!jsonResults.has("error")) {

                        setResult(RESULT_OK);
                        GeoKing.keepMusicGoing = true;
                        finish();

                    } else if (jsonResults.optInt("code") == 3) {

                        new AlertDialog.Builder(CreateChallengeFacebookFriendsActivity.this)
                                .setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE)
                                .setMessage(String.format(getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT), jsonResults.getInt("max_active_matches")))
                                .setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        GeoKing geoKing = (GeoKing)getApplicationContext();
                                        // The purchase flow is started with this activity as its
                                        // host.
                                        geoKing.PurchasePremium(CreateChallengeFacebookFriendsActivity.this);
                                    }
                                })
                                .setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    } else {
                        new AlertDialog.Builder(CreateChallengeFacebookFriendsActivity.this)
                                .setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
                                .setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } catch (Exception ex) {
                    // Reached when the reply is null or not valid JSON, or when the code 3 branch
                    // throws.
                    new AlertDialog.Builder(CreateChallengeFacebookFriendsActivity.this)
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
