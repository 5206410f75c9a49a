/*
 * Lets the player assemble an avatar from five kinds of parts (hair, face, eyes, mouth, clothes),
 * preview combinations and save the chosen one to the server. onCreate loads the player's current
 * part ids from get-avatar.php, then getAvatarItems fills one horizontal strip of thumbnails per
 * kind. Tapping a thumbnail stores its id in the matching current* field, and clickedItem redraws
 * the preview from all five ids. saveAvatar posts the same five fields. The static
 * GeoKing.keepMusicGoing flag is set before every in-app transition so that onStop leaves the
 * background music playing, and players who are not premium are sent to a purchase popup first.
 */
package com.zallavio.geoking.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.SquareImage;
import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.Dictionary;
import java.util.Hashtable;

import org.json.JSONObject;

public class EditAvatarActivity extends ActionBarActivity {
    /**
     * Loads the part thumbnails at size 150, while mProfileImageFetcher below loads the larger
     * avatar preview at size 300.
     */
    private ImageFetcher mItemImageFetcher;
    private ImageFetcher mProfileImageFetcher;

    /**
     * These five ids are the state shared by the whole screen: they are filled from the server,
     * changed by thumbnail taps, reset to -1 on a gender switch, sent in every preview URL and
     * posted by saveAvatar.
     */
    private long currentHair;
    private long currentFace;
    private long currentEyes;
    private long currentMouth;
    private long currentClothes;

    /**
     * Shows the current avatar at first, then the unsaved test-avatar preview after each tap.
     */
    private SquareImage profileImageAvatar;

    /**
     * The gender toggle is drawn by swapping backgrounds: the selected button gets the blue
     * drawable and the other gets the gray one.
     */
    private Button maleButton;
    private Button femaleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_avatar_view);

        // Set the custom text to the actionBar
        final GeoKing context = (GeoKing)getApplicationContext();
        // Installs the custom action bar layout that has back and save controls, so getCustomView
        // below returns that layout and the save button can be found inside it.
        context.setupActionBar(this, R.layout.action_bar_back_and_save, true, getString(R.string.EDIT_AVATAR_TITLE));
        View actionBarView = getSupportActionBar().getCustomView();

        // Save button event
        View publishButton = actionBarView.findViewById(R.id.actionBar_save);
        // Nothing is saved until this button is pressed; taps on thumbnails only change the
        // preview.
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAvatar();
            }
        });

        // Image fetchers for the item thumbnails and the avatar preview
        mItemImageFetcher = ((GeoKing) getApplicationContext()).getImageFetcher(150);
        // Both fetchers come from the application object and differ only in the size argument.
        mProfileImageFetcher = ((GeoKing) getApplicationContext()).getImageFetcher(300);

        // Both gender buttons share this font loaded from assets.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

        this.profileImageAvatar = (SquareImage)findViewById(R.id.editAvatar_avatar_image);

        this.maleButton = (Button)findViewById(R.id.editAvatar_maleButton);
        this.femaleButton = (Button)findViewById(R.id.editAvatar_femaleButton);
        this.maleButton.setTypeface(face);
        this.maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GeoKing)getApplicationContext()).playButtonClick();
                maleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
                femaleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
                // Setting all ids to -1 clears the old selection, because the parts of the other
                // gender are a different list. No thumbnail id will match -1, so the new strips do
                // not auto-scroll, and a save before any tap sends -1 for each part.
                currentHair = -1;
                currentFace = -1;
                currentEyes = -1;
                currentMouth = -1;
                currentClothes = -1;
                // Reloads all five strips with the male parts; the female listener below does the
                // same with "FEMALE".
                getAvatarItems("MALE");
            }
        });
        this.femaleButton.setTypeface(face);
        this.femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GeoKing)getApplicationContext()).playButtonClick();
                femaleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
                maleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
                currentHair = -1;
                currentFace = -1;
                currentEyes = -1;
                currentMouth = -1;
                currentClothes = -1;
                getAvatarItems("FEMALE");
            }
        });

        // Set the initial image for the avatar
        mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?force_avatar=1&i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId(), profileImageAvatar);

        // Sends no parameters and reads the stored gender and five part ids. A response with an
        // "error" key, or one that cannot be parsed, leaves the ids at their default of 0 and
        // loads no strips.
        GeoKing.doPostRequestToEndpoint("get-avatar.php", null, new GeoKing.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);

                    if (!jsonResults.has("error")) {
                        // Only "FEMALE" changes the buttons; for any other value they keep
                        // whatever backgrounds the layout gave them.
                        if (jsonResults.getString("current_gender").equals("FEMALE")) {
                            femaleButton.setBackgroundResource(R.drawable.blue_resizeable_button);
                            maleButton.setBackgroundResource(R.drawable.gray_resizeable_button);
                        }

                        // The ids must be set before getAvatarItems runs, because its render step
                        // compares each item id with these fields to decide which thumbnail to
                        // scroll into view.
                        currentHair = jsonResults.getLong("hair_id");
                        currentFace = jsonResults.getLong("face_id");
                        currentEyes = jsonResults.getLong("eyes_id");
                        currentMouth = jsonResults.getLong("mouth_id");
                        currentClothes = jsonResults.getLong("clothes_id");

                        // The gender string is passed straight through as the "t" parameter of the
                        // item request.
                        getAvatarItems(jsonResults.getString("current_gender"));
                    }
                }
                catch (Exception e) {

                }
            }
        });

        // Non-premium players see the premium popup on top of this screen. keepMusicGoing is set
        // first so the onStop of this activity, which runs when the popup covers it, does not stop
        // the music.
        if (!context.isPremium()) {
            GeoKing.keepMusicGoing = true;
            Intent purchasePremiumIntent = new Intent(this, GetPremiumPopupActivity.class);
            // Request code 1001 ties this launch to the check in onActivityResult.
            startActivityForResult(purchasePremiumIntent, 1001);
            overridePendingTransition(R.anim.anim_bottom_to_top, R.anim.anim_bottom_to_top);
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the transition back as in-app, so the following onStop leaves the music running.
        GeoKing.keepMusicGoing = true;
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the premium popup closes, premium status is read again. A player who is still not
        // premium is sent back with the music kept on, so the editor is only usable by premium
        // players.
        if (requestCode == 1001) {
            GeoKing context = (GeoKing)getApplicationContext();
            if (!context.isPremium()) {
                GeoKing.keepMusicGoing = true;
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        // Starts the background music on every start.
        super.onStart();
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    @Override
    public void onResume() {
        // Reports the screen name on every resume, so returning from the popup reports it again.
        super.onResume();
        ((GeoKing)getApplicationContext()).sendScreen("Edit avatar");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The music stops only when no in-app transition set the flag. The flag is then cleared,
        // so each flag covers exactly one stop and a later move to the background stops the music.
        if (GeoKing.keepMusicGoing == false) {
            ((GeoKing)getApplicationContext()).stopBackgroundMusic();
        }
        GeoKing.keepMusicGoing = false;
    }

    private void clickedItem(ImageView imageView) {
        // Relies on the layout nesting thumbnail, then LinearLayout strip, then
        // HorizontalScrollView; a change to that nesting breaks the cast.
        HorizontalScrollView scrollView = (HorizontalScrollView)imageView.getParent().getParent();
        // Scrolls so the tapped thumbnail is centred. For example, left 500, scroll width 600 and
        // item width 200 give 500 - (600 - 200) / 2 = 300, which puts the item at 200..400 in a
        // 600-wide view.
        scrollView.smoothScrollTo(imageView.getLeft() - ((scrollView.getWidth() - imageView.getWidth()) / 2), 0);

        // Builds the preview from test-avatar.php with all five current ids, so the picture always
        // shows the full combination, and not just the part that was tapped.
        mProfileImageFetcher.loadImage(GeoKing.API_HOST + "test-avatar.php?i=" + ZallavioInstallation.getCurrentInstallation().getInstallationId()
                + "&hair_id=" + currentHair + "&face_id=" + currentFace + "&eyes_id=" + currentEyes + "&mouth_id=" + currentMouth + "&clothes_id=" + currentClothes, profileImageAvatar);
    }

    /**
     * Fetches the part lists for one gender ("MALE" or "FEMALE" from the callers) and rebuilds
     * each strip whose key is present in the response. The view work is posted to the UI thread
     * because Android views may only be changed there.
     */
    private void getAvatarItems(final String type) {
        Dictionary<String, String> params = new Hashtable<String, String>();
        // The server reads the gender from the single parameter "t".
        params.put("t", type);

        GeoKing.doPostRequestToEndpoint("get-avatar-items.php", params, new GeoKing.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    final JSONObject jsonResults = new JSONObject(results);

                    // The JSON is parsed before posting, so a malformed response is dropped in the
                    // outer catch and never reaches the views.
                    EditAvatarActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (!jsonResults.has("error")) {
                                    // The size of the hair container is measured once and used for
                                    // the thumbnails and margins of all five strips. Each
                                    // thumbnail is a square whose side equals this height.
                                    int containerHeight = findViewById(R.id.editAvatar_hairContainer).getHeight();
                                    int containerWidth = findViewById(R.id.editAvatar_hairContainer).getWidth();


                                    // firstMargin centres the first item, and the last one through
                                    // the right margin, inside the strip. For example, width 600
                                    // and height 200 give (600 - 200) / 2 = 200.
                                    int firstMargin = (int) ((containerWidth - containerHeight) / 2.0F);
                                    // With the same numbers, margin is (600 - 500) / 2 = 50, so
                                    // neighbours are 100 apart, half a thumbnail. The step from
                                    // one item to the next is 300, so the next item starts at 500
                                    // and is half visible at the edge. When the width is less than
                                    // 2.5 times the height, the margin is negative.
                                    int margin = (int) ((containerWidth - (containerHeight * 2.5F)) / 2.0F);

                                    // A missing key leaves the old thumbnails of that strip in
                                    // place, while a present key replaces them completely.
                                    if (jsonResults.has("HAIR")) {
                                        LinearLayout hairItems = (LinearLayout) findViewById(R.id.editAvatar_hairItemsContainer);
                                        // Old thumbnails are removed first so a gender switch does
                                        // not add the new parts next to the old ones.
                                        hairItems.removeAllViews();

                                        for (int i = 0; i < jsonResults.getJSONArray("HAIR").length(); i++) {
                                            final JSONObject hairItem = jsonResults.getJSONArray("HAIR").getJSONObject(i);
                                            final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                            // The 10-pixel top and bottom padding keeps each
                                            // thumbnail off the edges of its square.
                                            imageView.setPadding(0, 10, 0, 10);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // optLong returns 0 when "id" is missing, so an item
                                                    // without an id selects part 0. The id is stored
                                                    // before clickedItem reads it to build the preview
                                                    // URL.
                                                    currentHair = hairItem.optLong("id");
                                                    clickedItem((ImageView)v);
                                                }
                                            });
                                            hairItems.addView(imageView);
                                            // The params are set after addView, which works
                                            // because the strip lays out with whatever params the
                                            // child has at layout time.
                                            LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                            // Only the first item takes firstMargin on the left
                                            // and only the last takes it on the right. A one-item
                                            // list gets it on both sides and sits centred.
                                            itemLP.leftMargin = (i == 0) ? firstMargin : margin;
                                            itemLP.rightMargin = (i == (jsonResults.getJSONArray("HAIR").length() - 1)) ? firstMargin : margin;
                                            imageView.setLayoutParams(itemLP);

                                            // The path without its first character is appended to
                                            // API_HOST. An empty path throws here, and the catch
                                            // below then skips every item and strip after it.
                                            mItemImageFetcher.loadImage(GeoKing.API_HOST + hairItem.getString("path").substring(1), imageView);

                                            // Only the thumbnail that matches the stored id is
                                            // scrolled into view.
                                            if (currentHair == hairItem.optLong("id")) {
                                                Thread t = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // The one-second wait gives the strip time to be
                                                            // laid out, because getLeft and getWidth are 0 for a
                                                            // view that has just been added. An interrupt only
                                                            // shortens the wait.
                                                            Thread.sleep(1000);
                                                        }
                                                        catch (InterruptedException e) {

                                                        }

                                                        // Scrolling touches views, so it goes back to the UI
                                                        // thread from the helper thread.
                                                        EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Same centring formula as clickedItem, applied to
                                                                // the saved part.
                                                                HorizontalScrollView scrollView = (HorizontalScrollView) imageView.getParent().getParent();
                                                                int x = imageView.getLeft() - ((scrollView.getWidth() - imageView.getWidth()) / 2);
                                                                scrollView.smoothScrollTo(x, 0);
                                                            }
                                                        });
                                                    }
                                                });
                                                t.start();
                                            }
                                        }
                                    }

                                    // Same steps as the hair strip, for the face list, writing
                                    // currentFace and filling the face container.
                                    if (jsonResults.has("FACE")) {
                                        LinearLayout faceItems = (LinearLayout) findViewById(R.id.editAvatar_faceItemsContainer);
                                        faceItems.removeAllViews();

                                        for (int i = 0; i < jsonResults.getJSONArray("FACE").length(); i++) {
                                            final JSONObject faceItem = jsonResults.getJSONArray("FACE").getJSONObject(i);
                                            final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                            imageView.setPadding(0, 10, 0, 10);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    currentFace = faceItem.optLong("id");
                                                    clickedItem((ImageView)v);
                                                }
                                            });
                                            faceItems.addView(imageView);
                                            LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                            itemLP.leftMargin = (i == 0) ? firstMargin : margin;
                                            itemLP.rightMargin = (i == (jsonResults.getJSONArray("FACE").length() - 1)) ? firstMargin : margin;
                                            imageView.setLayoutParams(itemLP);

                                            mItemImageFetcher.loadImage(GeoKing.API_HOST + faceItem.getString("path").substring(1), imageView);

                                            if (currentFace == faceItem.optLong("id")) {
                                                Thread t = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(1000);
                                                        }
                                                        catch (InterruptedException e) {

                                                        }

                                                        EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                HorizontalScrollView scrollView = (HorizontalScrollView) imageView.getParent().getParent();
                                                                int x = imageView.getLeft() - ((scrollView.getWidth() - imageView.getWidth()) / 2);
                                                                scrollView.smoothScrollTo(x, 0);
                                                            }
                                                        });
                                                    }
                                                });
                                                t.start();
                                            }
                                        }
                                    }

                                    // Same steps as the hair strip, for the "EYES" list and
                                    // currentEyes.
                                    if (jsonResults.has("EYES")) {
                                        LinearLayout eyeItems = (LinearLayout) findViewById(R.id.editAvatar_eyesItemsContainer);
                                        eyeItems.removeAllViews();

                                        for (int i = 0; i < jsonResults.getJSONArray("EYES").length(); i++) {
                                            final JSONObject eyeItem = jsonResults.getJSONArray("EYES").getJSONObject(i);
                                            final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                            imageView.setPadding(0, 10, 0, 10);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    currentEyes = eyeItem.optLong("id");
                                                    clickedItem((ImageView)v);
                                                }
                                            });
                                            eyeItems.addView(imageView);
                                            LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                            itemLP.leftMargin = (i == 0) ? firstMargin : margin;
                                            itemLP.rightMargin = (i == (jsonResults.getJSONArray("EYES").length() - 1)) ? firstMargin : margin;
                                            imageView.setLayoutParams(itemLP);

                                            mItemImageFetcher.loadImage(GeoKing.API_HOST + eyeItem.getString("path").substring(1), imageView);

                                            if (currentEyes == eyeItem.optLong("id")) {
                                                Thread t = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(1000);
                                                        }
                                                        catch (InterruptedException e) {

                                                        }

                                                        EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                HorizontalScrollView scrollView = (HorizontalScrollView) imageView.getParent().getParent();
                                                                int x = imageView.getLeft() - ((scrollView.getWidth() - imageView.getWidth()) / 2);
                                                                scrollView.smoothScrollTo(x, 0);
                                                            }
                                                        });
                                                    }
                                                });
                                                t.start();
                                            }
                                        }
                                    }

                                    // Same steps as the hair strip, for the "MOUTH" list and
                                    // currentMouth.
                                    if (jsonResults.has("MOUTH")) {
                                        LinearLayout mouthItems = (LinearLayout) findViewById(R.id.editAvatar_mouthItemsContainer);
                                        mouthItems.removeAllViews();

                                        for (int i = 0; i < jsonResults.getJSONArray("MOUTH").length(); i++) {
                                            final JSONObject mouthItem = jsonResults.getJSONArray("MOUTH").getJSONObject(i);
                                            final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                            imageView.setPadding(0, 10, 0, 10);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    currentMouth = mouthItem.optLong("id");
                                                    clickedItem((ImageView)v);
                                                }
                                            });
                                            mouthItems.addView(imageView);
                                            LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                            itemLP.leftMargin = (i == 0) ? firstMargin : margin;
                                            itemLP.rightMargin = (i == (jsonResults.getJSONArray("MOUTH").length() - 1)) ? firstMargin : margin;
                                            imageView.setLayoutParams(itemLP);

                                            mItemImageFetcher.loadImage(GeoKing.API_HOST + mouthItem.getString("path").substring(1), imageView);

                                            if (currentMouth == mouthItem.optLong("id")) {
                                                Thread t = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(1000);
                                                        } catch (InterruptedException e) {

                                                        }

                                                        EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                HorizontalScrollView scrollView = (HorizontalScrollView) imageView.getParent().getParent();
                                                                int x = imageView.getLeft() - ((scrollView.getWidth() - imageView.getWidth()) / 2);
                                                                scrollView.smoothScrollTo(x, 0);
                                                            }
                                                        });
                                                    }
                                                });
                                                t.start();
                                            }
                                        }
                                    }

                                    // Same steps as the hair strip, for the "CLOTHES" list and
                                    // currentClothes.
                                    if (jsonResults.has("CLOTHES")) {
                                        LinearLayout clothesItems = (LinearLayout) findViewById(R.id.editAvatar_clothesItemsContainer);
                                        clothesItems.removeAllViews();

                                        for (int i = 0; i < jsonResults.getJSONArray("CLOTHES").length(); i++) {
                                            final JSONObject clotheItem = jsonResults.getJSONArray("CLOTHES").getJSONObject(i);
                                            final ImageView imageView = new ImageView(EditAvatarActivity.this);
                                            imageView.setPadding(0, 10, 0, 10);
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    currentClothes = clotheItem.optLong("id");
                                                    clickedItem((ImageView)v);
                                                }
                                            });
                                            clothesItems.addView(imageView);
                                            LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(containerHeight, containerHeight);
                                            itemLP.leftMargin = (i == 0) ? firstMargin : margin;
                                            itemLP.rightMargin = (i == (jsonResults.getJSONArray("CLOTHES").length() - 1)) ? firstMargin : margin;
                                            imageView.setLayoutParams(itemLP);

                                            mItemImageFetcher.loadImage(GeoKing.API_HOST + clotheItem.getString("path").substring(1), imageView);

                                            if (currentClothes == clotheItem.optLong("id")) {
                                                Thread t = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(1000);
                                                        }
                                                        catch (InterruptedException e) {

                                                        }

                                                        EditAvatarActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                HorizontalScrollView scrollView = (HorizontalScrollView) imageView.getParent().getParent();
                                                                int x = imageView.getLeft() - ((scrollView.getWidth() - imageView.getWidth()) / 2);
                                                                scrollView.smoothScrollTo(x, 0);
                                                            }
                                                        });
                                                    }
                                                });
                                                t.start();
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {

                            }
                        }
                    });
                }
                catch (Exception e) {

                }
            }
        });
    }

    /**
     * Posts the five current ids as strings and reports the outcome in a dialog. The screen closes
     * only on success.
     */
    private void saveAvatar() {
        Dictionary<String, String> params = new Hashtable<String, String>();
        // The string concatenation turns a long into its decimal text, so an unchosen part after a
        // gender switch goes out as "-1".
        params.put("hair_id", "" + currentHair);
        params.put("face_id", "" + currentFace);
        params.put("eyes_id", "" + currentEyes);
        params.put("mouth_id", "" + currentMouth);
        params.put("clothes_id", "" + currentClothes);

        GeoKing.doPostRequestToEndpoint("save-avatar.php", params, new GeoKing.PostRequestCallback() {
            @Override
            public void requestCompleted(String results) {
                try {
                    JSONObject jsonResults = new JSONObject(results);

                    // Success is read as a parseable reply with no "error" key. Its OK button sets
                    // keepMusicGoing before finish, so the music carries on into the previous
                    // screen.
                    if (!jsonResults.has("error")) {
                        new AlertDialog.Builder(EditAvatarActivity.this)
                                .setTitle(R.string.EDIT_AVATAR_SUCCESS_TITLE)
                                .setMessage(R.string.EDIT_AVATAR_SUCCESS_TEXT)
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        GeoKing.keepMusicGoing = true;
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    else {
                        // A reply that has an "error" key shows the failure title with an empty
                        // message. OK only closes the dialog, so the player stays on the screen
                        // and can try again.
                        new AlertDialog.Builder(EditAvatarActivity.this)
                                .setTitle(R.string.EDIT_AVATAR_FAILED_TITLE)
                                .setMessage("")
                                .setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
                catch (Exception e) {
                    // A reply that cannot be parsed as JSON shows the same failure dialog as an
                    // "error" reply.
                    new AlertDialog.Builder(EditAvatarActivity.this)
                            .setTitle(R.string.EDIT_AVATAR_FAILED_TITLE)
                            .setMessage("")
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
