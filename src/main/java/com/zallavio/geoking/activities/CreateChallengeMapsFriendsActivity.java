/*
 * Lets the player pick a friend to challenge, search other users and add them as friends, and
 * delete friends from a long-press dialog. Every server call goes through
 * GeoKing.doPostRequestToEndpoint with a callback that parses the JSON reply, and a reply carrying
 * an "error" key counts as a failure. The friends list and the search results are each rebuilt by
 * clearing their container and then inflating one row per array entry, with view changes queued
 * through runOnUiThread. Adding or deleting a friend reloads the whole friends list, and tapping a
 * friend's play button creates a match, which needs premium when a region id was passed in. The
 * static GeoKing.keepMusicGoing flag ties navigation to onStop: any path that leaves this screen
 * for another sets it first so the background music keeps playing.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.geoking.models.MapsFriend;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result sent back to the caller is RESULT_OK once a match is created, and RESULT_CANCELED
 * when a failure dialog closes the screen.
 */
public class CreateChallengeMapsFriendsActivity extends ActionBarActivity {

    private ArrayList<MapsFriend> searchResults;
    private ArrayList<MapsFriend> friends;
    private ImageFetcher mProfileImageFetcher;
    private Typeface fontTitanOne;
    /**
     * Stays 0 unless the starting intent carries "region_id"; createChallenge treats any nonzero
     * value as a request for a special-region match.
     */
    private long specialRegionId;
    /**
     * Guards createChallenge against duplicate requests from repeated taps: it is set before a
     * request is sent, and cleared when the reply arrives or when the premium popup is opened
     * instead.
     */
    private boolean starting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_challenge_maps_friends_view);

        GeoKing app = (GeoKing)getApplicationContext();
        app.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.MAPS_FRIENDS_TITLE));

        // getExtras returns null when the intent has no extras, so both checks are needed before
        // reading the region id.
        Bundle extras = this.getIntent().getExtras();

        if (extras != null)
            if (extras.containsKey("region_id"))
                specialRegionId = extras.getLong("region_id");

        // One image fetcher from the application object loads the avatars for both the friends
        // rows and the search rows.
        mProfileImageFetcher = ((GeoKing)getApplicationContext()).getImageFetcher(200);

        // The font is loaded from assets once here and reused for the two titles and for every row
        // built later.
        fontTitanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        ((TextView)findViewById(R.id.mapsFriends_searchTitle)).setTypeface(fontTitanOne);
        ((TextView)findViewById(R.id.mapsFriends_friendsTitle)).setTypeface(fontTitanOne);

        searchResults = new ArrayList<>();
        friends = new ArrayList<>();

        ((EditText)findViewById(R.id.mapsFriends_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a search; any other action returns
                // false so the system handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getSearchResults();
                    handled = true;
                }
                return handled;
            }
        });

        // The friends list is fetched on each creation and fetched again after every successful
        // add or delete.
        getFriends();
    }

    @Override
    public void onBackPressed()
    {
        // Setting the flag before the back navigation tells onStop to leave the music running for
        // the screen being returned to.
        GeoKing.keepMusicGoing = true;
        super.onBackPressed();
    }

    @Override
    public void onResume(){
        super.onResume();
        GeoKing app = (GeoKing)getApplicationContext();
        app.sendScreen("Create game vs. friends");
    }

    @Override
    public void onStart() {
        // Music is started on each start, so it resumes when the user comes back to this screen.
        super.onStart();
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is consumed here: music stops unless something asked to keep it, and the reset
        // means the next stop without such a request will stop the music.
        if (!GeoKing.keepMusicGoing)
            ((GeoKing)getApplicationContext()).stopBackgroundMusic();
        GeoKing.keepMusicGoing = false;
    }

    /**
     * Sends no parameters; the reply's "data" array supplies username, user_id and an optional
     * premium field for each row, in the order they appear.
     */
    private void getFriends()
    {
        GeoKing.doPostRequestToEndpoint("get-user-friends.php", null, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                // The container is emptied first so that a reload replaces the old rows instead of
                // appending duplicates.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout container = (LinearLayout)findViewById(R.id.mapsFriends_friendsContainer);
                        container.removeAllViews();
                    }
                });

                // A null reply is handled like a server error: the dialog's OK button cancels and
                // closes the screen.
                if (results != null)
                {
                    try
                    {
                        JSONObject jsonResults = new JSONObject(results);

                        // Success is judged only by the absence of the "error" key; "data" must
                        // then be an array, or getJSONArray throws into the catch below.
                        if (!jsonResults.has("error"))
                        {
                            JSONArray friends = jsonResults.getJSONArray("data");
                            for (int i = 0; i < friends.length(); i++)
                            {
                                JSONObject friend = friends.getJSONObject(i);

                                // Inflated without a parent so the row can be built off the view
                                // tree and attached later on the UI thread.
                                final RelativeLayout friendView = (RelativeLayout)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.maps_friend_view, null, false);;

                                ((TextView)friendView.findViewById(R.id.mapsFriend_username)).setTypeface(fontTitanOne);
                                ((TextView)friendView.findViewById(R.id.mapsFriend_username)).setText(friend.getString("username"));

                                ((Button)friendView.findViewById(R.id.mapsFriend_playButton)).setTypeface(fontTitanOne);
                                ((Button)friendView.findViewById(R.id.mapsFriend_playButton)).setOnTouchListener(new ButtonPressTouchListener());

                                // Read into a final local so the play button, the delete dialog
                                // and the avatar URL all capture this row's id; a missing user_id
                                // throws into the catch.
                                final long userId = friend.getLong("user_id");

                                SquareImage profileImageView = (SquareImage)friendView.findViewById(R.id.mapsFriend_profileImage);
                                // optInt gives 0 when "premium" is absent, so only an explicit 1
                                // marks the avatar as premium.
                                profileImageView.setPremium(friend.optInt("premium") == 1);

                                // The avatar is requested only when a current installation with an
                                // id exists; the user id is set on the image in either case.
                                if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null)
                                    mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + userId, profileImageView);
                                profileImageView.setUserId(userId);

                                // Only the final row gets the closing background; with three
                                // friends, only i == 2 matches.
                                if (i == friends.length() - 1)
                                    friendView.findViewById(R.id.mapsFriend_container).setBackgroundResource(R.drawable.list_item_bg_last);

                                ((Button)friendView.findViewById(R.id.mapsFriend_playButton)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        createChallenge(userId);
                                    }
                                });

                                // A long press asks for confirmation; only the Yes button calls
                                // deleteFriend, and No just dismisses the dialog.
                                friendView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                    new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                            .setTitle(R.string.DELETE_FRIEND_TITLE)
                                            .setMessage(R.string.DELETE_FRIEND_TEXT)
                                            .setPositiveButton(R.string.COMMON_YES, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    deleteFriend(userId);
                                                }
                                            }).setNegativeButton(R.string.COMMON_NO, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which) { }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                        return true;
                                    }
                                });

                                // Each row is queued in its own runnable after the clearing
                                // runnable above, so rows appear in the same order as the data
                                // array.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LinearLayout container = (LinearLayout)findViewById(R.id.mapsFriends_friendsContainer);
                                        container.addView(friendView);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // A server error closes the screen with RESULT_CANCELED once the
                            // dialog is confirmed, keeping the music playing.
                            new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                    .setTitle(R.string.MAPS_FRIENDS_ERROR_TITLE)
                                    .setMessage(R.string.MAPS_FRIENDS_ERROR_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            setResult(RESULT_CANCELED);
                                            GeoKing.keepMusicGoing = true;
                                            finish();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                    catch (Exception e) {
                        // Any parse failure or missing field ends up here; rows already queued
                        // before the failure stay in the list.
                        new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                .setTitle(R.string.MAPS_FRIENDS_ERROR_TITLE)
                                .setMessage(R.string.MAPS_FRIENDS_ERROR_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        setResult(RESULT_CANCELED);
                                        GeoKing.keepMusicGoing = true;
                                        finish();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
                else
                {
                    new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                            .setTitle(R.string.MAPS_FRIENDS_ERROR_TITLE)
                            .setMessage(R.string.MAPS_FRIENDS_ERROR_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    setResult(RESULT_CANCELED);
                                    GeoKing.keepMusicGoing = true;
                                    finish();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        });
    }

    /**
     * Runs when the keyboard's search action fires; the query is cleaned and checked for length
     * before anything is sent.
     */
    private void getSearchResults()
    {
        EditText search = (EditText)findViewById(R.id.mapsFriends_search);

        String query = search.getText().toString();
        // Percent signs are removed before trimming, so " %abc" becomes " abc" and then "abc".
        query = query.replace("%", "");
        query = query.trim();
        // Queries shorter than four characters after cleaning are rejected with an info dialog and
        // no request; "ab%cd" becomes "abcd" and is sent, while "a%bc" becomes "abc" and is
        // refused.
        if (query.length() < 4)
        {
            new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                    .setTitle(R.string.MAPS_FRIENDS_SEARCH_INVALID_TITLE)
                    .setMessage(R.string.MAPS_FRIENDS_SEARCH_INVALID_TEXT)
                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();
        }
        else
        {
            // The cleaned query is written back so the field shows exactly what was sent.
            search.setText(query);

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden so the results below the search field are visible.
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

            Dictionary<String, String> params = new Hashtable<String, String>();
            // The cleaned text is sent as parameter "s".
            params.put("s", query);

            // Rows are built as in getFriends but use the search layout with an add button, show
            // no premium marker and have no long-press delete.
            GeoKing.doPostRequestToEndpoint("search-users.php", params, new GeoKing.PostRequestCallback() {
                public void requestCompleted(String results) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout container = (LinearLayout)findViewById(R.id.mapsFriends_searchResultsContainer);
                            // Earlier results are cleared so each search shows only its own
                            // matches.
                            container.removeAllViews();
                        }
                    });

                    if (results != null)
                    {
                        try
                        {
                            JSONObject jsonResults = new JSONObject(results);

                            if (!jsonResults.has("error"))
                            {
                                JSONArray friends = jsonResults.getJSONArray("data");
                                for (int i = 0; i < friends.length(); i++)
                                {
                                    JSONObject friend = friends.getJSONObject(i);

                                    final RelativeLayout friendView = (RelativeLayout)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.maps_friends_search_view, null, false);;

                                    ((TextView)friendView.findViewById(R.id.mapsFriend_username)).setTypeface(fontTitanOne);
                                    ((TextView)friendView.findViewById(R.id.mapsFriend_username)).setText(friend.getString("username"));

                                    ((Button)friendView.findViewById(R.id.mapsFriend_addButton)).setTypeface(fontTitanOne);
                                    ((Button)friendView.findViewById(R.id.mapsFriend_addButton)).setOnTouchListener(new ButtonPressTouchListener());

                                    // Captured by the add button's listener so it adds the user
                                    // shown in this row.
                                    final long userId = friend.getLong("user_id");

                                    SquareImage profileImageView = (SquareImage)friendView.findViewById(R.id.mapsFriend_profileImage);

                                    if (ZallavioInstallation.getCurrentInstallation() != null && ZallavioInstallation.getCurrentInstallation().getInstallationId() != null)
                                        mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + userId, profileImageView);
                                    profileImageView.setUserId(userId);

                                    // As in the friends list, only the final result row gets the
                                    // closing background.
                                    if (i == friends.length() - 1)
                                        friendView.findViewById(R.id.mapsFriend_container).setBackgroundResource(R.drawable.list_item_bg_last);

                                    ((Button)friendView.findViewById(R.id.mapsFriend_addButton)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            addFriend(userId);
                                        }
                                    });

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LinearLayout container = (LinearLayout)findViewById(R.id.mapsFriends_searchResultsContainer);
                                            // Rows are appended in the order the server returned
                                            // them.
                                            container.addView(friendView);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // A failed search closes the whole screen with RESULT_CANCELED,
                                // not just the dialog.
                                new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                        .setTitle(R.string.MAPS_FRIENDS_ERROR_TITLE)
                                        .setMessage(R.string.MAPS_FRIENDS_ERROR_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                setResult(RESULT_CANCELED);
                                                GeoKing.keepMusicGoing = true;
                                                finish();
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        }
                        catch (Exception e) {
                            new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                    .setTitle(R.string.MAPS_FRIENDS_ERROR_TITLE)
                                    .setMessage(R.string.MAPS_FRIENDS_ERROR_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            setResult(RESULT_CANCELED);
                                            GeoKing.keepMusicGoing = true;
                                            finish();
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                    else
                    {
                        new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                .setTitle(R.string.MAPS_FRIENDS_ERROR_TITLE)
                                .setMessage(R.string.MAPS_FRIENDS_ERROR_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        setResult(RESULT_CANCELED);
                                        GeoKing.keepMusicGoing = true;
                                        finish();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
            });
        }
    }

    /**
     * The id is sent as decimal text in parameter "u"; on success the search is reset and the
     * friends list is fetched again.
     */
    private void addFriend(long id)
    {
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("u", "" + id);

        GeoKing.doPostRequestToEndpoint("add-friend.php", params, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                if (results != null)
                {
                    try
                    {
                        JSONObject jsonResults = new JSONObject(results);

                        if (!jsonResults.has("error"))
                        {
                            // Clearing the search field and its results marks the add as done, so
                            // the same user is not offered again until a new search.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EditText enemyUsername = (EditText)findViewById(R.id.mapsFriends_search);
                                    enemyUsername.setText("");

                                    LinearLayout container = (LinearLayout)findViewById(R.id.mapsFriends_searchResultsContainer);
                                    container.removeAllViews();
                                }
                            });

                            // The friends list is reloaded so the new friend appears as a playable
                            // row.
                            getFriends();
                        }
                        else
                        {
                            // Error code 4 gets a dialog that only dismisses, leaving the screen
                            // open; a reply with "error" but no "code" makes getInt throw into the
                            // catch below.
                            if (jsonResults.getInt("code") == 4)
                            {
                                new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                        .setTitle(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_ALREADY_ADDED_TITLE)
                                        .setMessage(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_ALREADY_ADDED_TEXT)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            { }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                            else
                            {
                                // Any other server error closes the screen with RESULT_CANCELED
                                // once the dialog is confirmed.
                                new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                        .setTitle(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_TITLE)
                                        .setMessage(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_TITLE)
                                        .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                setResult(RESULT_CANCELED);
                                                GeoKing.keepMusicGoing = true;
                                                finish();
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        }
                    }
                    catch (Exception e) {
                        // Parse failures are treated like server errors and also close the screen.
                        new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                .setTitle(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_TITLE)
                                .setMessage(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_TITLE)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        setResult(RESULT_CANCELED);
                                        GeoKing.keepMusicGoing = true;
                                        finish();
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
                else
                {
                    // A null reply closes the screen the same way.
                    new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                            .setTitle(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_TITLE)
                            .setMessage(R.string.CREATE_MATCH_ADD_FRIEND_FAILED_TITLE)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    setResult(RESULT_CANCELED);
                                    GeoKing.keepMusicGoing = true;
                                    finish();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        });
    }

    /**
     * The id is sent as decimal text in parameter "u"; unlike add and search, every failure path
     * here shows a dialog that only dismisses, so the screen stays open.
     */
    private void deleteFriend(long id)
    {
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("u", "" + id);

        GeoKing.doPostRequestToEndpoint("delete-friend.php", params, new GeoKing.PostRequestCallback() {
            public void requestCompleted(String results) {
                if (results != null)
                {
                    try
                    {
                        JSONObject jsonResults = new JSONObject(results);

                        // On success the list is rebuilt from the server, which removes the
                        // deleted friend's row.
                        if (!jsonResults.has("error"))
                            getFriends();
                        else
                        {
                            new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                    .setTitle(R.string.DELETE_FRIEND_ERROR_TITLE)
                                    .setMessage(R.string.DELETE_FRIEND_ERROR_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        { }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                    catch (Exception e) {
                        // Parse failures keep the screen open, matching the server-error case
                        // above.
                        new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                .setTitle(R.string.DELETE_FRIEND_ERROR_TITLE)
                                .setMessage(R.string.DELETE_FRIEND_ERROR_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    { }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
                else
                {
                    new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                            .setTitle(R.string.DELETE_FRIEND_ERROR_TITLE)
                            .setMessage(R.string.DELETE_FRIEND_ERROR_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                { }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        });
    }

    /**
     * Only one create request can be in flight: while starting is true, further taps do nothing.
     */
    private void createChallenge(long friendId)
    {
        if (!starting)
        {
            starting = true;

            Dictionary<String, String> params = new Hashtable<String, String>();

            String endpoint = "create-opponent-match.php";

            // A nonzero region id switches to the special-region endpoint, which requires premium.
            if (specialRegionId != 0)
            {
                GeoKing app = (GeoKing)getApplicationContext();
                if (!app.isPremium())
                {
                    // Set before the popup opens so that onStop, if this screen is stopped behind
                    // the popup, does not stop the music.
                    GeoKing.keepMusicGoing = true;
                    Intent intent = new Intent(CreateChallengeMapsFriendsActivity.this, GetPremiumPopupActivity.class);
                    // The popup is started for a result under request code 1001; no match request
                    // is sent on this path.
                    startActivityForResult(intent, 1001);
                    CreateChallengeMapsFriendsActivity.this.overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
                    // Reset here because no request was sent, so the next tap can try again.
                    starting = false;
                    return;
                }
                else
                {
                    endpoint = "create-special-opponent-match.php";
                    // The region id is added as "r" only for the special endpoint; "u" below is
                    // sent in both cases.
                    params.put("r", "" + specialRegionId);
                }
            }

            params.put("u", "" + friendId);

            GeoKing.doPostRequestToEndpoint(endpoint, params, new GeoKing.PostRequestCallback() {
                public void requestCompleted(String results) {
                    // Cleared before handling the reply, whatever its outcome, so the user can try
                    // again after a failure.
                    starting = false;
                    handleCreateResults(results);
                }
            });
        }
    }

    /**
     * Runs its work through runOnUiThread because it finishes the activity and shows dialogs.
     */
    private void handleCreateResults(final String results)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // There is no null check here: parsing a null reply throws, and the catch
                    // shows the generic failure dialog.
                    JSONObject jsonResults = new JSONObject(results);

                    if (!jsonResults.has("error"))
                    {
                        // A reply with no "error" key means the match was created; the screen
                        // closes with RESULT_OK and the music keeps playing.
                        setResult(RESULT_OK);
                        GeoKing.keepMusicGoing = true;
                        finish();
                    }
                    else
                    {
                        // optInt gives 0 when "code" is absent, so only an explicit 3 reaches the
                        // active-match limit dialog.
                        if (jsonResults.optInt("code") == 3)
                        {
                            // The message is formatted with the reply's max_active_matches; if
                            // that field is missing, getInt throws and the generic failure dialog
                            // is shown instead.
                            new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                    .setTitle(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TITLE)
                                    .setMessage(String.format(getString(R.string.CREATE_MATCH_ACTIVE_EXCEEDED_FAILED_TEXT), jsonResults.getInt("max_active_matches")))
                                    .setPositiveButton(R.string.COMMON_GET_PREMIUM, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            GeoKing app = (GeoKing)getApplicationContext();
                                            // The Get Premium button hands this activity to the
                                            // application object to start the purchase; the OK
                                            // button only dismisses.
                                            app.PurchasePremium(CreateChallengeMapsFriendsActivity.this);
                                        }
                                    }).setNegativeButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                { }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                        else
                        {
                            // Every other error code keeps the screen open with a dialog that only
                            // dismisses.
                            new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                                    .setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
                                    .setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
                                    .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        { }
                                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Parse failures and a null reply end here; the screen stays open so the user
                    // can pick a friend again.
                    new AlertDialog.Builder(CreateChallengeMapsFriendsActivity.this)
                            .setTitle(R.string.CREATE_MATCH_CREATE_FAILED_TITLE)
                            .setMessage(R.string.CREATE_MATCH_CREATE_FAILED_TEXT)
                            .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                { }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        });
    }
}
