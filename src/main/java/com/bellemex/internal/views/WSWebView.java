package com.bellemex.internal.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.mraid.OnCustomDismissListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web view an ad is shown in. It tells its listener once an ad page has loaded, opens clicked
 * links in the in-app browser (other schemes go to the system), and for MRAID ads keeps the
 * page's WSMraid, through which state, size and position changes reach the page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WSWebView extends WebView {

	// Calendar ads carry the marker /*SDK Calendar ICS_URL CLICK_URL*/ in a script, e.g. in an
	// onclick; it is rewritten into a jump to wscalendar://add?ics=...&click=..., which the view
	// reports as a calendar ad click.
	private static final String CALENDAR_SCHEME = "wscalendar";
	private static final Pattern CALENDAR_MARKER = Pattern.compile("/\\*SDK Calendar\\s+(\\S+)\\s+(\\S+)\\s*\\*/");

	private DeviceInfo deviceInfo;
	private Handler uiHandler;
	private WSWebViewEventListener wsWebViewEventListener;
	private ModalViewEventListener modalViewEventListener;
	/**
	 * Set on the main thread and read from any thread. Methods copy it to a local so the null test
	 * and the use see the same bridge.
	 */
	private volatile WSMraid wsMraid;
	private volatile boolean isMraidCompliant = false;
	private volatile boolean isModalChildViewShowing = false;
	private WSMraid.PLACEMENT_TYPES placementType = WSMraid.PLACEMENT_TYPES.INLINE;
	/**
	 * null means nothing has been reported yet, so the first report always passes.
	 */
	private Boolean isViewable = null;
	/**
	 * Set when ad content starts loading and cleared when it has loaded, so blank pages and
	 * repeated page-finished calls do not count as a loaded ad.
	 */
	private boolean isAdLoadPending = false;

	public WSWebView(Context context, DeviceInfo deviceInfo) {
		super(context);
		this.deviceInfo = deviceInfo;
		// WebView methods must be called on the main thread, so posted scripts go to its looper.
		uiHandler = new Handler(Looper.getMainLooper());

		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setWebViewClient(new WSWebViewClient());
	}

	public void setWSWebViewEventListener(WSWebViewEventListener listener) {
		wsWebViewEventListener = listener;
	}

	public void setModalViewEventListener(ModalViewEventListener listener) {
		modalViewEventListener = listener;
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// Blank data leaves nothing pending, so loading an empty page triggers neither MRAID setup
		// nor a loaded event. Only non-blank data is searched for calendar markers.
		isAdLoadPending = !StringUtils.isBlank(data);
		super.loadDataWithBaseURL(baseUrl, isAdLoadPending ? insertCalendarLinks(data) : data, mimeType, encoding, historyUrl);
	}

	/**
	 * Runs the script in the page on the main thread; callers may be on any thread.
	 */
	public void injectJavaScript(final String script) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				// evaluateJavascript exists from API 19; older versions run the script as a
				// javascript: URL.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					evaluateJavascript(script, null);
				} else {
					loadUrl("javascript:" + script);
				}
			}
		});
	}

	/**
	 * Marks the next loaded page as an MRAID ad: it gets a WSMraid once loaded.
	 */
	public void setMraidCompliancy(boolean isMraidCompliant) {
		this.isMraidCompliant = isMraidCompliant;
	}

	/**
	 * @return the MRAID bridge of the loaded page, null unless it is an MRAID ad.
	 */
	public WSMraid getWSMraid() {
		return wsMraid;
	}

	/**
	 * @return the ad's MRAID state; LOADING while there is no MRAID ad.
	 */
	public WSMraid.STATES getMraidState() {
		WSMraid mraid = wsMraid;
		return mraid != null ? mraid.getState() : WSMraid.STATES.LOADING;
	}

	/**
	 * Sets the state and fires the page's stateChange event, even if the state was already set.
	 */
	public void notifyMraidStateChange(WSMraid.STATES state) {
		WSMraid mraid = wsMraid;
		if (mraid != null) {
			mraid.setState(state);
			// The event carries the lower-cased enum name, e.g. EXPANDED becomes 'expanded'.
			injectJavaScript("mraid.fireChangeEvent('stateChange', '" + state.toString().toLowerCase() + "');");
		}
	}

	public WSMraid.EXPAND_STATES getMraidExpandState() {
		WSMraid mraid = wsMraid;
		return mraid != null ? mraid.getExpandState() : WSMraid.EXPAND_STATES.NONE;
	}

	public void setMraidExpandState(WSMraid.EXPAND_STATES expandState) {
		WSMraid mraid = wsMraid;
		if (mraid != null) {
			mraid.setExpandState(expandState);
		}
	}

	public List<NameValuePair> getMraidExpandProperties() {
		WSMraid mraid = wsMraid;
		return mraid != null ? mraid.getExpandProperties() : null;
	}

	public void setMraidPlacementType(WSMraid.PLACEMENT_TYPES placementType) {
		// The placement is kept even without a bridge, so initializeMraid applies it to the next
		// MRAID ad.
		this.placementType = placementType;
		WSMraid mraid = wsMraid;
		if (mraid != null) {
			mraid.setPlacementType(placementType);
			injectJavaScript("mraid.setPlacementType('" + placementType.toString().toLowerCase() + "');");
		}
	}

	public WSMraid.PLACEMENT_TYPES getMraidPlacementType() {
		return placementType;
	}

	/**
	 * Tells the page where the view now is, in MRAID points below the status bar.
	 */
	public void setMraidCurrentPosition(View view) {
		if (wsMraid != null) {
			injectJavaScript("mraid.setCurrentPosition(" + getPosition(view, WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X),
					WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y), WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH),
					WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT)) + ");");
		}
	}

	/**
	 * Tells the page where the view is in its default state, in MRAID points below the status
	 * bar.
	 */
	public void setMraidDefaultPosition(View view) {
		if (wsMraid != null) {
			injectJavaScript("mraid.setDefaultPosition(" + getPosition(view, WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.X),
					WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.Y), WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.WIDTH),
					WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.HEIGHT)) + ");");
		}
	}

	public void fireMraidSizeChangeEvent() {
		WSMraid mraid = wsMraid;
		if (mraid != null) {
			mraid.fireSizeChangeEvent(getWidth(), getHeight());
		}
	}

	/**
	 * Tells the page when the view becomes visible or hidden; repeats of the same value are not
	 * passed on.
	 */
	public void notifyViewableStateChanged(boolean isViewable) {
		WSMraid mraid = wsMraid;
		// The null test comes first, so comparing the Boolean with the boolean never unboxes null.
		if (mraid != null && (this.isViewable == null || this.isViewable != isViewable)) {
			this.isViewable = isViewable;
			mraid.setViewable(isViewable);
			mraid.onViewableChange(isViewable);
		}
	}

	/**
	 * Passes an SDK error to an MRAID page's error listeners.
	 */
	public void onMraidError(String message, String action) {
		WSMraid mraid = wsMraid;
		if (mraid != null) {
			mraid.fireErrorEvent(message, action);
		}
	}

	public boolean isModalChildViewShowing() {
		return isModalChildViewShowing;
	}

	public void setModalChildViewShowing(boolean isModalChildViewShowing) {
		this.isModalChildViewShowing = isModalChildViewShowing;
	}

	public void setViewSize(int width, int height) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		// Without layout params, RelativeLayout ones are created. Existing params keep their own
		// type and other fields.
		if (layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(width, height);
		} else {
			layoutParams.width = width;
			layoutParams.height = height;
		}
		setLayoutParams(layoutParams);
	}

	/**
	 * @param scale the scaling of the ad's content in percent, e.g. 200 doubles it
	 */
	public void setViewSize(int width, int height, int scale) {
		setViewSize(width, height);
		// A scale of 0 leaves the web view's default scale.
		setInitialScale(scale);
	}

	/**
	 * Readies the view for the next ad. The MRAID bridge of the last ad stays until the next page
	 * has loaded, so its state can still be cleared up.
	 */
	public void resetWSWebView() {
		isMraidCompliant = false;
		isModalChildViewShowing = false;
		// Clearing this means a page that finishes after the reset is not reported as a loaded ad.
		isAdLoadPending = false;
		// The next ad's first viewability report is then always passed on.
		isViewable = null;
	}

	/**
	 * Destroys the view for good.
	 */
	public void cleanUp() {
		// Drops scripts still queued by injectJavaScript so none run on the destroyed view. Only
		// this handler's own messages are removed.
		uiHandler.removeCallbacksAndMessages(null);
		wsWebViewEventListener = null;
		modalViewEventListener = null;
		wsMraid = null;
		// The view is taken out of its parent before destroy().
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		destroy();
	}

	private String getPosition(View view, String x, String y, String width, String height) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		JSONObject position = new JSONObject();
		try {
			position.put(x, IOUtils.convertDevicePixelToMraidPoint(location[0], getContext()));
			// y counts from below the status bar: a view at screen y 75 px under a 25 px bar gives
			// 50 px before conversion.
			position.put(y, IOUtils.convertDevicePixelToMraidPoint(location[1] - deviceInfo.getStatusBarHeight(), getContext()));
			position.put(width, IOUtils.convertDevicePixelToMraidPoint(view.getWidth(), getContext()));
			position.put(height, IOUtils.convertDevicePixelToMraidPoint(view.getHeight(), getContext()));
		} catch (JSONException e) {
		}
		return position.toString();
	}

	private String getSize(int width, int height, String widthName, String heightName) {
		JSONObject size = new JSONObject();
		try {
			size.put(widthName, IOUtils.convertDevicePixelToMraidPoint(width, getContext()));
			size.put(heightName, IOUtils.convertDevicePixelToMraidPoint(height, getContext()));
		} catch (JSONException e) {
		}
		return size.toString();
	}

	private String insertCalendarLinks(String html) {
		Matcher marker = CALENDAR_MARKER.matcher(html);
		// appendReplacement takes a StringBuffer.
		StringBuffer result = new StringBuffer();
		while (marker.find()) {
			// Both values are URL-encoded so '&' or '=' in them can't split the query;
			// getQueryParameter decodes them again.
			String link = CALENDAR_SCHEME + "://add?ics=" + encode(marker.group(1)) + "&click=" + encode(marker.group(2));
			// quoteReplacement makes '$' and '\' in the link literal instead of group references.
			marker.appendReplacement(result, Matcher.quoteReplacement("location.href='" + link + "';"));
		}
		marker.appendTail(result);
		return result.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback is not expected to run.
			return value;
		}
	}

	/**
	 * Sets up the MRAID bridge of a freshly loaded MRAID ad: supported features, placement,
	 * sizes and default position go to the page, then the ready event.
	 */
	private void initializeMraid() {
		WSMraid mraid = new WSMraid(getContext(), this);
		mraid.setPlacementType(placementType);
		// Must be set before the setup below: setMraidDefaultPosition does nothing while wsMraid
		// is null.
		wsMraid = mraid;
		// A new bridge starts with no viewability reported.
		isViewable = null;

		mraid.setDeviceFeatures();
		injectJavaScript("mraid.setPlacementType('" + placementType.toString().toLowerCase() + "');");
		// The device width and height are strings; a non-numeric one throws NumberFormatException
		// here.
		injectJavaScript("mraid.setScreenSize("
				+ getSize(Integer.parseInt(deviceInfo.getDeviceWidth()), Integer.parseInt(deviceInfo.getDeviceHeight()),
						WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.WIDTH), WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.HEIGHT)) + ");");
		injectJavaScript("mraid.setMaxSize("
				+ getSize(deviceInfo.getContentDisplayWidth(), deviceInfo.getContentDisplayHeight(), WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.WIDTH),
						WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.HEIGHT)) + ");");
		setMraidDefaultPosition(this);
		// Fired after the setup scripts have been queued.
		mraid.fireReadyEvent();
	}

	private void openInAppBrowser(String url) {
		final ModalWebView browser = new ModalWebView(getContext(), false);
		browser.setModalViewEventListener(modalViewEventListener);
		browser.setCustomDismissListener(new OnCustomDismissListener() {

			@Override
			public void onDismissing(DialogInterface dialog) {

			}

			@Override
			public void onDismiss(DialogInterface dialog) {

			}

			@Override
			public void onDismissButtonClicked() {
				browser.dismiss();
			}
		});
		browser.setControlBarVisible(true);
		browser.loadUrl(url, true);
		setModalChildViewShowing(true);
	}

	private class WSWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// The scheme is compared case-sensitively, matching the lower-case links
			// insertCalendarLinks writes. A missing "ics" or "click" parameter arrives as null.
			if (CALENDAR_SCHEME.equals(uri.getScheme())) {
				if (wsWebViewEventListener != null) {
					wsWebViewEventListener.onCalendarAdClicked(uri.getQueryParameter("ics"), uri.getQueryParameter("click"));
				}
			} else if (url.startsWith("http:") || url.startsWith("https:")) {
				openInAppBrowser(url);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK is needed because the context need not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// nothing on the device handles the link
				}
			}
			// Always true, so the ad's own view never navigates away from the ad.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only the first finish after a non-blank load counts.
			if (isAdLoadPending) {
				isAdLoadPending = false;
				if (isMraidCompliant) {
					initializeMraid();
				} else {
					// A page that isn't MRAID drops the previous ad's bridge here.
					wsMraid = null;
				}
				if (wsWebViewEventListener != null) {
					wsWebViewEventListener.onUrlFullyLoaded();
				}
			}
		}
	}
}
