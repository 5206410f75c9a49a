/*
 * One tile in the bar: a 60dp image centred above a single-line white label, which opens its URL
 * with an ACTION_VIEW intent when tapped. Each setAppImageUrl call downloads the image on a new
 * background thread and hands the bitmap back through runOnUiThread, so the tile's context must be
 * an Activity. getBitmap yields null on any failure, and that null is still passed to the image
 * view.
 */
package com.zallavio.qiiwidb.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class AppBarApp extends RelativeLayout {

	private String appUrl;
	private ImageView appImageView;
	private TextView appNameTextView;
	
	public AppBarApp(Context context) {
		super(context);
		addControls();
	}

	public AppBarApp(Context context, AttributeSet attrs) {
		super(context, attrs);
		addControls();
	}

	private void addControls() {
		// add padding
		setPadding(15, 10, 15, 10);
		
		// create app name text view
		appNameTextView = new TextView(getContext());
		appNameTextView.setTextColor(Color.WHITE);
		appNameTextView.setShadowLayer(1, 1, 1, Color.BLACK);
		appNameTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		appNameTextView.setLines(1);
		appNameTextView.setSingleLine(true);
		appNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		addView(appNameTextView);

		// create image view
		appImageView = new ImageView(getContext());
		appImageView.setScaleType(ScaleType.FIT_CENTER);
		// The fixed id lets the label's BELOW rule point at the image, so the label sits under it
		// even though it was added first.
		appImageView.setId(1001);
		addView(appImageView);
		
		// set the image view to 60 x 60
    	float scale = getResources().getDisplayMetrics().density;
    	LayoutParams appImageViewLP = (LayoutParams)appImageView.getLayoutParams();
    	// At density 1.5 both sides come to 90 pixels.
    	appImageViewLP.width = (int) (60f * scale);
    	appImageViewLP.height = (int) (60f * scale);
    	appImageViewLP.addRule(CENTER_HORIZONTAL);
    	appImageView.setLayoutParams(appImageViewLP);

    	LayoutParams appNameTextViewLP = (LayoutParams)appNameTextView.getLayoutParams();
    	appNameTextViewLP.addRule(CENTER_HORIZONTAL);
    	appNameTextViewLP.addRule(BELOW, 1001);
    	appNameTextView.setLayoutParams(appNameTextViewLP);
		
		// add click events
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads appUrl at click time, so setAppUrl may be called after the listener is
				// attached.
				Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
				getContext().startActivity(urlIntent);
			}
		});
	}
	
	public void setAppName(String name) {
		appNameTextView.setText(name);
	}
	
	public void setAppUrl(String url) {
		appUrl = url;
	}

	public void setAppImageUrl(final String imageUrl) {
		new Thread(new Runnable() {
            public void run() {
                // Network download blocks this worker thread, which is why it runs off the UI
                // thread.
                final Bitmap bmp = getBitmap(imageUrl);
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    public void run() { 
                    	// View changes must happen on the UI thread, hence the hand-off.
                    	appImageView.setImageBitmap(bmp); 
                    }
                });
            }
    	}).start();
	}
	
	protected Bitmap getBitmap(String urldisplay) {
		Bitmap bitmap = null;
        // The try-with-resources closes the stream; a bad URL, an I/O error or undecodable data
        // leaves bitmap null.
        try (InputStream in = new URL(urldisplay).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            
        }
        return bitmap;
	}
	
}
