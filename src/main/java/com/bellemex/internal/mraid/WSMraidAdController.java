/*
 * Bridges MRAID calls made by the ad's JavaScript to native Android actions: expanding the ad into
 * a modal dialog, resizing it through a popup window, closing it, opening URLs, playing video,
 * saving pictures, adding calendar events and locking screen orientation. The constructor
 * registers the controller with the web view under the name "ws_ad", so every @JavascriptInterface
 * method below is callable from the ad script. Those calls do not arrive on the UI thread, so view
 * work is posted to mraidHandler or to a main-looper Handler. The controller tracks the current
 * modal, the saved orientation, the custom-close flag and the resize close button. Each expand,
 * resize or close step reports its outcome through the web view's MRAID state, the size-change and
 * error events, and the optional action listener.
 */
package com.bellemex.internal.mraid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bellemex.AdSpace;
import com.bellemex.adspace.AnimationDirection;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.entity.WSMraid.EXPAND_STATES;
import com.bellemex.internal.entity.WSMraid.FORCE_ORIENTATION_PROPERTIES;
import com.bellemex.internal.entity.WSMraid.ORIENTATION_PROPERTIES;
import com.bellemex.internal.entity.WSMraid.PLACEMENT_TYPES;
import com.bellemex.internal.entity.WSMraid.RESIZE_CUSTOM_CLOSE_POSITION;
import com.bellemex.internal.entity.WSMraid.STATES;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.MraidScriptHandler;
import com.bellemex.internal.interfaces.WSMraidActionListener;
import com.bellemex.internal.managers.AdDimensionManager;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.ViewReplacer;
import com.bellemex.internal.views.WSWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * This class is handler process of all the MRAID commands received form the Ad.
 * Apart from handling the commands it also ensure firing of the appropriate
 * Events.
 */
public class WSMraidAdController implements MraidScriptHandler {

	private static final String TAG = WSMraidAdController.class.getSimpleName();

	private Context mraidContext;
	private WSWebView webView;
	/**
	 * URL from the latest mraid_open call, read by the posted runnable after this method has
	 * returned.
	 */
	private String openUrl;
	/**
	 * URL from the latest mraid_expand call; the with-URL expansion runnable reads it when it
	 * runs.
	 */
	private String expandUrl;
	/**
	 * Set only from the "useCustomClose" expand property; when true, the expanded modal is shown
	 * without its own close control.
	 */
	private boolean isCustomClose = false;
	private View parentAdViewSwitcher;
	private ModalWebView modalView;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds this
	 * controller.
	 */
	private Handler mraidHandler;
	private WSMraidActionListener mraidActionListener;
	private AdDimensionObject adDimension;
	private DeviceInfo deviceInfo;
	private AdSpace adSpace;
	private AdManager adManager;
	/**
	 * Built once by initMraidResizedPopupWebView; its dismissal restores the ad to its default
	 * size and state.
	 */
	private WSMraidResizePopupWindow wsMraidResizePopupWindow;
	private ModalViewEventListener modalViewEventListener;
	/**
	 * Kept in a field because the scanner client callbacks in storePictureIntoPhoneMemory must
	 * reach the connection to scan and then disconnect.
	 */
	private MediaScannerConnection mediaScannerConnection;
	/**
	 * Non-null only between resize() adding the button and removeResizedViewCloseButton removing
	 * it.
	 */
	private Button closeButton;
	/**
	 * Snapshot of the resize properties taken by mraid_resize and read later by its posted
	 * runnable.
	 */
	private List<NameValuePair> resizeProperties;
	/**
	 * Requested orientation to restore when the ad closes or an expanded modal is dismissed; -1
	 * only until the constructor assigns it.
	 */
	private int savedOrientation = -1;
	/**
	 * Filled once in the constructor; getScreenOrientation and the bounds checks in resize() use
	 * these dimensions and never refresh them after a rotation.
	 */
	private DisplayMetrics metrics;
	/**
	 * Side of the resize close control in MRAID points; it is converted to device pixels wherever
	 * it is used.
	 */
	private static final int CLOSE_BUTTON_SIZE = 50;

	/**
	 * Assigns all collaborators before the popup is built, because initMraidResizedPopupWebView
	 * passes adSpace, the ad view, the web view and adManager to the builder. The metrics must be
	 * filled before getScreenOrientation runs, since it compares their width and height.
	 */
	public WSMraidAdController(Context context, AdSpace adSpace, DeviceInfo deviceInfo, View parentAdViewSwitcher, WSWebView webView, AdDimensionObject adDimension, AdDimensionManager adDimensionManager, AdManager adManager) {
		mraidContext = context;
		this.webView = webView;
		this.parentAdViewSwitcher = parentAdViewSwitcher;
		this.adSpace = adSpace;
		this.adManager = adManager;
		this.adDimension = adDimension;
		mraidHandler = new Handler();
		metrics = new DisplayMetrics();
		this.deviceInfo = deviceInfo;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// This value is overwritten a few lines below. For an Activity it becomes the requested
		// orientation, otherwise the configuration orientation.
		savedOrientation = this.getScreenOrientation();
		// Exposes the @JavascriptInterface methods of this object to the ad script under the name
		// "ws_ad".
		this.webView.addJavascriptInterface(WSMraidAdController.this, "ws_ad");
		if (mraidContext instanceof Activity) {
			savedOrientation = ((Activity) mraidContext).getRequestedOrientation();
		} else {
			savedOrientation = mraidContext.getResources().getConfiguration().orientation;
		}
		initMraidResizedPopupWebView();
	}

	/**
	 * The listener may stay null; the publish helpers and the resize close paths check for null
	 * before calling it.
	 */
	public void setWSMraidActionListener(WSMraidActionListener mraidActionListener) {
		this.mraidActionListener = mraidActionListener;
	}

	/**
	 * Handed to each ModalWebView when it is built, so a listener set after a modal exists does
	 * not reach that modal.
	 */
	public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) {
		this.modalViewEventListener = modalViewEventListener;
	}

	@Override
	@JavascriptInterface
	public void mraid_log(String message) {

	}

	/**
	 * This method (mraid-expand) is called in order to expand to screen size when
	 * in current ad state is default or resized.
	 */
	@Override
	@JavascriptInterface
	public void mraid_expand(String url) {
		// Since there are no interstitial expand() available, incase if the add
		// is already displaying in fullscreen and tried to expand again
		// comes here as false alarm, just ignore it.
		if (webView.getMraidPlacementType() != WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			// Ignored for interstitials. Otherwise the URL is stored before the state check, and
			// it is read later by the posted with-URL runnable.
			expandUrl = url;
			// Runs before the state check so adDimension holds the expanded size and isCustomClose
			// holds the current flag for whichever expansion path follows.
			reCaculateMraidExpandProperties();
			WSMraid.STATES currentAdState = webView.getMraidState();
			// Only DEFAULT and RESIZED ads expand. A call made while EXPANDED, HIDDEN or in any
			// other state changes only the stored URL and the expanded dimensions.
			if (currentAdState == WSMraid.STATES.DEFAULT || currentAdState == WSMraid.STATES.RESIZED) {
				// The literal text "undefined" selects in-place expansion, which moves the
				// existing ad view into a modal. Any other text is treated as a URL to load into a
				// new modal.
				if (url.equals("undefined")) {
					openAdViewInModalViewWithOutURL();
				} else {
					openAdViewInModalViewWithURl();
				}
			}
		}
	}

	/**
	 * In-place expansion on the main looper. It pauses ad updates, leaves a showing resize popup,
	 * and moves the ad view into a modal at the expanded size. The EXPANDED notification waits for
	 * the web view's next layout pass.
	 */
	private void openAdViewInModalViewWithOutURL() {
		Handler handler = new Handler(mraidContext.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				adManager.pauseAdUpdate();
				// An expansion from RESIZED first takes the ad out of the popup and makes the ad
				// space visible again before the view is moved into the modal.
				if (wsMraidResizePopupWindow.isShowing()) {
					wsMraidResizePopupWindow.dismissFromWithOutUrlExpand();
					adSpace.setVisibility(View.VISIBLE);
				}

				// A one-shot listener that removes itself on its first call. The expanded state
				// and event therefore fire once, after the web view has actually been laid out at
				// its new size.
				webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						removeOnLayoutChangeListener(webView, this);
						webView.setMraidExpandState(EXPAND_STATES.WITHOUT_URL);
						webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);
						publishMraidContainerExpanded(AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
						Log.d("jdoe", "Left: " + left + " Top: " + top + " Right: " + right + " Bottom: " + bottom + " - OLD Left: " + oldLeft + " Top: " + oldTop + " Right: " + oldRight + " Bottom: " + oldBottom);
					}
				});

				modalView = new ModalWebView(mraidContext, true);
				modalView.setOpenedFromMraid(true);
				// The modal shows its own close control only when the ad did not ask for custom
				// close.
				modalView.setClosable(!isCustomClose);
				modalView.setCustomDismissListener(new OnCustomDismissListener() {

					@Override
					public void onDismissing(DialogInterface arg0) {

					}

					@Override
					public void onDismiss(DialogInterface arg0) {
						// Undoes the expansion: it restores the saved orientation, clears the
						// expand state, reports DEFAULT and collapse at the default size, and
						// resumes the updates paused at the start of the runnable.
						if (mraidContext instanceof Activity) {
							((Activity) mraidContext).setRequestedOrientation(savedOrientation);
						}
						webView.setMraidExpandState(EXPAND_STATES.NONE);
						webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
						publishMraidContainerCollapsed(AnimationDirection.FULLSCREEN, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						adManager.resumeAdUpdate();
					}

					@Override
					public void onDismissButtonClicked() {
						closeMraidModalView();
					}
				});
				// Recaptured just before updateOrientation may change it, so dismissal restores
				// the orientation that was in effect when the ad expanded.
				if (mraidContext instanceof Activity) {
					savedOrientation = ((Activity) mraidContext).getRequestedOrientation();
				}
				modalView.setModalViewEventListener(modalViewEventListener);
				// The WSMraid state must be EXPANDED before updateOrientation runs, because that
				// method applies the orientation properties only to expanded ads or interstitials.
				webView.getWSMraid().setState(WSMraid.STATES.EXPANDED);
				updateOrientation();
				webView.setViewSize(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
				// Hands the ad view to the modal with layout params of the expanded size.
				// closeMraidModalView later restores it into adSpace.
				modalView.setMraidContent(parentAdViewSwitcher, new RelativeLayout.LayoutParams(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight()));
				webView.setModalChildViewShowing(true);
			}
		});

	}

	/**
	 * Thin static wrapper used by the one-shot layout listeners to detach themselves.
	 */
	public static void removeOnLayoutChangeListener(View v, View.OnLayoutChangeListener listener) {
		v.removeOnLayoutChangeListener(listener);
	}

	/**
	 * URL expansion. The ad view stays where it is, and a new modal loads the decoded expand URL
	 * at the expanded size. Unlike in-place expansion, the EXPANDED state and event are reported
	 * right away, without waiting for a layout pass.
	 */
	private void openAdViewInModalViewWithURl() {

		mraidHandler.post(new Runnable() {
			@Override
			public void run() {
				adManager.pauseAdUpdate();
				// Drops any close button left over from an in-place resize, so it does not stay
				// over the ad space while the modal is open.
				removeResizedViewCloseButton();
				modalView = new ModalWebView(mraidContext, false);
				modalView.setOpenedFromMraid(true);
				webView.setModalChildViewShowing(true);
				modalView.setCustomDismissListener(new OnCustomDismissListener() {

					@Override
					public void onDismissing(DialogInterface arg0) {

					}

					@Override
					public void onDismiss(DialogInterface arg0) {

					}

					@Override
					public void onDismissButtonClicked() {
						closeMraidModalView();
					}
				});

				// On dismissal the ad view gets full-width, wrap-content params and the web view
				// returns to the default size. Collapse and DEFAULT are reported, and the updates
				// paused above are resumed.
				modalView.setOnDismissListener(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						if (Build.VERSION.SDK_INT > 7) {
							parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						} else {
							parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						}

						webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						adSpace.requestLayout();
						publishMraidContainerCollapsed(AnimationDirection.FULLSCREEN, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						adManager.resumeAdUpdate();
						webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
						webView.setMraidExpandState(EXPAND_STATES.NONE);
					}
				});
				modalView.setModalViewEventListener(modalViewEventListener);
				modalView.setControlBarVisible(false);
				// if there is a url add it to container (both cases when
				// closable true/false)
				modalView.loadUrl(URLDecoder.decode(expandUrl), adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight(), !isCustomClose);

				// A showing resize popup is dismissed only after the modal has started loading.
				if (wsMraidResizePopupWindow.isShowing()) {
					wsMraidResizePopupWindow.dismiss();
				}
				// WITH_URL makes mraid_getCurrentPosition report the modal's web view instead of
				// the ad view.
				webView.setMraidExpandState(EXPAND_STATES.WITH_URL);
				webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);
				publishMraidContainerExpanded(AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
			}
		});

	}

	/**
	 * Starts from the full device size and applies any "width" or "height" expand property,
	 * converted from MRAID points to pixels. Names match case-insensitively. For example, with no
	 * properties set, the expanded size equals the device width and height. A non-integer value
	 * such as "320.5" makes Integer.parseInt throw, and the exception propagates out of
	 * mraid_expand before anything is posted.
	 */
	private void reCaculateMraidExpandProperties() {
		int expandedWidth = Integer.parseInt(deviceInfo.getDeviceWidth());
		int expandedHeight = Integer.parseInt(deviceInfo.getDeviceHeight());
		List<NameValuePair> mraidExpandProperties = webView.getMraidExpandProperties();
		if (mraidExpandProperties != null) {
			for (NameValuePair nameValuePair : mraidExpandProperties) {
				if (nameValuePair.getName().equalsIgnoreCase("height")) {
					expandedHeight = IOUtils.convertMraidPointToDevicePixel(Integer.parseInt(nameValuePair.getValue()), mraidContext);
				} else if (nameValuePair.getName().equalsIgnoreCase("width")) {
					expandedWidth = IOUtils.convertMraidPointToDevicePixel(Integer.parseInt(nameValuePair.getValue()), mraidContext);
				} else if (nameValuePair.getName().equalsIgnoreCase("useCustomClose")) {
					// If the property is absent, isCustomClose keeps the value from an earlier
					// expansion.
					isCustomClose = Boolean.parseBoolean(nameValuePair.getValue());
				}
			}
		}
		adDimension.setExpandedAdWidth(expandedWidth);
		adDimension.setExpandedAdHeight(expandedHeight);

	}

	@Override
	@JavascriptInterface
	public void mraid_setExpandProperties(String properties) {
		// Only stores the raw string; it takes effect at the next mraid_expand through
		// reCaculateMraidExpandProperties.
		webView.getWSMraid().setExpandProperties(properties);
	}

	/**
	 * This method (mraid-close) is called when closing the ad either from
	 * default, resized (or) expanded state.
	 */

	@Override
	@JavascriptInterface
	public void mraid_close() {
		// The saved orientation is restored for every state, before the dispatch. For states other
		// than DEFAULT, EXPANDED and RESIZED, that restore is the only effect.
		WSMraid.STATES currentAdState = webView.getMraidState();
		if (mraidContext instanceof Activity) {
			((Activity) mraidContext).setRequestedOrientation(savedOrientation);
		}
		// DEFAULT hides and closes the whole ad, EXPANDED closes the modal, and RESIZED dismisses
		// the popup, whose dismiss listener restores the default layout.
		if (currentAdState == WSMraid.STATES.DEFAULT) {
			doDefaultStateCloseTask();
		} else if (currentAdState == WSMraid.STATES.EXPANDED) {
			doExpandedStateCloseTask();
		} else if (currentAdState == WSMraid.STATES.RESIZED) {
			mraidHandler.post(new Runnable() {
				@Override
				public void run() {
					wsMraidResizePopupWindow.dismiss();
				}
			});
		}

	}

	/**
	 * Reports HIDDEN and not-viewable to the ad before asking the ad space to close it.
	 */
	private void doDefaultStateCloseTask() {
		mraidHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.notifyMraidStateChange(WSMraid.STATES.HIDDEN);
				webView.notifyViewableStateChanged(false);
				adSpace.closeAd();
			}
		});

	}

	/**
	 * Reverses an in-place resize. It removes the close button, fires the size change for the
	 * default size, resets the ad view to full-width params with zero margins, and restores the
	 * default size and scaling. It then notifies the listener, reports DEFAULT and resumes ad
	 * updates.
	 */
	private void doResizedStateCloseTask() {
		mraidHandler.post(new Runnable() {
			@Override
			public void run() {
				removeResizedViewCloseButton();
				webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams()).setMargins(0, 0, 0, 0);
				webView.setPadding(0, 0, 0, 0);
				webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
				adSpace.requestLayout();

				if (mraidActionListener != null) {
					mraidActionListener.onResized(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				}

				webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
				adManager.resumeAdUpdate();
			}
		});
	}

	/**
	 * Casts the web view's parent to AdWebView, so the web view must sit directly inside one. It
	 * hides that container's close control and then closes the modal. The listeners registered
	 * when the modal was built handle the state reset.
	 */
	private void doExpandedStateCloseTask() {
		Handler handler = new Handler(mraidContext.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				AdWebView container = ((AdWebView) webView.getParent());
				container.setClosable(false);
				container.updateCloseButtonState();
				closeMraidModalView();
			}
		});

	}

	@Override
	@JavascriptInterface
	public void mraid_open(String value) {
		openUrl = value;
		mraidHandler.post(new Runnable() {

			@Override
			public void run() {
				if (webView.getMraidState() == WSMraid.STATES.DEFAULT) {
					adManager.pauseAdUpdate();
				}
				// Overwrites modalView, so later calls to closeMraidModalView and
				// mraid_getCurrentPosition act on this modal.
				modalView = new ModalWebView(mraidContext, false);
				modalView.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (webView.getMraidState() == WSMraid.STATES.DEFAULT) {
							adManager.resumeAdUpdate();
						}
					}
				});
				modalView.setCustomDismissListener(new OnCustomDismissListener() {

					@Override
					public void onDismissing(DialogInterface arg0) {

					}

					@Override
					public void onDismiss(DialogInterface arg0) {

					}

					@Override
					public void onDismissButtonClicked() {
						closeMraidModalView();
					}
				});
				webView.setModalChildViewShowing(true);
				modalView.setModalViewEventListener(modalViewEventListener);
				modalView.setControlBarVisible(true);
				modalView.loadUrl(URLDecoder.decode(openUrl), false);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void mraid_resize() {
		// Missing or empty resize properties stop the call with an error event before any state
		// check.
		resizeProperties = webView.getWSMraid().getResizeProperties();
		if (resizeProperties == null || resizeProperties.isEmpty()) {
			webView.getWSMraid().fireErrorEvent("Resize properties not set", "resize");
			return;
		}
		WSMraid.STATES currentAdState = webView.getMraidState();
		// Interstitial placements ignore resize without an error; other placements resize only
		// from DEFAULT or RESIZED.
		if (webView.getMraidPlacementType() != WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			if (currentAdState == WSMraid.STATES.DEFAULT || currentAdState == WSMraid.STATES.RESIZED) {
				mraidHandler.post(new Runnable() {
					@Override
					public void run() {
						// parseResizeProperties leaves any property absent from the list as null,
						// so width and height must have been set for the values passed below.
						ResizedMraidProperties resizedMraidProperties = parseResizeProperties(resizeProperties);

						// A one-shot listener: RESIZED, the size change and the listener callback
						// are reported only once the web view has been laid out at its new size.
						webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							@Override
							public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
								removeOnLayoutChangeListener(webView, this);
								webView.getWSMraid().setState(WSMraid.STATES.RESIZED);
								webView.notifyMraidStateChange(WSMraid.STATES.RESIZED);
								webView.getWSMraid().fireSizeChangeEvent(resizedMraidProperties.width, resizedMraidProperties.height);
								publishMraidContainerResized(resizedMraidProperties.width, resizedMraidProperties.height);
							}
						});
						// The popup places the ad at the given offsets and size. The web view is
						// then sized to match, which triggers the layout listener above.
						mraidResizedAdInPopup(resizedMraidProperties.width, resizedMraidProperties.height, resizedMraidProperties.offsetX, resizedMraidProperties.offsetY, resizedMraidProperties.closePosition, resizedMraidProperties.offScreen);
						webView.setViewSize(resizedMraidProperties.getWidth().intValue(), resizedMraidProperties.getHeight().intValue());
					}
				});
			} else {
				webView.getWSMraid().fireErrorEvent("Resize : cannot resize an ad that is not in default state.", "resize");
			}
		}

	}

	@Override
	@JavascriptInterface
	public void mraid_setOrientationProperties(String properties) {
		// Applied at once, but updateOrientation changes the orientation only for an expanded ad
		// or an interstitial.
		webView.getWSMraid().setOrientationProperties(properties);
		updateOrientation();
	}

	@Override
	@JavascriptInterface
	public void mraid_setResizeProperties(String properties, String isPixel) {
		// Stores the raw property string; mraid_resize reads it back through getResizeProperties.
		webView.getWSMraid().setResizeProperties(properties);
	}

	@Override
	@JavascriptInterface
	public void mraid_playVideo(String value) {
		try {
			// Asks the system for any activity that can view the URI as video.
			// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
			Intent playvideoIntent = new Intent(Intent.ACTION_VIEW);
			playvideoIntent.setDataAndType(Uri.parse(value), "video/*");
			playvideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mraidContext.startActivity(playvideoIntent);
		} catch (Exception exp) {
			webView.getWSMraid().fireErrorEvent(exp.getMessage(), "playVideo");
		}
	}

	/**
	 * Runs the download and file write off the UI thread; only the first argument is used.
	 */
	private class StorePictureTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			storePictureIntoPhoneMemory(params[0]);
			return null;
		}
	}

	@Override
	@JavascriptInterface
	public void mraid_storePicture(final String urlString) {
		// The dialog must be built on the UI thread, so it is posted. The download starts only
		// when the user taps Ok; Cancel does nothing.
		mraidHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mraidContext).setCancelable(true).setMessage("Do you want to save the picture?").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new StorePictureTask().execute(urlString);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		});
	}

	/**
	 * Downloads the image into the public cache directory under a random UUID name and then asks
	 * the media scanner to index it. If storage is not accessible, the ad gets an error event. A
	 * null directory returns without any event. For example, a content type of "image/png" gives
	 * the file name "<uuid>.png".
	 */
	private void storePictureIntoPhoneMemory(String strUrlToHttpContent) {
		FileOutputStream fileOutputStream = null;
		try {
			if (!IOUtils.isLocalStorageAccessible(mraidContext)) {
				webView.getWSMraid().fireErrorEvent("Device local storage access permission is denied.", "storePicture");
				return;
			}
			final File mediaDir = IOUtils.getExternalStoragePublicCacheDir();
			if (mediaDir == null) {
				return;
			}
			HttpManager httpManager = new HttpManager();
			URL urlToHttpContent = new URL(strUrlToHttpContent);
			// Rebuilds the address from scheme, host and path only, which yields an ASCII-encoded
			// string. Any port or query string in the original URL is not carried into the
			// request.
			URI uri = new URI(urlToHttpContent.getProtocol(), urlToHttpContent.getHost(), urlToHttpContent.getPath(), null);
			String strUrl = uri.toASCIIString();
			String contentType = httpManager.getContentType(strUrl);
			contentType = contentType.replace("image/", ".");
			final File pictureFile = new File(mediaDir, UUID.randomUUID().toString() + contentType);
			byte[] data = httpManager.getResponseFromHttpRequest(strUrl, null);
			fileOutputStream = new FileOutputStream(pictureFile);
			fileOutputStream.write(data);
			// The scanner works asynchronously: it scans the file once connected and disconnects
			// when the scan completes.
			MediaScannerConnection.MediaScannerConnectionClient mediaScannerConnectionClientLocal = new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					// connection is disconnected
					mediaScannerConnection.disconnect();
				}

				@Override
				public void onMediaScannerConnected() {
					mediaScannerConnection.scanFile(pictureFile.getAbsolutePath(), null);
				}
			};
			mediaScannerConnection = new MediaScannerConnection(mraidContext, mediaScannerConnectionClientLocal);
			mediaScannerConnection.connect();
		} catch (Exception ex) {
			webView.getWSMraid().fireErrorEvent(ex.getMessage(), "storePicture");
		} finally {
			// Closes the stream on every path; errors from flush or close are ignored.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
					fileOutputStream.close();

				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	@JavascriptInterface
	public void mraid_createCalendarEntry(String parameters) {
		try {
			// The parameters arrive URL-encoded. They are decoded as UTF-8, parsed as JSON and
			// turned into an event by CalendarUtils.
			JSONObject calendarEventJSONObject = new JSONObject(URLDecoder.decode(parameters, "utf-8"));
			ICalEvent iCalEvent = CalendarUtils.buildCalendarEvent(calendarEventJSONObject);
			// ACTION_EDIT with the event item MIME type opens the calendar's event editor
			// pre-filled, so the user confirms the event before it is saved. The event's
			// description fills the title field and its summary fills the description field.
			Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
			calendarIntent.setType("vnd.android.cursor.item/event");
			calendarIntent.putExtra(Events.TITLE, iCalEvent.getDescription());
			calendarIntent.putExtra(Events.EVENT_LOCATION, iCalEvent.getLocation());
			calendarIntent.putExtra(Events.DESCRIPTION, iCalEvent.getSummary());
			calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, iCalEvent.getStartDate().getTime());
			calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, iCalEvent.getEndDate().getTime());
			calendarIntent.putExtra(Events.STATUS, iCalEvent.getStatus());
			// A recurrence rule is added only when the event defines one.
			if (iCalEvent.getRecurrnceRule() != null) {
				calendarIntent.putExtra("rrule", iCalEvent.getRecurrnceRule());
			}
			mraidContext.startActivity(calendarIntent);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	@JavascriptInterface
	public int mraid_getOrientation() {
		// Returns the Configuration orientation value, not the ActivityInfo-style codes produced
		// by getScreenOrientation.
		return mraidContext.getResources().getConfiguration().orientation;
	}

	/**
	 * Orientation properties apply only to an expanded ad or an interstitial; in any other state
	 * this does nothing. Both defaults hold unless a property overrides them: orientation changes
	 * not allowed and no forced orientation.
	 */
	private void updateOrientation() {
		boolean allowOrientationChange = false;
		FORCE_ORIENTATION_PROPERTIES forceOrientation = FORCE_ORIENTATION_PROPERTIES.NONE;
		STATES adState = webView.getWSMraid().getState();
		if (adState == STATES.EXPANDED || webView.getMraidPlacementType() == PLACEMENT_TYPES.INTERSTITIAL) {
			List<NameValuePair> orientationProperties = webView.getWSMraid().getOrientationProperties();
			if (orientationProperties != null) {
				for (NameValuePair nameValuePair : orientationProperties) {
					if (nameValuePair.getName().equalsIgnoreCase(WSMraid.getOrientationPropertiesName(ORIENTATION_PROPERTIES.ALLOW_ORIENTATION_CHANGE))) {
						allowOrientationChange = Boolean.parseBoolean(nameValuePair.getValue());
					} else if (nameValuePair.getName().equalsIgnoreCase(WSMraid.getOrientationPropertiesName(ORIENTATION_PROPERTIES.FORCE_ORIENTATION))) {
						String forceOrientationStr = nameValuePair.getValue();
						// An empty forceOrientation value keeps NONE.
						if (forceOrientationStr != null && forceOrientationStr.length() > 0) {
							forceOrientation = WSMraid.getForceOrientationPropertiesByName(forceOrientationStr);
						}

					}
				}
			}
			setOrientaion(allowOrientationChange, forceOrientation);
		}
	}

	/**
	 * Returns an ActivityInfo-style orientation code for the current rotation. The rotation is
	 * compared with the stored screen dimensions to work out which way the device's natural
	 * orientation points. For an Activity the rotation comes from its display; for any other
	 * context the configuration orientation value goes through the same tests.
	 */
	private int getScreenOrientation() {
		int rotation;
		if (mraidContext instanceof Activity) {
			rotation = (((Activity) mraidContext).getWindowManager().getDefaultDisplay().getRotation());
		} else {
			rotation = (mraidContext.getResources().getConfiguration().orientation);
		}

		int orientation;
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// True when the natural orientation is portrait. For example, a phone at rotation 0 with
		// metrics of 1080x1920 matches, because height exceeds width, and yields
		// SCREEN_ORIENTATION_PORTRAIT. A tablet at rotation 0 with metrics of 1920x1200 falls to
		// the else branch and yields LANDSCAPE.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;//1
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;//0
					break;
				case Surface.ROTATION_180:
					orientation = 9;
					break;
				case Surface.ROTATION_270:
					orientation = 8;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;//1
					break;
			}
		} else {
			// Natural-landscape device: the same rotations map to the opposite orientation codes.
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;//0
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;//1
					break;
				case Surface.ROTATION_180:
					orientation = 8;
					break;
				case Surface.ROTATION_270:
					orientation = 9;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;//0
					break;
			}
		}
		return orientation;
	}

	/**
	 * Acts only when the context is an Activity. A forced portrait or landscape keeps the code 9
	 * or 8 that getScreenOrientation reported if the screen is already there, and otherwise
	 * requests plain portrait or landscape.
	 */
	private void setOrientaion(boolean allowOrientationChange, FORCE_ORIENTATION_PROPERTIES forceOrientation) {
		if (mraidContext instanceof Activity) {
			int orientation = getScreenOrientation();
			switch (forceOrientation) {
				case PORTRAIT:
					if (orientation == 9) {
						((Activity) mraidContext).setRequestedOrientation(9);
					} else {
						((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					break;
				case LANDSCAPE:
					if (orientation == 8) {
						((Activity) mraidContext).setRequestedOrientation(8);
					} else {
						((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					break;
			}
			// Allowing orientation change requests the sensor setting, which replaces any forced
			// orientation set just above.
			if (allowOrientationChange) {
				((Activity) mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				// When changes are not allowed and nothing is forced, the orientation is locked to
				// whatever the screen shows now.
				if (forceOrientation == FORCE_ORIENTATION_PROPERTIES.NONE) {
					int currentOrientation = getScreenOrientation();
					((Activity) mraidContext).setRequestedOrientation(currentOrientation);
				}
			}
		}
	}

	/**
	 * Each value is parsed as a double and truncated; text that does not parse becomes 0. Numeric
	 * properties are converted from MRAID points to pixels. For example, a width of "320.7"
	 * becomes 320 points before conversion. Names must match exactly, unlike the case-insensitive
	 * matching of expand properties. Properties that are absent stay null.
	 */
	private ResizedMraidProperties parseResizeProperties(List<NameValuePair> resizedProperties) {
		Integer width = null, height = null;
		Integer offSetX = null, offSetY = null;
		String closePosition = null;
		Boolean offScreen = null;
		for (NameValuePair nameValuePair : resizedProperties) {
			String strValue = nameValuePair.getValue();
			int indexOfDot = strValue.indexOf(".");
			if (indexOfDot != -1) {
				strValue = strValue.substring(0, indexOfDot - 1);
			}
			if (nameValuePair != null && nameValuePair.getName() != null) {
				String value = nameValuePair.getValue();
				int nValue = 0;
				try {
					nValue = (int) Double.parseDouble(value);
				} catch (Exception exp) {
					nValue = 0;
				}
				if (nameValuePair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.WIDTH)) == 0) {
					width = IOUtils.convertMraidPointToDevicePixel(nValue, mraidContext);
				} else if (nameValuePair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.HEIGHT)) == 0) {
					height = IOUtils.convertMraidPointToDevicePixel(nValue, mraidContext);
				} else if (nameValuePair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_X)) == 0) {
					offSetX = IOUtils.convertMraidPointToDevicePixel(nValue, mraidContext);
				} else if (nameValuePair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_Y)) == 0) {
					offSetY = IOUtils.convertMraidPointToDevicePixel(nValue, mraidContext);
				} else if (nameValuePair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.CUSTOM_CLOSE_POSITION)) == 0) {
					String positionStr = nameValuePair.getValue();
					// An empty customClosePosition becomes the top-right name; if the property is
					// absent, the position stays null.
					if (positionStr != null && positionStr.length() > 0) {
						closePosition = positionStr;
					} else {
						closePosition = WSMraid.getResizeCustomClosePositionName(RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT);
					}
				} else if (nameValuePair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.ALLOW_OFF_SCREEN)) == 0) {
					offScreen = Boolean.parseBoolean(nameValuePair.getValue());
				}
			}
		}
		return new ResizedMraidProperties(width, height, closePosition, offSetX, offSetY, offScreen);
	}

	/**
	 * Resizes the ad in place inside adSpace. Offsets are shifted by the web view's position
	 * within the ad space. Sizes and offsets are clamped to the screen when offscreen placement is
	 * off; otherwise the close control's position is checked. The ad view's layout and the close
	 * button are then applied.
	 */
	private void resize(int width, int height, int offX, int offY, String customClosePosition, boolean allowOffscreen) {
		int[] containerLocation = new int[] { 0, 0 };
		adSpace.getLocationOnScreen(containerLocation);

		int screenToWebViewX = 0;
		int screenToWebViewY = 0;
		int[] webviewLocationOnScreen = new int[] { 0, 0 };
		webView.getLocationOnScreen(webviewLocationOnScreen);

		screenToWebViewX = webviewLocationOnScreen[0] - containerLocation[0];
		screenToWebViewY = webviewLocationOnScreen[1] - containerLocation[1];

		// The offsets are relative to the web view, so they are moved by the web view's position
		// relative to the ad space.
		offX = offX + screenToWebViewX;
		offY = offY + screenToWebViewY;

		// Without offscreen placement, each dimension is first capped at the screen size, and then
		// the offsets are shifted so the rectangle fits. For example, on a 1080 px wide screen
		// with width 400 and offX 800, the overflow is 800 + 400 - 1080 = 120, so offX becomes
		// 680.
		if (!allowOffscreen) {
			int maxWidth = metrics.widthPixels;
			int maxHeight = metrics.heightPixels;
			int minOffsetX = 0;
			int minOffsetY = 0;
			int maxOffsetX = maxWidth;
			int maxOffsetY = maxHeight;

			if (width > maxWidth)
				width = maxWidth;
			if (height > maxHeight)
				height = maxHeight;

			if (offX < minOffsetX) {
				offX = minOffsetX;
			} else if (offX + width > maxOffsetX) {
				int diff = offX + width - maxOffsetX;
				offX -= diff;
			}

			if (offY < minOffsetY) {
				offY = minOffsetY;
			} else if (offY + height > maxOffsetY) {
				int diff = offY + height - maxOffsetY;
				offY -= diff;
			}

		} else {
			// With offscreen placement allowed, the ad may extend past the screen, but its close
			// control must still lie fully on it.
			int closeControlSize = IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext);
			int closeX = width - closeControlSize;
			int closeY = 0;

			RESIZE_CUSTOM_CLOSE_POSITION adCustomClosePos = WSMraid.getResizeCustomClosePositionByName(customClosePosition);
			switch (adCustomClosePos) {
				case TOP_LEFT: // aka upper-left
					closeX = 0;
					closeY = 0;
					break;
				case TOP_CENTER:
					// Centres the control horizontally. For example, with width 300 and a control
					// that converts to 100 px, closeX = 150 - 50 = 100.
					closeX = (width / 2) - (closeControlSize / 2);
					closeY = 0;
					break;
				case CENTER:
					closeX = (width / 2) - (closeControlSize / 2);
					closeY = (height / 2) - (closeControlSize / 2);
					break;
				case BOTTOM_LEFT: // aka lower-left
					closeX = 0;
					closeY = height - closeControlSize;
					break;
				case BOTTOM_RIGHT: // aka lower-right
					closeX = width - closeControlSize;
					closeY = height - closeControlSize;
					break;
				case BOTTOM_CENTER:
					closeX = (width / 2) - (closeControlSize / 2);
					closeY = height - closeControlSize;
					break;
				default: // defaults to upper-right
					closeX = width - closeControlSize;
					closeY = 0;
					break;
			}

			closeX += offX;
			closeY += offY;

			int minX = 0;
			int minY = 0;
			int maxX = metrics.widthPixels;
			int maxY = metrics.heightPixels;

			// An off-screen close control raises an error event, but the resize still goes ahead.
			if (closeX < minX || closeY < minY || closeX + closeControlSize > maxX || closeY + closeControlSize > maxY) {
				webView.getWSMraid().fireErrorEvent("Resize operation must contain the close control on device screen.", "resize");
			}
		}

		adManager.pauseAdUpdate();
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.setMargins(offX, offY, Integer.MIN_VALUE, Integer.MIN_VALUE);
		webView.getWSMraid().fireSizeChangeEvent(width, height);
		webView.getWSMraid().setState(WSMraid.STATES.RESIZED);
		webView.setViewSize(width, height);
		// The button is positioned from the ad view's current layout params. Its click calls
		// mraid_close, which takes the RESIZED branch because of the state set above.
		closeButton = createResizeCloseButton(customClosePosition);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mraid_close();
			}
		});
		adSpace.addView(closeButton);
		parentAdViewSwitcher.setLayoutParams(layoutParams);
		// Keeps the transparent close target above the resized ad view inside adSpace.
		closeButton.bringToFront();
		adSpace.requestLayout();
	}

	/**
	 * The ad view's params must be RelativeLayout.LayoutParams for the cast. Corner positions use
	 * alignment rules against the ad view's id. Centre positions are computed from its left and
	 * top margins plus half its current width or height, minus half the button. A view that has
	 * not been laid out yet reports 0 for these sizes.
	 */
	private void updateCloseButtonLayout(Button closeButton, String customClosePosition) {
		RelativeLayout.LayoutParams adSpaceLayoutParams = ((RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams());
		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext), IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext));
		RESIZE_CUSTOM_CLOSE_POSITION adCustomClosePos = WSMraid.getResizeCustomClosePositionByName(customClosePosition);
		switch (adCustomClosePos) {
			case TOP_LEFT: // aka upper-left
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, parentAdViewSwitcher.getId());
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
				break;
			case TOP_CENTER:
				closeButtonLayoutParams.leftMargin = adSpaceLayoutParams.leftMargin + (parentAdViewSwitcher.getWidth() / 2) - (closeButtonLayoutParams.width / 2);
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
				break;
			case CENTER:
				closeButtonLayoutParams.leftMargin = adSpaceLayoutParams.leftMargin + (parentAdViewSwitcher.getWidth() / 2) - (closeButtonLayoutParams.width / 2);
				closeButtonLayoutParams.topMargin = adSpaceLayoutParams.topMargin + (parentAdViewSwitcher.getHeight() / 2) - (closeButtonLayoutParams.height / 2);
				break;
			case BOTTOM_LEFT:
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, parentAdViewSwitcher.getId());
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
				break;
			case BOTTOM_RIGHT:
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
				break;
			case BOTTOM_CENTER:
				closeButtonLayoutParams.leftMargin = adSpaceLayoutParams.leftMargin + (parentAdViewSwitcher.getWidth() / 2) - (closeButtonLayoutParams.width / 2);
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, parentAdViewSwitcher.getId());
				break;
			default:
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, parentAdViewSwitcher.getId());
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, parentAdViewSwitcher.getId());
				break;
		}
		closeButton.setLayoutParams(closeButtonLayoutParams);
	}

	/**
	 * Creates a text-free, transparent button, so only the tap area exists over the close region.
	 */
	private Button createResizeCloseButton(String where) {
		Button button = new Button(mraidContext);
		button.setText("");
		button.setBackgroundColor(Color.TRANSPARENT);
		updateCloseButtonLayout(button, where);
		return button;
	}

	/**
	 * Safe to call repeatedly; after the first call closeButton is null and nothing more happens.
	 */
	public void removeResizedViewCloseButton() {
		if (closeButton != null) {
			adSpace.removeView(closeButton);
			closeButton = null;
		}
	}

	/**
	 * The publish helpers forward to the action listener only when one is set.
	 */
	private void publishMraidContainerExpanded(AnimationDirection expandDirection, int finalWidth, int finalHeight) {
		if (mraidActionListener != null) {
			mraidActionListener.onExpanded(expandDirection, finalWidth, finalHeight);
		}
	}

	private void publishMraidContainerCollapsed(AnimationDirection collapsedDirection, int finalWidth, int finalHeight) {
		if (mraidActionListener != null) {
			mraidActionListener.onCollapsed(collapsedDirection, finalWidth, finalHeight);
		}

	}

	private void publishMraidContainerResized(int finalWidth, int finalHeight) {
		if (mraidActionListener != null) {
			mraidActionListener.onResized(finalWidth, finalHeight);
		}
	}

	/**
	 * Returns a JSON representation of the current position of the ad "{ x : int,
	 * y : int, width : int, height : int }", converted to MRAID points.
	 * 
	 * "x" : The x position of the ad on screen. "y" : The y position of the ad
	 * on screen, excluding the status bar height. "width" : The width of the
	 * ad "height" : The height of the ad. When the ad is expanded with a url,
	 * the position and size of the modal web view are reported.
	 */
	@Override
	@JavascriptInterface
	public String mraid_getCurrentPosition() {
		int[] containerLocation = new int[] { 0, 0 };
		// With URL expansion the ad view stays in the page, so the modal's web view gives the
		// visible position. The status bar height is subtracted from y. For example, a y of 300 px
		// with a 75 px status bar becomes 225 px before conversion to points.
		EXPAND_STATES expandState = webView.getMraidExpandState();
		int adWidth;
		int adHeight;
		if (expandState == EXPAND_STATES.WITH_URL) {
			modalView.getMraidModalWebViewLocation(containerLocation);
			containerLocation[1] -= deviceInfo.getStatusBarHeight();
			adWidth = modalView.getMraidModalWebViewWidth();
			adHeight = modalView.getMraidModalWebViewHeight();
		} else {
			parentAdViewSwitcher.getLocationOnScreen(containerLocation);
			containerLocation[1] -= deviceInfo.getStatusBarHeight();
			adWidth = parentAdViewSwitcher.getWidth();
			adHeight = parentAdViewSwitcher.getHeight();
		}

		// Values are stored as strings. A JSON failure is swallowed, and whatever was put before
		// it is returned.
		JSONObject currentPosition = new JSONObject();
		try {
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(containerLocation[0], mraidContext)));
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(containerLocation[1], mraidContext)));
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(adWidth, mraidContext)));
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(adHeight, mraidContext)));
		} catch (Exception exp) {

		}

		return currentPosition.toString();
	}

	/**
	 * The popup gets the same views and ad manager as this controller. Its dismiss callback runs
	 * doPopupMraidResizedStateCloseTask, which returns the ad to its default layout.
	 */
	private void initMraidResizedPopupWebView() {
		WSMraidResizePopupWindow.PopupBuilder popupBuilder = new WSMraidResizePopupWindow.PopupBuilder(mraidContext, adSpace, parentAdViewSwitcher, webView, adManager);
		popupBuilder.setDeviceInfo(deviceInfo).setonDismissListener(new WSMraidResizePopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				doPopupMraidResizedStateCloseTask();
			}
		});
		wsMraidResizePopupWindow = popupBuilder.build();
	}

	private void mraidResizedAdInPopup(int width, int height, int offX, int offY, String customClosePosition, boolean allowOffscreen) {
		wsMraidResizePopupWindow.resizedAdInPopup(width, height, offX, offY, customClosePosition, allowOffscreen);
	}

	/**
	 * Moves the ad view out of the popup and back into adSpace. It must be detached first, because
	 * a view that still has a parent cannot be added elsewhere. It then resets the layout params,
	 * margins, padding and size to the defaults, shows the ad space, reports the default size and
	 * DEFAULT, and resumes ad updates.
	 */
	private void doPopupMraidResizedStateCloseTask() {

		ViewGroup parent = (ViewGroup) parentAdViewSwitcher.getParent();
		if (parent != null) {
			parent.removeView(parentAdViewSwitcher);
		}

		adSpace.addView(parentAdViewSwitcher);

		if (Build.VERSION.SDK_INT > 7) {
			parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			parentAdViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		((RelativeLayout.LayoutParams) parentAdViewSwitcher.getLayoutParams()).setMargins(0, 0, 0, 0);
		webView.setPadding(0, 0, 0, 0);
		webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		adSpace.requestLayout();
		adSpace.setVisibility(View.VISIBLE);
		if (mraidActionListener != null) {
			mraidActionListener.onResized(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		}
		webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
		adManager.resumeAdUpdate();
	}

	/**
	 * Dismisses a showing resize popup through its own cleanup and then closes any showing modal,
	 * whether it came from expand or from open.
	 */
	public void cleanUp() {
		if (wsMraidResizePopupWindow.isShowing()) {
			wsMraidResizePopupWindow.cleanUp();
		}
		closeMraidModalView();
	}

	/**
	 * Always dismisses a showing resize popup, but closes the modal only for in-place expansion. A
	 * URL-expanded or opened modal stays open.
	 */
	public void resetMraidAd() {
		closeMraidResizePopupAd();
		if (webView.getMraidExpandState() == EXPAND_STATES.WITHOUT_URL) {
			closeMraidModalView();
		}
	}

	private void closeMraidResizePopupAd() {
		if (wsMraidResizePopupWindow.isShowing()) {
			wsMraidResizePopupWindow.dismiss();
		}
	}

	/**
	 * Does nothing unless a modal exists and is showing. The web view is set back to the default
	 * size, and ViewReplacer returns the ad view to adSpace with default-size params before the
	 * modal is dismissed.
	 */
	private void closeMraidModalView() {
		if (modalView != null && modalView.isShowing()) {
			LayoutParams layoutParams = new LayoutParams(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
			webView.setViewSize(layoutParams.width, layoutParams.height);
			ViewReplacer viewReplacer = new ViewReplacer();
			viewReplacer.restore(parentAdViewSwitcher, adSpace, mraidContext, layoutParams);
			modalView.dismiss();
		}
	}

}
