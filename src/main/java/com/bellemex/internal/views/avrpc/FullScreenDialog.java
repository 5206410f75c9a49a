/*
 * Shows a WsVideoView full screen in a black dialog and rotates its content to follow device tilt
 * while the activity's own rotation stays locked. The constructor locks the activity through
 * OrientationHandler and records the resulting orientation. The first window-focus gain moves the
 * video view from its old parent into the dialog's layout, starts it and registers an
 * accelerometer listener. onSensorChanged picks portrait or landscape from the gravity components,
 * and setOrientation then rotates and resizes the layout rather than the activity. onStop undoes
 * the listener and the lock, then tells DialogCallback whether all players should pause, as set by
 * setCloseFlag.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FullScreenDialog extends Dialog implements SensorEventListener {
	private Context context;

	private WsVideoView videoView;
	/**
	 * True while the content is shown rotated into landscape; sensor readings flip it.
	 */
	private boolean inLandscape;
	/**
	 * Read right after the lock, so it stays fixed and decides which way setOrientation rotates.
	 */
	private int orientation;
	private SensorManager sensorManager = null;
	private int displayWidth, displayHeight;
	private DialogCallback callback;

	private boolean intitiated = false;
	FrameLayout mainLayout;
	/**
	 * Set by setCloseFlag and handed to onDialogClose in onStop.
	 */
	boolean shouldPauseAllPlayers = false;

	public FullScreenDialog(Context context, WsVideoView videoView,
			boolean playing, WsVideoView.VideoViewCallbacks videoCalbacks,AvController controller, DialogCallback callback) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		this.videoView = videoView;
		videoView.setVideoHeight(0);
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The context must be an Activity; the cast fails otherwise.
		OrientationHandler.lockRotation((Activity) context);
		orientation = context.getResources().getConfiguration().orientation;

		this.context = context;
		this.callback = callback;
		mainLayout = new FrameLayout(context);
		mainLayout.setBackgroundColor(Color.BLACK);
		setContentView(mainLayout);
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change: it re-measures, reapplies the current layout and
		// reinstalls the close listener. Moving the view in happens only once.
		getDisplayMeasurment();

		setOrientation(inLandscape);
		
		videoView.setDialogCloseListener(new WsVideoView.CloseDialogListener() {
			
			@Override
			public void onDialogClosed() {
				FullScreenDialog.this.cancel();
			}


			
			@Override
			public void onTextureCreated() {
				videoView.updateVideoSize(displayWidth,displayHeight, true);
				
			}
		});
		
		try {
			// This guard limits the move and the sensor registration to the first focus change.
			if (!intitiated) {
				intitiated = true;
				ViewGroup parent = (ViewGroup) videoView.getParent();
				// A view may have only one parent; addView throws IllegalStateException if the
				// view is still attached elsewhere.
				if(parent != null) parent.removeView(videoView);
				
			    mainLayout.addView(videoView);
				videoView.initiate();
				sensorManager.registerListener(this,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
				callback.onDialogCreated();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	
	
	@SuppressLint("NewApi")
	private void setOrientation(boolean landscape) {

		// The layout rotates instead of the activity. On a 1080x1920 portrait display it turns 90
		// degrees and shifts by -420 in x and 420 in y to stay centred (integer halves of the size
		// difference). It is then sized 1920x1080.
		if (landscape) {
			
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				mainLayout.setRotation(90);
			} else {
				// When locked in landscape, the landscape content turns the other way.
				mainLayout.setRotation(-90);
			}

			mainLayout.setTranslationX((displayWidth - displayHeight) / 2);
			mainLayout.setTranslationY((displayHeight - displayWidth) / 2);
		
			if (videoView != null) {
				videoView.updateVideoSize(displayHeight, displayWidth, true);
				videoView.requestLayout();


			}
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(displayHeight,
					displayWidth));
		} else {
			mainLayout.setRotation(0);
			mainLayout.setTranslationX(0);
			mainLayout.setTranslationY(0);
			if (videoView != null) {
				videoView.updateVideoSize(displayWidth, displayHeight, true);
				videoView.requestLayout();
			}

			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth,
					displayHeight));
		}
		mainLayout.requestLayout();
	}

	/**
	 * Sizes come from the default display as it is currently rotated.
	 */
	private void getDisplayMeasurment() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    displayWidth = size.x;
	    displayHeight = size.y;



	}

	@Override
	public void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawableResource(
				android.R.color.black);
	}


	@Override
	protected void onStop() {
		// Setup is undone before the callback is notified.
		sensorManager.unregisterListener(this);
		OrientationHandler.unlockOrientation((Activity) context);
		callback.onDialogClose(shouldPauseAllPlayers);

		super.onStop();
	}
	
	
	public void setCloseFlag() {
		shouldPauseAllPlayers = true;
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		

		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		float x = event.values[0];
		float y = event.values[1];

		if(y < 0)
			y *= -1;
		
		if(x < 0)
			x *= -1;

		// Only magnitudes count: comparing |x| with |y| tells sideways from upright, whichever
		// edge points down.
		float diff = x - y;

		if(diff < 0)
			diff *= -1;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			// A dead zone of 4 between the axes: x=5, y=3 (diff 2) is ignored near the diagonal,
			// while x=9, y=1 (diff 8) under a portrait lock switches to landscape.
			if (diff < 4) {
				
				return;

			} else if (x > y) {
				
				// Each branch acts only when the flag changes, so repeated readings in the same
				// pose do nothing.
				if (inLandscape == false) {
					inLandscape = true;
					setOrientation(true);
				}

			} else {
				
				if (inLandscape == true) {
					inLandscape = false;
					setOrientation(false);
				}
			}
		} else {

			// Under a landscape lock the axes swap meaning: a larger x means the device is held as
			// locked, so the content is not rotated.
			if (diff < 4) {
				return;

			} else if (x > y) {
				
				if (inLandscape == true) {
					inLandscape = false;
					setOrientation(false);
				}

			} else {
				
				if (inLandscape == false) {
					inLandscape = true;
					setOrientation(true);
				}
			}
		}

	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}


	public interface DialogCallback {
		public void onDialogCreated();
		public void onDialogClose(boolean shouldPauseAllPlayers);
	}
	

	
}
