package com.evvario.mraid.jsbridge;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import com.evvario.mraid.interfaces.AdViewCoreInterface;

/**
 * The display calls of the ad's script (window.ORMMADisplayControllerBridge): close, expand,
 * custom close and orientation properties. It also tells the script when the screen turns.
 */
public class OrmmaDisplayController extends OrmmaController {

	/**
	 * One Properties object shared by every expand, so a useCustomClose call before expand carries
	 * into it.
	 */
	private final Properties expandProperties = new Properties();
	private boolean allowOrientationChange = true;
	private String forceOrientation = "none";
	private ComponentCallbacks orientationListener;

	public OrmmaDisplayController(AdViewCoreInterface adView, Context context) {
		super(adView, context);
	}

	@JavascriptInterface
	public void close() {
		// Posted because bridge calls arrive off the UI thread.
		mOrmmaView.post(new Runnable() {
			@Override
			public void run() {
				mOrmmaView.close();
			}
		});
	}

	/**
	 * A null URL expands the ad itself; otherwise the view loads the URL while expanded.
	 */
	@JavascriptInterface
	public void expand(final String url) {
		mOrmmaView.post(new Runnable() {
			@Override
			public void run() {
				// A fresh Dimensions every time, so a script-driven expand always fills the frame.
				mOrmmaView.expand(new Dimensions(), url, expandProperties);
			}
		});
	}

	@JavascriptInterface
	public void useCustomClose(final boolean useCustomClose) {
		// Kept for the next expand as well as applied to a button already shown.
		expandProperties.useCustomClose = useCustomClose;
		mOrmmaView.post(new Runnable() {
			@Override
			public void run() {
				mOrmmaView.useCustomClose(useCustomClose);
			}
		});
	}

	/**
	 * Kept until executeRotationProperties applies them. forceOrientation is "portrait",
	 * "landscape" or "none".
	 */
	@JavascriptInterface
	public void setOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
		// Not applied here; nothing changes until executeRotationProperties runs.
		this.allowOrientationChange = allowOrientationChange;
		this.forceOrientation = forceOrientation;
	}

	/**
	 * Applies the ad's orientation properties to the activity that holds the ad.
	 */
	public void executeRotationProperties() {
		// The ad's current context must be an Activity, AdActivity while expanded there.
		Activity activity = (Activity) mOrmmaView.getAdContext();
		// The orientation to hold when changes are not allowed.
		int current = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if( "portrait".equals(forceOrientation) ) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if( "landscape".equals(forceOrientation) ) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			// Any value other than "portrait" or "landscape" counts as "none".
			activity.setRequestedOrientation(allowOrientationChange ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : current);
		}
	}

	/**
	 * Tells the script each turn of the screen as an orientationChange event (0 or 90 degrees).
	 */
	public void startOrientationListener() {
		// Guarded, so a view attached again registers only once.
		if( orientationListener == null ) {
			orientationListener = new ComponentCallbacks() {
				@Override
				public void onConfigurationChanged(Configuration newConfig) {
					mOrmmaView.ormmaEvent("orientationChange",
							newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "90" : "0");
				}

				@Override
				public void onLowMemory() {
				}
			};
			// Registered on the construction context, which keeps the callback until
			// stopOrientationListener.
			mContext.registerComponentCallbacks(orientationListener);
		}
	}

	public void stopOrientationListener() {
		if( orientationListener != null ) {
			mContext.unregisterComponentCallbacks(orientationListener);
			orientationListener = null;
		}
	}
}
