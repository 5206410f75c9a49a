package com.evvario.mraid.jsbridge;

import android.content.Context;
import android.view.ViewGroup;

import com.evvario.mraid.interfaces.AdViewCoreInterface;

/**
 * Base of the objects the ad's script calls through the WebView (addJavascriptInterface). The
 * script calls them on a thread of its own, so they post their work to the ad view.
 */
public abstract class OrmmaController {

	/**
	 * Bridge methods run on a script thread and reach the view only through post.
	 */
	protected final AdViewCoreInterface mOrmmaView;
	protected final Context mContext;

	public OrmmaController(AdViewCoreInterface adView, Context context) {
		mOrmmaView = adView;
		mContext = context;
	}

	/**
	 * Place and size of an expanded ad in pixels; the default fills the screen.
	 */
	public static class Dimensions {
		public int x = 0;
		public int y = 0;
		/**
		 * Pixel sizes that go straight into FrameLayout params, so MATCH_PARENT stays valid here.
		 */
		public int width = ViewGroup.LayoutParams.MATCH_PARENT;
		public int height = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * How an expanded ad is shown: with the ad's own close control instead of the view's.
	 */
	public static class Properties {
		public boolean useCustomClose = false;
	}
}
