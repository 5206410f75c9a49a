package com.zallavio.geoking.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;

import java.io.InputStream;

/**
 * Shown by GameActivity before every place: the region and, after a place has been played this
 * round, that place's name and the player's distance over the screenshot GameActivity saved. It
 * closes itself after a short pause; GameActivity loads the next place on any result.
 */
public class BetweenScreenActivity extends Activity {

	private final Handler handler = new Handler();

	private final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			// Set before finish, so this activity's onStop leaves the music playing for the screen
			// below.
			GeoKing.keepMusicGoing = true;
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screenshot covers the whole window, so no title bar above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		setContentView(R.layout.between_screen_view);

		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
		TextView regionName = (TextView) findViewById(R.id.betweenScreen_regionName);
		TextView placeName = (TextView) findViewById(R.id.betweenScreen_placeName);
		TextView placeDistance = (TextView) findViewById(R.id.betweenScreen_placeDistance);
		regionName.setTypeface(typeface);
		placeName.setTypeface(typeface);
		placeDistance.setTypeface(typeface);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			regionName.setText(extras.getString("region_name"));

			// GameActivity writes the screenshot and passes the place only after a place played in
			// this round; on the first place of a round an older file may still be there.
			if (extras.getInt("roundPlace") > 0 && extras.containsKey("place_name")) {
				findViewById(R.id.betweenScreen_previousPlaceContainer).setVisibility(View.VISIBLE);
				placeName.setText(extras.getString("place_name"));
				// An absent distance reads as 0.
				placeDistance.setText(((GeoKing)getApplicationContext()).getDistanceStringFromKm(extras.getLong("place_distance")));

				try {
					// A missing or unreadable file leaves the layout's own background.
					InputStream input = openFileInput("screenshot");
					((ImageView) findViewById(R.id.betweenScreen_background)).setImageBitmap(BitmapFactory.decodeStream(input));
					input.close();
				} catch (Exception e) {
				}
			}
		}

		// Closes after 2000 ms.
		handler.postDelayed(closeRunnable, 2000);
	}

	@Override
	public void onBackPressed() {
		// Removed, so the pending close does not call finish a second time after back.
		handler.removeCallbacks(closeRunnable);
		GeoKing.keepMusicGoing = true;
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		((GeoKing)getApplicationContext()).sendScreen("Between screen");
	}

	@Override
	public void onStart() {
		super.onStart();
		((GeoKing)getApplicationContext()).startBackgroundMusic();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The flag lasts for one stop only: music stops unless the step away from here set it
		// first.
		if (!GeoKing.keepMusicGoing)
			((GeoKing)getApplicationContext()).stopBackgroundMusic();
		GeoKing.keepMusicGoing = false;
	}
}
