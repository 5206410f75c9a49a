package com.bellemex.internal.mraid;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.WSWebView;

/**
 * Shows a resized MRAID ad in a PopupWindow by moving the ad's view out of the AdSpace and adding
 * a transparent close button on top.
 */
@SuppressWarnings("deprecation")
class WSMraidResizePopupWindow {

	static class PopupBuilder {
		
		private AdSpace adSpace;

		private AdManager adManager;
		
		private Context context;
		
		private View parentView;
		
		private WSWebView webView;
		
		private OnDismissListener onDismissListener = null;
		
		private DeviceInfo deviceInfo = null;
		
		private AdDimensionObject adDimension = null;
		
		public PopupBuilder(Context context, AdSpace adSpace, View parenView, WSWebView
				webView, 	AdManager adManager) {
			this.adSpace = adSpace;
			this.adManager = adManager;
			this.context = context;
			this.parentView = parenView;
			this.webView = webView;
		}
		
		public PopupBuilder setonDismissListener(OnDismissListener onDismissListener) {
			this.onDismissListener = onDismissListener;
			return this;
		}
		
		public PopupBuilder setDeviceInfo(DeviceInfo deviceInfo) {
			this.deviceInfo = deviceInfo;
			return this;
		}
		
		public PopupBuilder setAdDimensionObject(AdDimensionObject adDimensionObject) {
			this.adDimension = adDimensionObject;
			return this;
		}

		public WSMraidResizePopupWindow build() {
			return new WSMraidResizePopupWindow(this);
		}

	}

	// MRAID Resize local variables
	private PopupWindow mraidResizedAdPopupWindow;

	private RelativeLayout mraidResizedAdPopupContainer;
	
	private Button closeButton;
	
	private WSWebView webView;
	
	private AdSpace adSpace;
	
	private AdManager adManager;
	
	private View parentView;
	
	private static final int CLOSE_BUTTON_SIZE = 50;
	
	private Context context;
	
	private DisplayMetrics metrics;
	
	private OnDismissListener onDismissListener;
	
	private DeviceInfo deviceInfo;
	
	@SuppressWarnings("unused")
	private AdDimensionObject adDimension;
	
	/**
	 * Reads the screen size once here; the bounds checks below use these metrics and do not
	 * refresh them after rotation.
	 */
	private WSMraidResizePopupWindow(PopupBuilder builder) {
		context = builder.context;
		adSpace = builder.adSpace;
		adManager = builder.adManager;
		webView = builder.webView;
		parentView = builder.parentView;
		adDimension = builder.adDimension;
		onDismissListener = builder.onDismissListener;
		if(builder.deviceInfo == null) {
			deviceInfo = new DeviceInfo(context);
		} else {
			deviceInfo = builder.deviceInfo;
		}
		
		metrics = new DisplayMetrics();
		WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		window.getDefaultDisplay().getMetrics(metrics);
		
		mraidResizedAdPopupContainer = new RelativeLayout(context);
		mraidResizedAdPopupContainer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mraidResizedAdPopupWindow = new PopupWindow(mraidResizedAdPopupContainer,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With clipping off, the popup may be placed partly off screen when the ad allows it.
		mraidResizedAdPopupWindow.setClippingEnabled(false);

	}

	public void resizedAdInPopup(final int width, final int height, int offX,
			int offY, final String customClosePosition, boolean allowOffscreen) {
		int[] containerLocation = {0, 0};
		// A first resize and a later resize both measure from the AdSpace's default position on
		// screen, so offsets do not add up across repeated resizes.
		WSMraid.STATES currentAdState = webView.getMraidState();
		if (currentAdState == WSMraid.STATES.DEFAULT) {
			adSpace.getLocationOnScreen(containerLocation);
		} else if (currentAdState == WSMraid.STATES.RESIZED) {
			adSpace.getLocationOnScreen(containerLocation);
		}
		int adContainerX = calculateMraidResizedAdContainerX(containerLocation[0], offX, width,
				allowOffscreen);
		int adContainerY = calculateMraidResizedAdContainerY(containerLocation[1], offY, height,
				allowOffscreen);
		int closeButtonSize = IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, context);
		int[] closeButtonPosition = calculateCloseButtonPositionInAdContainer(width, height,
				closeButtonSize, customClosePosition);
		// When the close control would fall off screen, an MRAID error is fired and nothing is
		// changed.
		if (isCloseButtonPositionAllowed(closeButtonPosition, adContainerX, adContainerY,
				closeButtonSize)) {
			adManager.pauseAdUpdate();
			// Initialize popup window with
			// 1. Close button (with constant size and position relative to container based on
			// close-button position parameter)
			if (mraidResizedAdPopupContainer.getChildCount() == 0) {
				closeButton = createResizeCloseButtonForPopup(closeButtonPosition, closeButtonSize);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						dismiss();
					}
				});
				
				adSpace.setVisibility(View.INVISIBLE);
				adSpace.removeView(parentView);
				mraidResizedAdPopupContainer.addView(parentView);
				mraidResizedAdPopupContainer.addView(closeButton);
				
				if (Build.VERSION.SDK_INT > 15) {
					mraidResizedAdPopupContainer.setBackground(adSpace.getBackground());
				} else {
					mraidResizedAdPopupContainer.setBackgroundDrawable(adSpace.getBackground());
				}

				// 2. Update popup window size with new width, height parameters
				mraidResizedAdPopupWindow.setHeight(height);
				mraidResizedAdPopupWindow.setWidth(width);
			}
			parentView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			updateResizeCloseButtonPosition(closeButtonPosition);
			// The web view's layout params were just replaced, so the button is raised again to
			// stay above it.
			closeButton.bringToFront();
			if (!mraidResizedAdPopupWindow.isShowing()) {
				mraidResizedAdPopupWindow.showAtLocation(adSpace, Gravity.NO_GRAVITY,
						adContainerX, adContainerY);
			} else {
				mraidResizedAdPopupWindow.update(adContainerX, adContainerY, width,
						height);
			}
		}
	}
	
	/**
	 * Method which checks if the close button area will be located outside of the device screen bounds.
	 * @param closeButtonPosition the position of the close button.
	 * @param adContainerX the x position of the ad.
	 * @param adContainerY the y position of the ad.
	 * @param closeButtonSize the size of the close button.
	 * @return true if the close button area is located in the device bounds, false if it is not.
	 */
	private boolean isCloseButtonPositionAllowed(final int[] closeButtonPosition,
			final int adContainerX, final int adContainerY, final int closeButtonSize) {
		// Horizontal bounds are checked first; a vertical problem is only reported when the
		// horizontal one passes. The top limit is the status bar, not 0.
		boolean closeButtonPositionAllowed = true;

		int closeButtonPositionXOnScreen = closeButtonPosition[0] + adContainerX;
		int closeButtonPositionYOnScreen = closeButtonPosition[1] + adContainerY;

		// Checking if resized ad view is resized out of horizontal screen bounds
		if (!(closeButtonPositionXOnScreen >= 0
				&& (closeButtonPositionXOnScreen + closeButtonSize) <= metrics.widthPixels)) {
			webView.getWSMraid().fireErrorEvent("Close control goes out side of device screen Horizontally.", "resize");
			closeButtonPositionAllowed = false;
		} else if (closeButtonPositionYOnScreen < deviceInfo.getStatusBarHeight()
				|| (closeButtonPositionYOnScreen + closeButtonSize) > metrics.heightPixels) {
			webView.getWSMraid().fireErrorEvent("Close control goes out side of device screen Vertically.", "resize");
			closeButtonPositionAllowed = false;
		}
		return closeButtonPositionAllowed;
	}

	/**
	 *  Method calculates the horizontal position of the resized ad container according to RESIZE
	 * @param containerLocation current location of the ad container (before resize)
	 * @param offset additional parameters, used to calculate the location
	 * @param width new width of the ad container
	 * @param allowOffsreen flag which indicates if the part of the ad may resized to be outside of screen bounds
	 * @return the new position of the resized ad
	 */
	private int calculateMraidResizedAdContainerX(int containerLocation, int offset, int width,
			boolean allowOffsreen) {
		// Clamps into the screen when offscreen is not allowed. For example, with width 300, a
		// screen of 720 and X = 500, the overflow is 80, so X becomes 420; if the ad is wider than
		// the screen, X is pinned to 0 and the right edge still overflows.
		int XCalculated = containerLocation + offset;
		if(!allowOffsreen) {
			if (XCalculated < 0) {
				XCalculated = 0;
			} else if (XCalculated + width > metrics.widthPixels) {
				int xOffsetNeedToAdjust = (XCalculated + width) - metrics.widthPixels;
				if ((XCalculated - xOffsetNeedToAdjust) < 0) {
					XCalculated = 0;
				} else {
					XCalculated -= xOffsetNeedToAdjust;
				}
			}
		} 
		return XCalculated;
	}
	
	/**
	 *  Method calculates the vertical position of the resized ad container according to RESIZE
	 * @param containerLocation current location of the ad container (before resize)
	 * @param offset additional parameters, used to calculate the location
	 * @param height new height of the ad container
	 * @param allowOffsreen flag which indicates if the part of the ad may resized to be outside of screen bounds
	 * @return the new position of the resized ad
	 */
	private int calculateMraidResizedAdContainerY(int containerLocation, int offset, int height,
			boolean allowOffsreen) {
		// Same as the horizontal clamp, but the top limit is the status bar height, so the ad
		// never starts beneath it.
		int YCalculated = containerLocation + offset;
		if(!allowOffsreen) {
			if (YCalculated < deviceInfo.getStatusBarHeight()) {
				YCalculated = deviceInfo.getStatusBarHeight();
			} else if (YCalculated + height > metrics.heightPixels) {
				int yOffsetNeedToAdjust = (YCalculated + height) - metrics.heightPixels;
				if ((YCalculated - yOffsetNeedToAdjust) < deviceInfo.getStatusBarHeight()) {
					YCalculated = deviceInfo.getStatusBarHeight();
				} else {
					YCalculated -= yOffsetNeedToAdjust;
				}
			}
		} 
		return YCalculated;
	}
	
	/**
	 * Method calculates the location of the custom close button for the popup 
	 * @param width is the width of the popup
	 * @param height is the height of the popup
	 * @param size is the size of the appropriate button border
	 * @param position is a string parameter indicates position of close button, see Resize API reference for
	 * positions string representation
	 * @return the int array which contains 2 values: position between x axis and y axis
	 */
	private int[] calculateCloseButtonPositionInAdContainer(int width, int height, int size, String position) {
		// Offsets are relative to the popup's top-left corner. For example, TOP_CENTER with width
		// 300 and size 50 gives x = 150 - 25 = 125.
		int[] closeButtonPosition = {0,0};
		switch(WSMraid.getResizeCustomClosePositionByName(position)) {
			case TOP_LEFT: {
				closeButtonPosition[0] = 0;
				closeButtonPosition[1] = 0;
				break;
			}
			case TOP_CENTER: {
				closeButtonPosition[0] = width / 2 - size / 2;
				closeButtonPosition[1] = 0;
				break;
			}
			case TOP_RIGHT: {
				closeButtonPosition[0] = width - size;
				closeButtonPosition[1] = 0;
				break;
			}
			case CENTER: {
				closeButtonPosition[0] = width / 2 - size / 2;
				closeButtonPosition[1] = height / 2 - size / 2;
				break;
			}
			case BOTTOM_LEFT: {
				closeButtonPosition[0] = 0;
				closeButtonPosition[1] = height - size;
				break;
			}
			case BOTTOM_CENTER: {
				closeButtonPosition[0] = width / 2 - size / 2;
				closeButtonPosition[1] = height - size;
				break;
			}
			case BOTTOM_RIGHT: {
				closeButtonPosition[0] = width - size;
				closeButtonPosition[1] = height - size;
				break;
			}
			// Any unrecognised position falls back to top right.
			default: {
				// Top right by default
				closeButtonPosition[0] = width - size;
				closeButtonPosition[1] = 0;
				break;
			}
		}
		return closeButtonPosition;
	}
	
	/**
	 * Method creates the close button and sets the location, size.
	 * @param position is the position of the close button(x,y position)
	 * @param size specifies the size of the button
	 * @return the Button for closing the ResizedAdPopupWindow
	 */
	private Button createResizeCloseButtonForPopup(int[] position, int size) {
		// The button is invisible; only its touch area closes the popup, and the ad's own content
		// is expected to draw the close control.
		Button resizeCloseButton = new Button(context);
		resizeCloseButton.setText("");
		resizeCloseButton.setBackgroundColor(Color.TRANSPARENT);

		final RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(
				size, size);
		closeButtonLayoutParams.leftMargin = position[0];
		closeButtonLayoutParams.topMargin = position[1];
		resizeCloseButton.setLayoutParams(closeButtonLayoutParams);
		return resizeCloseButton;
	}
	
	/**
	 * Updates close button position according to new parameters values.
	 * @param position is the new position of close button
	 */
	private void updateResizeCloseButtonPosition(int[] position) {
		// Margins are changed in place, so the caller's following layout pass applies them.
		final RelativeLayout.LayoutParams closeButtonLayoutParams = (RelativeLayout.LayoutParams) closeButton
				.getLayoutParams();
		closeButtonLayoutParams.leftMargin = position[0];
		closeButtonLayoutParams.topMargin = position[1];
	}
	
	/**
	 * Clears the dismiss listener before dismissing so that teardown does not fire the callback.
	 */
	public void cleanUp() {
		mraidResizedAdPopupWindow.setOnDismissListener(null);
		mraidResizedAdPopupContainer.removeAllViews();
		adSpace = null;
		webView = null;
		parentView = null;
		closeButton = null;
		mraidResizedAdPopupWindow.dismiss();
	}
	
	public void getLocationOnScreen(int[] location) {
		mraidResizedAdPopupContainer.getLocationOnScreen(location);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.PopupWindow#dismiss()
	 */
	public void dismiss() {
		// Removes the ad view from the popup but does not return it to the AdSpace; putting it
		// back is left to the dismiss listener.
		mraidResizedAdPopupContainer.removeAllViews();
		closeButton = null;
		mraidResizedAdPopupWindow.dismiss();
		if(onDismissListener != null) {
			onDismissListener.onDismiss();
		}
	}
	
	/**
	 * Same as dismiss, but the listener is not notified.
	 */
	public void dismissFromWithOutUrlExpand() {
		mraidResizedAdPopupContainer.removeAllViews();
		closeButton = null;
		mraidResizedAdPopupWindow.dismiss();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.PopupWindow#isShowing()
	 */
	public boolean isShowing() {
		return mraidResizedAdPopupWindow.isShowing();
	}
	
	/** Interface definition for a callback to be invoked when the popup is dismissed.
	 */
	interface OnDismissListener {
		/** Called when the popup is dismissed.
		 */
		void onDismiss();
	}
}
