/*
 * Shows the result of one game round on a satellite map: the correct place, both players' guesses
 * as pins carrying their avatars, and a line from the target to each guess colored by who was
 * closer. onCreate parses the round JSON from the "round_place" extra, starts loading the two
 * avatars into SquareImage views created in code, and sets up the map. Once the map reports it has
 * loaded, setupPins composites each avatar into a pin bitmap, and then setupMarkers places markers
 * and lines and fits the camera. The info window adapter compares a tapped marker with the marker
 * fields to choose which round data to show. The static keepMusicGoing flag, set by closeActivity,
 * lets background music keep playing past onStop when the screen is left through the done button
 * or back.
 */
package com.zallavio.geoking.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.image.ImageFetcher;
import com.zallavio.geoking.R;
import com.zallavio.geoking.application.GeoKing;
import com.zallavio.geoking.controls.ButtonPressTouchListener;
import com.zallavio.geoking.controls.CustomMapFragment;
import com.zallavio.geoking.controls.SquareImage;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRoundPlaceActivity extends ActionBarActivity {
    private GoogleMap mMap;
    private SquareImage user1Image, user2Image;
    /**
     * Both start as the same decoded pin background; setupPins replaces each with a new composited
     * bitmap, so the shared base is only ever read.
     */
    private Bitmap user1Pin, user2Pin;
    private JSONObject roundPlace;
    /**
     * Null until setupMarkers runs; the info window adapter identifies markers by comparing
     * against these.
     */
    private Marker user1Marker, user2Marker, correctMarker;

    private ImageFetcher mProfileImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_round_place_view);
        GeoKing application = ((GeoKing)getApplicationContext());
        application.setPlacesArrowSeen();

        Bundle extras = getIntent().getExtras();

        // Every later step reads from roundPlace, so this screen depends on the extra being
        // present and parsable; a JSONException is swallowed and leaves roundPlace unset.
        if(extras.containsKey("round_place")) {
            try {
                roundPlace = new JSONObject(extras.getString("round_place"));
            } catch(JSONException e) {

            }
        }
        // Decoded once and shared; setupPins draws it as the base layer of each player's new pin
        // bitmap rather than drawing on it.
        Bitmap userPinBg = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
        user1Image = new SquareImage(this);
        user2Image = new SquareImage(this);
        user1Pin = userPinBg;
        user2Pin = userPinBg;

        mProfileImageFetcher = ((GeoKing)getApplicationContext()).getImageFetcher(200);

        // optLong returns 0 both for an id of 0 and for a missing or non-numeric key, so any of
        // these shows the question mark instead of fetching an avatar.
        if(roundPlace.optLong("user1_id") == 0)
        {
            user1Image.setImageResource(R.drawable.question_mark);
        }
        else {
            mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + roundPlace.optLong("user1_id"), user1Image);
        }

        if(roundPlace.optLong("user2_id") == 0)
        {
            user2Image.setImageResource(R.drawable.question_mark);
        }
        else {
            mProfileImageFetcher.loadImage(GeoKing.API_HOST + "avatar.php?u=" + roundPlace.optLong("user2_id"), user2Image);
        }


        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");
        ((Button) findViewById(R.id.game_doneButton)).setTypeface(titanOne);
        ((Button) findViewById(R.id.game_doneButton)).setOnTouchListener(new ButtonPressTouchListener());
        ((Button) findViewById(R.id.game_doneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        setupMap();
    }


    @Override
    public void onResume() {
        super.onResume();
        GeoKing application = (GeoKing)getApplicationContext();
        application.sendScreen("Match round place details");
    }

    @Override
    public void onStart() {
        super.onStart();
        ((GeoKing) getApplicationContext()).startBackgroundMusic();
    }

    @Override
    public void onStop() {
        super.onStop();
        // When closeActivity has set the flag, music is left running for the next screen;
        // resetting it afterwards means a later stop for any other reason stops the music again.
        if (!GeoKing.keepMusicGoing)
            ((GeoKing) getApplicationContext()).stopBackgroundMusic();
        GeoKing.keepMusicGoing = false;
    }

    private void setupMap() {
        // The null check makes repeat calls do nothing, so listeners and the camera are only
        // configured once.
        if (mMap == null) {
            mMap = ((CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.game_map)).getMap();
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            // Starting view shown before the round's markers exist; setupMarkers animates away
            // from it after the map loads.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.93333435058594, 12.533332824707031), 13));

            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoContents(Marker marker) {
                    // Because getInfoWindow always returns a view, the Maps API uses that view as
                    // the whole window, and this method does not affect what is shown.
                    return null;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    RelativeLayout infoWindow;
                    // Only the target marker gets the city layout; any other marker, including one
                    // not stored in a field, takes the user branch.
                    if(marker.equals(correctMarker))
                    {
                        infoWindow = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.city_info_window, null, false);

                        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

                        ((TextView) infoWindow.findViewById(R.id.infoWindow_city)).setTypeface(titanOne);
                        ((TextView) infoWindow.findViewById(R.id.infoWindow_population)).setTypeface(titanOne);

                        try {
                            ((TextView) infoWindow.findViewById(R.id.infoWindow_city)).setText(roundPlace.isNull("local_name") ? roundPlace.getString("ascii_name") : roundPlace.getString("local_name"));
                            ((TextView) infoWindow.findViewById(R.id.infoWindow_population)).setText(getString(R.string.PLACE_POPULATION, (roundPlace.isNull("population") || roundPlace.optLong("population") <= 0) ? getString(R.string.PLACE_POPULATION_UNKNOWN) : roundPlace.getString("population")));
                        } catch(JSONException e) {

                        }
                    }
                    else {
                        //user marker
                        infoWindow = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_window, null, false);

                        Typeface titanOne = Typeface.createFromAsset(getAssets(), "fonts/TitanOne-Regular.ttf");

                        ((TextView) infoWindow.findViewById(R.id.infoWindow_time)).setTypeface(titanOne);
                        ((TextView) infoWindow.findViewById(R.id.infoWindow_distance)).setTypeface(titanOne);
                        // Any marker that is neither the target nor user1Marker falls to the user2
                        // branch.
                        if (marker.equals(user1Marker)) {
                            try {
                                ((TextView) infoWindow.findViewById(R.id.infoWindow_time)).setText(roundPlace.getString("user1_time") + "s.");
                                ((TextView) infoWindow.findViewById(R.id.infoWindow_distance)).setText(((GeoKing) getApplicationContext()).getDistanceStringFromKm(roundPlace.optLong("user1_distance")));
                            } catch (JSONException e) {

                            }

                        } else {
                            try {
                                ((TextView) infoWindow.findViewById(R.id.infoWindow_time)).setText(roundPlace.getString("user2_time") + "s.");
                                ((TextView) infoWindow.findViewById(R.id.infoWindow_distance)).setText(((GeoKing) getApplicationContext()).getDistanceStringFromKm(roundPlace.optLong("user2_distance")));
                            } catch (JSONException e) {

                            }
                        }
                    }
                    return infoWindow;
                }
            });

            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Pins are composited before markers are created because setupMarkers builds
                    // the icons from user1Pin and user2Pin. The avatar used is whatever bitmap
                    // each SquareImage holds at this moment.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupPins();
                            setupMarkers();
                        }
                    });
                }
            });
        }
    }

    private void setupPins() {
        BitmapDrawable user1BitmapDrawable = (BitmapDrawable)user1Image.getDrawable();
        // This local Bitmap shadows the user1Image field for the rest of the method; a null bitmap
        // is replaced with the question mark image.
        Bitmap user1Image = user1BitmapDrawable.getBitmap();
        if(user1Image == null)
            user1Image = BitmapFactory.decodeResource(getResources(), R.drawable.question_mark);
        BitmapDrawable user2BitmapDrawable = ((BitmapDrawable)user2Image.getDrawable());
        // Same shadowing for user2Image: from here on the name means the local Bitmap, not the
        // view.
        Bitmap user2Image = user2BitmapDrawable.getBitmap();
        if(user2Image == null)
            user2Image = BitmapFactory.decodeResource(getResources(), R.drawable.question_mark);

        // A fresh ARGB_8888 bitmap the size of the base pin receives the pin, then a white disc
        // clipped to a circle, then the scaled avatar inside that circle.
        Bitmap newUser1Pin = Bitmap.createBitmap(user1Pin.getWidth(), user1Pin.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvasUser1 = new Canvas(newUser1Pin);
        mCanvasUser1.drawBitmap(user1Pin, 0, 0, null);
        Path clipPath = new Path();
        // The circle's size and offset scale with the pin bitmap. For a 112 by 106 pin, radius is
        // about 23.0, origin about (4.0, 6.0), so the circle is centred near (27, 29) with a
        // diameter of 46.
        float radius = 0.21698113f * mCanvasUser1.getHeight();
        float imageOriginX = 0.035714287f * mCanvasUser1.getWidth();
        float imageOriginY = 0.056603774f * mCanvasUser1.getHeight();
        clipPath.addCircle(imageOriginX + radius, imageOriginY + radius, radius, Path.Direction.CW);
        mCanvasUser1.clipPath(clipPath);
        mCanvasUser1.drawColor(Color.WHITE);
        float factorX = (2 * radius / user1Image.getWidth());
        float factorY = (2 * radius / user1Image.getHeight());
        // Taking the larger factor scales the avatar so both sides reach at least the circle's
        // diameter, and the clip trims the overflow. For diameter 46 and a 200 by 100 avatar,
        // factorX is 0.23, factorY is 0.46, so it is drawn 92 by 46.
        float factor = Math.max(factorX, factorY);
        // The cast applies before doubling, so an origin of 4.0 gives 8. A square avatar starts at
        // 8; the 92-wide example gives 8 + (46 - 92) = -38, shifting left by the excess width. The
        // top is always imageOriginY, so tall images overflow downward and are clipped there.
        int user1Left = (int)imageOriginX*2 + (int)(2 * radius - user1Image.getWidth() * factor);
        mCanvasUser1.drawBitmap(user1Image, new Rect(0, 0, user1Image.getWidth(), user1Image.getHeight()), new Rect(user1Left, (int)imageOriginY, user1Left + (int)(user1Image.getWidth() * factor), (int)imageOriginY + (int)(user1Image.getHeight() * factor)), null);
        user1Pin = newUser1Pin;


        // The same compositing is repeated for the second player using its own base pin and
        // avatar.
        Bitmap newUser2Pin = Bitmap.createBitmap(user2Pin.getWidth(), user2Pin.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvasUser2 = new Canvas(newUser2Pin);
        mCanvasUser2.drawBitmap(user2Pin, 0, 0, null);
        Path clipPathUser2 = new Path();

        radius = 0.21698113f * mCanvasUser2.getHeight();
        imageOriginX = 0.035714287f * mCanvasUser2.getWidth();
        imageOriginY = 0.056603774f * mCanvasUser2.getHeight();
        clipPathUser2.addCircle(imageOriginX + radius, imageOriginY + radius, radius, Path.Direction.CW);
        mCanvasUser2.clipPath(clipPathUser2);
        mCanvasUser2.drawColor(Color.WHITE);
        if(user2Image != null) {
            factorX = (2 * radius / user2Image.getWidth());
            factorY = (2 * radius / user2Image.getHeight());
        }
        factor = Math.max(factorX, factorY);
        int user2Left = (int)imageOriginX*2 + (int)(2 * radius - user2Image.getWidth() * factor);
        mCanvasUser2.drawBitmap(user2Image, new Rect(0, 0, user2Image.getWidth(), user2Image.getHeight()), new Rect(user2Left, (int)imageOriginY, user2Left + (int)(user2Image.getWidth() * factor), (int)imageOriginY + (int)(user2Image.getHeight() * factor)), null);
        // Replacing the field means a second call would composite onto an already composited pin.
        user2Pin = newUser2Pin;
    }

    private void setupMarkers() {
        try {
            LatLng correctPlace = new LatLng(roundPlace.getDouble("place_latitude"), roundPlace.getDouble("place_longitude"));
            // The anchor places that fractional point of the icon on the coordinate, and the info
            // window is anchored at the icon's top edge at the same horizontal fraction.
            correctMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.target_pin)).anchor(0.25531915f, 0.91f).infoWindowAnchor(0.25531915f, 0f).position(correctPlace));

            LatLng user1Place = new LatLng(roundPlace.getDouble("user1_latitude"), roundPlace.getDouble("user1_longitude"));
            user1Marker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user1Pin)).anchor(0.26923078f, 0.9357143f).infoWindowAnchor(0.26923078f, 0f).position(user1Place));

            LatLng user2Place = new LatLng(roundPlace.getDouble("user2_latitude"), roundPlace.getDouble("user2_longitude"));
            user2Marker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(user2Pin)).anchor(0.26923078f, 0.9357143f).infoWindowAnchor(0.26923078f, 0f).position(user2Place));

            // ARGB colors with full alpha.
            int winColor = 0xff69d324;
            int loseColor = 0xffe4525d;
            long user1Distance = roundPlace.optLong("user1_distance");
            long user2Distance = roundPlace.optLong("user2_distance");
            // Comparison is strict, so equal distances (e.g. 5 and 5) color both lines with
            // loseColor; a missing distance reads as 0.
            mMap.addPolyline(new PolylineOptions().add(correctPlace, user1Place).geodesic(true).width(2).color((user1Distance < user2Distance) ? winColor : loseColor));
            mMap.addPolyline(new PolylineOptions().add(correctPlace, user2Place).geodesic(true).width(2).color((user2Distance < user1Distance) ? winColor : loseColor));


            // Bounds cover all three points; the camera fits them with 300 pixels of padding over
            // a 500 ms animation.
            LatLngBounds.Builder originalBoundsBuilder = new LatLngBounds.Builder();
            originalBoundsBuilder.include(user1Place);
            originalBoundsBuilder.include(user2Place);
            originalBoundsBuilder.include(correctPlace);
            LatLngBounds correctBounds = originalBoundsBuilder.build();

            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(correctBounds, 300), 500, null);
        } catch(Exception e) {

        }
    }

    private void closeActivity() {
        // The flag must be set before finish so the onStop that follows leaves the music running.
        GeoKing.keepMusicGoing = true;
        finish();
        // Called right after finish so the exit uses this slide animation instead of the default
        // transition.
        overridePendingTransition(R.anim.anim_top_to_bottom, R.anim.anim_top_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the done button, so music handling and the animation
        // match.
        closeActivity();
    }
}
