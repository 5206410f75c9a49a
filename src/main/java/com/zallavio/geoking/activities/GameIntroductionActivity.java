/*
 * Shows a series of introduction screens that slide from right to left, one after another.
 * onCreate fades the root layout in and starts a background thread that waits four seconds, then
 * moves to screen 1 on the UI thread. From then on, each tap on the root layout increments
 * currentScreen and calls loadNextScreen, which slides the previous screen out and the new one in.
 * Once currentScreen passes 8, the activity finishes and keeps the music running. Background music
 * starts in onStart and stops in onStop unless GeoKing.keepMusicGoing was set beforehand.
 */
package com.zallavio.geoking.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

public class GameIntroductionActivity extends ActionBarActivity {

    /**
     * Index of the screen on show, starting at 0; loadNextScreen uses it as the N in the view id
     * "gameIntroduction_screenN" and treats the screen one below it as the one leaving.
     */
    int currentScreen;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentScreen = 0;
        setContentView(R.layout.game_introduction_view);

        Typeface titanOne_regular = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The root layout is pushed down by the height the caller passes in; loadNextScreen
            // removes this top padding when screen 7 appears.
            if (extras.containsKey("actionbar_height")) {
                int actionBarHeight = extras.getInt("actionbar_height");
                findViewById(R.id.rootLayout).setPadding(0, actionBarHeight, 0, 0);
            }
        }

        ((TextView)findViewById(R.id.gameIntroduction_screen0_title)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen1_title)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen2_title)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen3_title)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen3_text)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen4_text)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen5_text)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen6_text)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_screen7_text)).setTypeface(titanOne_regular);
        ((TextView)findViewById(R.id.gameIntroduction_cityLabel)).setTypeface(titanOne_regular);
        ((Button)findViewById(R.id.gameIntroduction_doneButton)).setTypeface(titanOne_regular);

        // Fades from transparent to opaque over one second, after a one-second delay; setFillAfter
        // keeps the layout opaque once the animation ends.
        Animation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(1000);
        fade.setStartOffset(1000);
        fade.setFillAfter(true);

        findViewById(R.id.rootLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.rootLayout).startAnimation(fade);

        Thread nextScreenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits four seconds before the first advance; an interruption is ignored, so
                    // the advance still happens.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }

                // View changes must run on the UI thread, so the first advance to screen 1 is
                // posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentScreen++;
                        loadNextScreen();
                    }
                });
            }
        });

        nextScreenThread.start();



    }

    /**
     * The back button is ignored, so the only way out of the introduction is to tap past the last
     * screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onStart() {
        super.onStart();
        ((GeoKing)getApplicationContext()).startBackgroundMusic();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A true flag means the next activity continues the music; it is reset to false so a later
        // stop does not inherit it.
        if (!GeoKing.keepMusicGoing)
            ((GeoKing)getApplicationContext()).stopBackgroundMusic();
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

        ((GeoKing)getApplicationContext()).sendScreen("Game introduction");
    }

    private void loadNextScreen() {

        // The tap listener is added only on the automatic move to screen 1, so taps during the
        // first four seconds do nothing.
        if (currentScreen == 1) {
            findViewById(R.id.rootLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentScreen++;
                    loadNextScreen();
                }
            });
        }

        // A tap on screen 8 makes currentScreen 9, which ends the introduction; setting
        // keepMusicGoing stops onStop from halting the music.
        if (currentScreen > 8) {
            GeoKing.keepMusicGoing = true;
            finish();
            return;
        }

        // Views are found by building their id names; for example, currentScreen 3 slides screen2
        // out and screen3 in.
        final RelativeLayout currentScreenView = (RelativeLayout) findViewById(getResources().getIdentifier("gameIntroduction_screen" + (currentScreen - 1), "id", getPackageName()));
        final RelativeLayout nextScreenView = (RelativeLayout) findViewById(getResources().getIdentifier("gameIntroduction_screen" + (currentScreen), "id", getPackageName()));
        nextScreenView.setVisibility(View.VISIBLE);

        Animation right_to_left_out = AnimationUtils.loadAnimation(this, R.anim.right_to_left_out);
        right_to_left_out.setFillAfter(true);
        right_to_left_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the old screen after it has slid away, so it takes no layout space.
                currentScreenView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation right_to_left_in = AnimationUtils.loadAnimation(this, R.anim.right_to_left_in);
        right_to_left_in.setFillAfter(true);
        currentScreenView.startAnimation(right_to_left_out);

        if (currentScreen == 7)
            findViewById(R.id.rootLayout).setPadding(0, 0, 0, 0);
        nextScreenView.setVisibility(View.VISIBLE);
        nextScreenView.startAnimation(right_to_left_in);
    }
}
