/*
 * Lets the player pick the app language from a list of tiles. Every tile title gets the same asset
 * typeface, and every tile click passes a fixed language code to setLanguage. That method hands
 * the code to the application's setLocale, relaunches RegistrationActivity with task-clearing
 * flags, and finishes this screen along with those below it. Background music follows the same
 * static keepMusicGoing handshake as the other screens: onStart starts it, and onStop stops it
 * unless a transition set the flag.
 */
package com.zallavio.geoking.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

public class ChangeLanguageActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_language_view);

        GeoKing geoKing = (GeoKing) getApplicationContext();
        geoKing.setupActionBar(this, R.layout.action_bar_only_back, true, getString(R.string.LANGUAGE_SELECT));

        // Loaded once and applied to every language title.
        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

        TextView changeLanguage_danish_title = (TextView)findViewById(R.id.changeLanguage_danish_title);
        changeLanguage_danish_title.setTypeface(titanOne);

        TextView changeLanguage_deutsch_title = (TextView)findViewById(R.id.changeLanguage_deutsch_title);
        changeLanguage_deutsch_title.setTypeface(titanOne);

        TextView changeLanguage_english_title = (TextView)findViewById(R.id.changeLanguage_english_title);
        changeLanguage_english_title.setTypeface(titanOne);

        TextView changeLanguage_spanish_title = (TextView)findViewById(R.id.changeLanguage_spanish_title);
        changeLanguage_spanish_title.setTypeface(titanOne);

        TextView changeLanguage_french_title = (TextView)findViewById(R.id.changeLanguage_french_title);
        changeLanguage_french_title.setTypeface(titanOne);

        TextView changeLanguage_italian_title = (TextView)findViewById(R.id.changeLanguage_italian_title);
        changeLanguage_italian_title.setTypeface(titanOne);

        TextView changeLanguage_dutch_title = (TextView)findViewById(R.id.changeLanguage_dutch_title);
        changeLanguage_dutch_title.setTypeface(titanOne);

        TextView changeLanguage_norwegian_title = (TextView)findViewById(R.id.changeLanguage_norwegian_title);
        changeLanguage_norwegian_title.setTypeface(titanOne);

        TextView changeLanguage_russian_title = (TextView)findViewById(R.id.changeLanguage_russian_title);
        changeLanguage_russian_title.setTypeface(titanOne);

        TextView changeLanguage_portuguese_title = (TextView)findViewById(R.id.changeLanguage_portuguese_title);
        changeLanguage_portuguese_title.setTypeface(titanOne);

        TextView changeLanguage_swedish_title = (TextView)findViewById(R.id.changeLanguage_swedish_title);
        changeLanguage_swedish_title.setTypeface(titanOne);

        TextView changeLanguage_japanese_title = (TextView)findViewById(R.id.changeLanguage_japanese_title);
        changeLanguage_japanese_title.setTypeface(titanOne);

        TextView changeLanguage_korean_title = (TextView)findViewById(R.id.changeLanguage_korean_title);
        changeLanguage_korean_title.setTypeface(titanOne);

        TextView changeLanguage_chinese_title = (TextView)findViewById(R.id.changeLanguage_chinese_title);
        changeLanguage_chinese_title.setTypeface(titanOne);

        // Each tile passes the code shown here unchanged to setLocale. Adding a language needs its
        // views in the layout, a typeface line above and a listener line here.
        findViewById(R.id.changeLanguage_danish).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("da"); }});
        findViewById(R.id.changeLanguage_deutsch).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("de"); }});
        findViewById(R.id.changeLanguage_english).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("en"); }});
        findViewById(R.id.changeLanguage_spanish).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("es"); }});
        findViewById(R.id.changeLanguage_french).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("fr"); }});
        findViewById(R.id.changeLanguage_italian).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("it"); }});
        findViewById(R.id.changeLanguage_dutch).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("nl"); }});
        findViewById(R.id.changeLanguage_norwegian).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("nb"); }});
        findViewById(R.id.changeLanguage_russian).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("ru"); }});
        findViewById(R.id.changeLanguage_portuguese).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("pt"); }});
        findViewById(R.id.changeLanguage_swedish).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("sv"); }});
        findViewById(R.id.changeLanguage_japanese).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("ja"); }});
        findViewById(R.id.changeLanguage_korean).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("ko"); }});
        findViewById(R.id.changeLanguage_chinese).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setLanguage("zh"); }});
    }

    /**
     * Marks back navigation so onStop keeps the music playing for the previous screen.
     */
    public void onBackPressed() {
        GeoKing.keepMusicGoing = true;
        super.onBackPressed();
    }

    public void onStart() {
        super.onStart();

        GeoKing geoKing = (GeoKing)this.getApplicationContext();
        geoKing.startBackgroundMusic();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();

        GeoKing geoKing = (GeoKing)getApplicationContext();
        // Reports this screen under the name Change language.
        geoKing.sendScreen("Change language");
    }

    public void onStop() {
        super.onStop();

        // Music stops unless a transition set the flag. The flag is then cleared, so later stops
        // behave normally.
        if (GeoKing.keepMusicGoing == false) {
            GeoKing geoKing = (GeoKing)this.getApplicationContext();
            geoKing.stopBackgroundMusic();
        }
        GeoKing.keepMusicGoing = false;
    }

    /**
     * path holds a language code such as da or zh, and the locale is applied before
     * RegistrationActivity is launched. CLEAR_TOP closes any activities above an existing
     * RegistrationActivity instead of stacking a second copy.
     */
    private void setLanguage(String path) {
        GeoKing geoKing = (GeoKing)getApplicationContext();
        geoKing.setLocale(path);

        Intent mainIntent = new Intent(this, RegistrationActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);

        // Set before finishing, so this screen's onStop leaves the music running. finishAffinity
        // finishes this activity and those below it in the task with the same affinity; if that
        // call throws, only this screen is finished.
        GeoKing.keepMusicGoing = true;
        try {
            finishAffinity();
        } catch (Exception e) {
            finish();
        }
    }
}
