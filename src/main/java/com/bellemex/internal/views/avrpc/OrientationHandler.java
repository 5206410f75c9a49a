/*
 * Pins an Activity to the orientation it currently shows and later restores the previously
 * requested one. lockRotation saves the requested orientation in a static field and picks
 * portrait, reverse portrait, landscape or reverse landscape from the configuration and the
 * display rotation. unlockOrientation writes the saved value back. The single slot means calls
 * must pair up: a second lock before an unlock saves the already locked value.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

public class OrientationHandler {

	/**
	 * One slot shared by all activities.
	 */
	private static int savedOrientation;

	@SuppressLint({ "InlinedApi", "NewApi" })
	public static void lockRotation(Activity context) {
		savedOrientation = context.getRequestedOrientation();
		switch (context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Display.getRotation needs API 8; older devices get the plain orientation.
			if (Build.VERSION.SDK_INT < 8) {
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				int rotation = context.getWindowManager().getDefaultDisplay()
						.getRotation();
				// Rotation 90 or 180 picks reverse portrait; 0 or 270 picks plain portrait.
				if (rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_180) {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < 8) {
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				int rotation = context.getWindowManager().getDefaultDisplay()
						.getRotation();
				// Rotation 0 or 90 picks plain landscape, and 180 or 270 picks reverse. Other
				// configuration values leave the request unchanged.
				if (rotation == Surface.ROTATION_0
						|| rotation == Surface.ROTATION_90) {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			break;
		}
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(savedOrientation);
	}

}
