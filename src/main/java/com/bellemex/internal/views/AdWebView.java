/*
 * Hosts an ad web page inside a RelativeLayout that holds a close button, hidden at first, and a
 * web view, and connects the page to native code. Construction builds both children and the scroll
 * listener, registers five RPC classes with a remote-object controller, and exposes that
 * controller to page script through a JavaScript bridge. While the view is attached to a window,
 * each scroll re-checks whether any part of the web view is on screen and reports the result to
 * the web view. Callers set closability with setClosable, apply it with updateCloseButtonState,
 * receive taps through the OnAdCloseListener, and call cleanUp before dropping the view, after
 * which the web view reference is null.
 */
package com.bellemex.internal.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.internal.calendar.RPCCalendar;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.OnAdCloseListener;
import com.bellemex.internal.rpc.base.JavascriptRpcBridge;
import com.bellemex.internal.rpc.base.RPCTestObject;
import com.bellemex.internal.rpc.base.WSController;
import com.bellemex.internal.rpc.controller.RPCControllerCallback;
import com.bellemex.internal.rpc.controller.RPCRemoteObjectController;
import com.bellemex.internal.rpc.messagetype.RPCNotification;
import com.bellemex.internal.rpc.messagetype.RPCRequest;
import com.bellemex.internal.rpc.messagetype.error.RPCError;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.views.avrpc.RPCVideoController;

public final class AdWebView extends RelativeLayout {

	private static final int WEBVIEW_ID = 1000034;
	private static final int DEFAULT_BUTTON_WIDTH = 50;

	private WSWebView wsWebView;
	private ImageButton closeButton;

	/**
	 * isPaused is changed only by pauseWebView and resumeWebView, and it is read only by them.
	 */
	private boolean isClosable = false, isPaused = false;

	private Context adWebViewContext;
	/**
	 * The handler is created in initAdWebView with no looper argument, so it binds to the thread
	 * that constructs this view, and close-button updates posted to it run on that thread.
	 */
	private Handler adWebViewHandler;
	private AdSpace adSpace;

	private DeviceInfo deviceInfo;

	private RPCRemoteObjectController rpcController;
	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

	private OnAdCloseListener onAdCloseListener;

	public AdWebView(AdSpace adSpace,Context context, DeviceInfo deviceInfo) {
		super(context);
		this.adWebViewContext = context;
		this.deviceInfo = deviceInfo;
		this.adSpace = adSpace;
		initAdWebView();
		// registerEvents must come after initAdWebView because it attaches the click listener to
		// the button created there.
		registerEvents();
	}

	private void initAdWebView() {
		adWebViewHandler = new Handler();

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		AdWebView.this.setLayoutParams(rlParams);
		AdWebView.this.createCloseButton();
		AdWebView.this.createWSWebView();

		// The button is added first, so the web view is drawn over it; updateCloseButtonState
		// calls bringToFront to lift the button back on top.
		AdWebView.this.addView(closeButton);
		AdWebView.this.addView(wsWebView);
		// This only creates the listener; it is attached in onAttachedToWindow and removed in
		// onDetachedFromWindow.
		AdWebView.this.setOnScrollChangedListener();

		rpcController = new RPCRemoteObjectController(adSpace, wsWebView, new RPCControllerCallback() {

			@Override
			public void rpcControllerReceivedRequest(RPCRequest request) {

			}

			@Override
			public void rpcControllerReceivedNotification(RPCNotification notification) {

			}

			@Override
			public void rpcControllerReceivedError(RPCError error) {

			}
		});
		// Each class is registered so that page script can reach it through the controller.
		rpcController.registerClass(RPCVideoController.registerRpcClass());
		rpcController.registerClass(RPCAudioController.registerRpcClass());
		rpcController.registerClass(RPCTestObject.registerRpcClass());
		rpcController.registerClass(RPCCalendar.registerRpcClass());
		rpcController.registerClass(WSController.registerRpcClass());
		JavascriptRpcBridge bridge = new JavascriptRpcBridge(rpcController);

		// Page script reaches the bridge under the global name "sdk".
		wsWebView.addJavascriptInterface(bridge, "sdk");
	}

	private void setOnScrollChangedListener() {
		onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			public void onScrollChanged() {
				// The null check matters because cleanUp nulls wsWebView while the listener may
				// still be attached.
				if (wsWebView != null) {
					setViewable(wsWebView);
				}
			}
		};
	}

	public void setOnAdCloseListener(OnAdCloseListener onAdCloseListener) {
		this.onAdCloseListener = onAdCloseListener;
	}

	private void createWSWebView() {
		wsWebView = new WSWebView(adWebViewContext, deviceInfo);
		wsWebView.setId(AdWebView.WEBVIEW_ID);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		wsWebView.setLayoutParams(rlParams);
	}

	private void createCloseButton() {
		closeButton = new ImageButton(adWebViewContext);
		// Width and height are both DEFAULT_BUTTON_WIDTH dp converted to pixels, so the button is
		// square and is pinned to the right edge.
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setBackgroundDrawable(new BitmapDrawable(adWebViewContext.getResources(), ImageUtils.getImageBitMapData("modalClose")));
		// GONE means the button takes no layout space until the first updateCloseButtonState call.
		closeButton.setVisibility(View.GONE);
	}

	private void registerEvents() {
		closeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (onAdCloseListener != null) {
					onAdCloseListener.onAdClose();
				}

			}
		});
	}

	/* A utility method which sets visibility state of 
	 * the close bubble-button according to the isClosable() flag  
	 * 
	 * */
	public void updateCloseButtonState() {
		// The runnable reads isClosable when it runs, not when it is posted. For example,
		// setClosable(true) followed by an update gives VISIBLE and brought to front. A later
		// setClosable(false) and update gives INVISIBLE, which keeps the button's 50 dp slot,
		// unlike the initial GONE.
		adWebViewHandler.post(new Runnable() {

			public void run() {
				if (isClosable()) {
					closeButton.setVisibility(View.VISIBLE);
					closeButton.bringToFront();
				} else
					closeButton.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * This restores the same square, right-aligned parameters as createCloseButton and replaces
	 * any parameters set since.
	 */
	public void resetCloseButtonLayoutParameter() {
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(adWebViewContext, DEFAULT_BUTTON_WIDTH));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		closeButton.setLayoutParams(closeButtonParams);
	}

	public WSWebView getWSWebView() {
		return wsWebView;
	}

	/* Check if the current ad is closable
	 */
	public boolean isClosable() {
		return isClosable;
	}

	/* Set whether or not the ad is closable
	 * 
	 * @param boolean
	 * true	: if the ad is allowed to be closed by the user
	 * false: otherwise
	 */
	public void setClosable(boolean isClosable) {
		this.isClosable = isClosable;
	}

	public ImageButton getCloseButton() {
		return closeButton;
	}

	/**
	 * Marks the web view as paused, if it exists and is not paused yet.
	 */
	public void pauseWebView() {
		// The flag changes only while the web view exists, so after cleanUp nulls it, pausing has
		// no effect.
		if(!isPaused && wsWebView != null){
			isPaused = true;
		}
	}

	/**
	 * Clears the paused mark of the web view, if it exists and is paused.
	 */
	public void resumeWebView() {
		if(isPaused && wsWebView != null){
			isPaused = false;
		}
	}

	/**
	 *  Cleanup the web view forever before removing the webview From its parent.
	 */
	public void cleanUp() {
		closeButton.setBackgroundDrawable(null);
		// pauseWebView must run before wsWebView is nulled, because its guard needs the web view.
		pauseWebView();
		wsWebView.stopLoading();
		wsWebView.setWSWebViewEventListener(null);
		// This drops pending close-button runnables so that none of them runs after cleanup.
		adWebViewHandler.removeCallbacksAndMessages(null);
		wsWebView.cleanUp();
		// After this, the scroll listener's null check stops viewability reports, and any method
		// that dereferences wsWebView, including a second cleanUp, would fail.
		wsWebView = null;
	}

	/**
	 *  An utility method that gets the latest state (updated) about the current viewable state of the AdWebView.
	 * @param wsWebView: The current Viewable AdWebView/WSWebView.
	 */
	private void setViewable(final WSWebView wsWebView) {
		// getHitRect fills the rect with this layout's bounds in parent coordinates.
		// getLocalVisibleRect then overwrites it with the web view's visible part in its own
		// coordinates. Only its boolean result is used, which is true when any part is on screen.
		Rect scrollBounds = new Rect();
		AdWebView.this.getHitRect(scrollBounds);
		if (wsWebView.getLocalVisibleRect(scrollBounds)) {
			wsWebView.notifyViewableStateChanged(true);
		} else {
			wsWebView.notifyViewableStateChanged(false);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching here and removing on detach means scroll callbacks arrive only while the view
		// is in a window.
		super.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
	}

	@Override 
	protected void onDetachedFromWindow() { 
		//invoked whenever the view is detached from the window 
		super.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
		super.onDetachedFromWindow(); 
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
