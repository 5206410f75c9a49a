package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evvario.mraid.interfaces.AdViewCoreInterface;
import com.evvario.mraid.jsbridge.OrmmaController;
import com.evvario.mraid.jsbridge.OrmmaDisplayController;
import com.evvario.mraid.jsbridge.listeners.AdExpandListener;
import com.evvario.mraid.jsbridge.listeners.OnMessageFullScreenListener;
import com.evvario.mraid.jsbridge.listeners.ShouldOpenUrlListener;

import java.util.Locale;

/**
 * The WebView that shows one MRAID ad: update() asks the ad server for an ad and loads its markup,
 * whose script (mraid.js) talks to the view through OrmmaDisplayController. Build and use it on
 * the UI thread; the context should be the Activity that shows it.
 */
public class AdViewCore extends WebView implements AdViewCoreInterface {

	/**
	 * How an update() ends: begin, then one of end (the ad is loaded), noad or error.
	 */
	public interface OnAdDownload {
		void begin(AdViewCore adView);

		void end(AdViewCore adView);

		void error(AdViewCore adView, String reason);

		void noad(AdViewCore adView);
	}

	/**
	 * The frame that holds the expanded ad, in place or as AdActivity's content; null unless
	 * an ad is expanded.
	 */
	private static ViewGroup expandedFrame;

	protected AdServerRequest adserverRequest;
	protected Handler handler;
	protected ViewGroup parentView;
	protected boolean isInterstitial = false;
	protected OrmmaDisplayController mDisplayController;

	private String placementId;
	private Context adContext;
	private Context originalContext;
	private JSONUtilityInterface jsonUtility = new JSONUtility();
	private OnAdDownload onAdDownload;
	private AdExpandListener adExpandListener;
	private OnMessageFullScreenListener onMessageFullScreenListener;
	private ShouldOpenUrlListener shouldOpenUrlListener;
	private boolean internalBrowser = true;
	private boolean expandInActivity = true;
	private boolean adLoading = false;
	private ViewState viewState = ViewState.DEFAULT;

	// Where the ad sat before it was expanded
	private ViewGroup originalParent;
	private int originalIndex;
	private ViewGroup.LayoutParams originalLayoutParams;
	private View closeButton;

	public AdViewCore(Context context) {
		super(context);
		// With no request given, init builds a MadsAdServerRequest from this context.
		init(context, null, null);
	}

	public AdViewCore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, null, null);
	}

	/**
	 * The alignment ("left", "center", "right") is asked of the ad server.
	 */
	public AdViewCore(Context context, AttributeSet attrs, String alignment) {
		super(context, attrs);
		init(context, null, null);
		// Only after init, which creates the request this sets.
		adserverRequest.setAlign(alignment);
	}

	/**
	 * The placement is the ad server's zone. The request carries no publisher id, so that one is
	 * not used.
	 */
	public AdViewCore(Context context, String publisherId, String placementId, AdServerRequest adserverRequest) {
		super(context);
		init(context, placementId, adserverRequest);
		// After init, so the zone goes on whichever request init kept, the given one or the one it
		// built.
		this.adserverRequest.setZone(placementId);
	}

	/**
	 * A second view for the same placement and request as adViewCore.
	 */
	protected AdViewCore(Context context, boolean isInterstitial, AdViewCore adViewCore) {
		super(context);
		// Both views share one request object, so a setter on either changes the other's requests
		// too.
		init(context, adViewCore.placementId, adViewCore.adserverRequest);
		this.isInterstitial = isInterstitial;
	}

	private void init(Context context, String placementId, AdServerRequest adserverRequest) {
		this.placementId = placementId;
		this.adserverRequest = adserverRequest != null ? adserverRequest : new MadsAdServerRequest(context);
		// close() compares the two contexts by identity; they differ only between switchContext
		// and restoreOriginalContext.
		adContext = originalContext = context;
		handler = new Handler();
		mDisplayController = new OrmmaDisplayController(this, context);
		getSettings().setJavaScriptEnabled(true);
		// The controller exists before it is exposed; the script reaches it as
		// window.ORMMADisplayControllerBridge.
		addJavascriptInterface(mDisplayController, "ORMMADisplayControllerBridge");
		setWebViewClient(new AdWebViewClient());
	}

	/**
	 * Requests an ad and loads it; the OnAdDownload listener hears how it went.
	 */
	public void update() {
		// Refreshed before each request, because requestAd builds the body from the request
		// straight away.
		AutoDetectParameters(adContext);
		if( onAdDownload != null ) {
			onAdDownload.begin(this);
		}
		// Returns at once; contentLoaded or contentFailed follows on this view's handler.
		ContentManager.requestAd(this, new ContentManager.ContentParameters(adserverRequest), jsonUtility);
	}

	/**
	 * Fills the request with what is detected on each update: the connection type.
	 */
	protected void AutoDetectParameters(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Offline there is no active network, and the previous connection value stays in the
		// request.
		if( network != null ) {
			adserverRequest.setConnection(network.getTypeName());
		}
	}

	/**
	 * The ad server's reply, parsed into reply, on the UI thread.
	 */
	void contentLoaded(JSONUtilityInterface reply) {
		// The status must be non-null here.
		if( reply.getStatus().equalsIgnoreCase("noad") ) {
			if( onAdDownload != null ) {
				onAdDownload.noad(this);
			}
		} else if( reply.isAdMobResponse() ) {
			// Nothing loads into this WebView for an AdMob reply, so end is reported at once.
			MadsAdMobAd.getInstance(this).showAdMobAd(reply.getTrack(), reply.getConfig().getPublisherid(), placementId, parentView);
			if( onAdDownload != null ) {
				onAdDownload.end(this);
			}
		} else {
			// end() follows when the page has loaded (AdWebViewClient)
			adLoading = true;
			// Relative URLs in the markup resolve against the request URL.
			loadDataWithBaseURL(adserverRequest.getUrl(), reply.getAd(), "text/html", "UTF-8", null);
		}
	}

	void contentFailed(String reason) {
		if( onAdDownload != null ) {
			onAdDownload.error(this, reason);
		}
	}

	private class AdWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if( adLoading ) {
				adLoading = false;
				// The page hears ready before the listener hears end.
				ormmaEvent("ready", null);
				if( onAdDownload != null ) {
					onAdDownload.end(AdViewCore.this);
				}
			}
		}

		/**
		 * Links open in this view with the internal browser, else in the device's browser.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if( internalBrowser ) {
				// false lets this WebView load the link in place of the ad.
				return false;
			}
			// adContext may be AdActivity while expanded.
			adContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The controller checks for an existing listener, so attaching again does not register a
		// second one. Nothing here unregisters it.
		mDisplayController.startOrientationListener();
	}

	/**
	 * Called when an interstitial closes itself; subclasses hide it.
	 */
	protected void InterstitialClose() {
	}

	public static ViewGroup getExpandedFrame() {
		return expandedFrame;
	}

	public void setOnAdDownload(OnAdDownload onAdDownload) {
		this.onAdDownload = onAdDownload;
	}

	public void setJSONUtilityInterface(JSONUtilityInterface jsonUtility) {
		this.jsonUtility = jsonUtility;
	}

	public void setAdtype(String adtype) {
		adserverRequest.setAdtype(adtype);
	}

	public void setInternalBrowser(boolean internalBrowser) {
		this.internalBrowser = internalBrowser;
	}

	/**
	 * true: an expanding ad moves into AdActivity (the view needs an id); false: it expands over
	 * its own activity.
	 */
	public void setEnableExpandInActivity(boolean expandInActivity) {
		this.expandInActivity = expandInActivity;
	}

	/**
	 * Asks the ad server to centre the creative, or to align it left.
	 */
	public void setContentAlignment(boolean center) {
		adserverRequest.setAlign(center ? "center" : "left");
	}

	@Override
	public AdExpandListener getAdExpandListener() {
		return adExpandListener;
	}

	@Override
	public OnMessageFullScreenListener getOnMessageFullScreenListener() {
		return onMessageFullScreenListener;
	}

	@Override
	public ShouldOpenUrlListener getShouldOpenUrlListener() {
		return shouldOpenUrlListener;
	}

	@Override
	public Context getAdContext() {
		return adContext;
	}

	@Override
	public boolean isInterstitial() {
		return isInterstitial;
	}

	@Override
	public boolean isExpandInActivity() {
		return expandInActivity;
	}

	@Override
	public boolean getInternalBrowser() {
		return internalBrowser;
	}

	@Override
	public String getPlacementId() {
		return placementId;
	}

	@Override
	public OrmmaDisplayController getDisplayController() {
		return mDisplayController;
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public String getState() {
		// For example EXPANDED gives "expanded". Locale.US keeps the lowercasing the same on every
		// device locale.
		return viewState.name().toLowerCase(Locale.US);
	}

	/**
	 * MRAID close: an expanded ad goes back where it was, an interstitial closes, any other ad
	 * hides.
	 */
	@Override
	public void close() {
		if( viewState == ViewState.EXPANDED ) {
			// Frees this view from the frame first. A view with a parent cannot be added to
			// originalParent.
			expandedFrame.removeAllViews();
			if( adContext != originalContext ) {
				// AdActivity holds the frame
				((Activity) adContext).finish();
				// Restored before re-adding, so later calls work against the original activity
				// again.
				restoreOriginalContext();
			} else {
				((ViewGroup) expandedFrame.getParent()).removeView(expandedFrame);
			}
			expandedFrame = null;
			// An ad that had no parent before expand stays detached.
			if( originalParent != null ) {
				originalParent.addView(this, originalIndex, originalLayoutParams);
			}
			setState(ViewState.DEFAULT);
			if( adExpandListener != null ) {
				adExpandListener.onClose();
			}
		} else if( isInterstitial ) {
			InterstitialClose();
			setState(ViewState.HIDDEN);
		} else {
			hide();
		}
	}

	@Override
	public void hide() {
		setVisibility(View.INVISIBLE);
		setState(ViewState.HIDDEN);
	}

	@Override
	public void showAdView() {
		setVisibility(View.VISIBLE);
		setState(ViewState.DEFAULT);
	}

	@Override
	public void resize(int width, int height) {
		// Needs layout params, so the view must already be in a parent. Sizes are in pixels.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
		setState(ViewState.RESIZED);
	}

	/**
	 * Resizes and moves the ad by the offset in pixels. The close position and the offscreen
	 * flag are the ad's to honour.
	 */
	@Override
	public void resizeMRaid2(int width, int height, int offsetX, int offsetY, boolean allowOffscreen,
			String customClosePosition, boolean mRaid2) {
		// The translation is relative to the view's laid-out position and does not change its
		// layout params.
		setTranslationX(offsetX);
		setTranslationY(offsetY);
		resize(width, height);
	}

	/**
	 * Moves the ad into a frame of the given size with a close button (hidden with a custom
	 * close), over its activity or into AdActivity.
	 */
	@Override
	public void expand(OrmmaController.Dimensions dimensions, String URL, OrmmaController.Properties properties) {
		// Records the ad's place so close() can put it back at the same index with the same
		// params.
		originalParent = (ViewGroup) getParent();
		if( originalParent != null ) {
			originalIndex = originalParent.indexOfChild(this);
			originalLayoutParams = getLayoutParams();
			// Removed before frame.addView, since a view can have only one parent.
			originalParent.removeView(this);
		}
		if( URL != null ) {
			// Loaded into this view with adLoading false, so no ready or end follows.
			loadUrl(URL);
		}

		FrameLayout frame = new FrameLayout(adContext);
		// The Dimensions defaults are MATCH_PARENT, so a plain expand fills the frame. x and y
		// become margins.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dimensions.width, dimensions.height);
		lp.leftMargin = dimensions.x;
		lp.topMargin = dimensions.y;
		frame.addView(this, lp);
		ImageButton button = new ImageButton(adContext);
		button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// AdActivity raises the frame's first child over the rest, so there the button goes first
		frame.addView(button, expandInActivity ? 0 : 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		closeButton = button;
		// After closeButton is set, so the flag applies to this new button.
		useCustomClose(properties.useCustomClose);
		// Set before AdActivity starts, because it takes the frame through getExpandedFrame.
		expandedFrame = frame;

		if( expandInActivity ) {
			adContext.startActivity(new Intent(adContext, AdActivity.class).putExtra("AdViewID", getId()));
		} else {
			((ViewGroup) ((Activity) adContext).findViewById(android.R.id.content)).addView(frame,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		setState(ViewState.EXPANDED);
		if( adExpandListener != null ) {
			adExpandListener.onExpand();
		}
	}

	@Override
	public void useCustomClose(boolean useCustomClose) {
		if( closeButton != null ) {
			// With a custom close the view shows no control of its own; the ad's markup must offer
			// one.
			closeButton.setVisibility(useCustomClose ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void openMap(String URL, boolean fullscreen) {
		adContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
	}

	/**
	 * Plays in the device's player; the player's own controls replace the options.
	 */
	@Override
	public void playVideo(String url, boolean audioMuted, boolean autoPlay, boolean controls, boolean loop,
			OrmmaController.Dimensions dimensions, String audioBackup, String stopEvents) {
		adContext.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
	}

	@Override
	public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean position,
			String startStyle, String stopStyle) {
		adContext.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*"));
	}

	/**
	 * Runs the script in the page, e.g. "mraid.close();".
	 */
	@Override
	public void injectJavaScript(String jscrpt) {
		loadUrl("javascript:" + jscrpt);
	}

	/**
	 * Fires mraid.fireEvent(event, args...) in the page; args is a JavaScript argument list or
	 * null.
	 */
	@Override
	public void ormmaEvent(String event, String args) {
		// For example ("stateChange", "\"expanded\"") runs mraid.fireEvent("stateChange",
		// "expanded");. The event goes between quotes as is, and args is raw script.
		injectJavaScript("mraid.fireEvent(\"" + event + "\"" + (args != null ? ", " + args : "") + ");");
	}

	private void setState(ViewState state) {
		viewState = state;
		// The page is told of every state change, repeated states included.
		ormmaEvent("stateChange", "\"" + getState() + "\"");
	}

	/**
	 * The ad works against context (e.g. AdActivity) until restoreOriginalContext.
	 */
	@Override
	public void switchContext(Context context) {
		adContext = context;
	}

	@Override
	public void restoreOriginalContext() {
		adContext = originalContext;
	}

	@Override
	public void setContext(Context context) {
		// Resets both, so a later close() sees no AdActivity to finish.
		adContext = originalContext = context;
	}
}
