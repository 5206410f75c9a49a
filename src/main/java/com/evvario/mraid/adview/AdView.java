/*
 * Turns an ad view into a full-screen interstitial. showInterstitial takes the view out of its
 * current parent, places it with a close button inside a new RelativeLayout, and adds that layout
 * back to the same parent. Delays for showing and hiding the close button run on background
 * threads that post UI changes to the shared handler. The interstitial settings are read only when
 * showInterstitial runs, so they must be set before it. AutoDetectParameters fills a missing SDK
 * version and user agent and caches them in a singleton that later views reuse.
 */
package com.evvario.mraid.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

@SuppressLint("NewApi")
public class AdView extends AdViewCore {

	
	/**
	 * Seconds before the close button appears; null leaves the button hidden with no timer.
	 */
	private Integer showCloseButtonTime = null;
	/**
	 * Seconds after which the close button is hidden again; null or negative is turned into 0,
	 * which starts no timer.
	 */
	private Integer autoCloseInterstitialTime = null;
	/**
	 * Null is treated as true, so the status bar stays visible unless this is set to false.
	 */
	private Boolean isShowPhoneStatusBar = null;
	/**
	 * Button supplied by the caller; when null, a default bottom-centred button is built on each
	 * showInterstitial.
	 */
	private Button closeButton = null; 
	
	private String adType;
	private OverlayConfig overlayConfig = null;
	
	public AdView(Context context) {
		super(context);
	}
	  
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdView(Context context, AttributeSet attrs, String alignment) {
		super(context, attrs, alignment);
	}
	
	public AdView(Context context, String publisherId, String placementId,
			AdServerRequest adserverRequest) {
		super(context, publisherId, placementId, adserverRequest);
	}
	
	protected AdView(Context context, boolean isInterstitial,
			AdViewCore adViewCore) {
		super(context, isInterstitial, adViewCore);
	}
	
	public void setJSONUtilityInterface(JSONUtilityInterface jsonui) {
		super.setJSONUtilityInterface(jsonui);
	}
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
	
	@Override
    protected void onDetachedFromWindow() {
        // unregister orientation listener
        mDisplayController.stopOrientationListener();
        
        super.onDetachedFromWindow();
    }
	
	/**
	 * Passes the current field values, so setters called after this do not change an interstitial
	 * that is already open.
	 */
	public void showInterstitial() {
		isInterstitial = true;
		openInterstitialForm(getContext(), showCloseButtonTime, autoCloseInterstitialTime, isShowPhoneStatusBar, this, closeButton);
	}
	
	private void openInterstitialForm(Context context, Integer showCloseButtonTime, Integer autoCloseInterstitialTime, Boolean isShowPhoneStatusBar, AdView view, Button closeButtonControl) {
		
		// The expand listener is told before any view is moved.
		if( getAdExpandListener() != null ) {
			getAdExpandListener().onExpand();
		}
		
		if( autoCloseInterstitialTime == null || autoCloseInterstitialTime < 0 ) {
			autoCloseInterstitialTime = 0;
		}
		if(isShowPhoneStatusBar == null){
			isShowPhoneStatusBar = true;
		}
		
		// parentView is kept because the close handler later uses it to reset the system UI flags.
		// The view must leave its old parent first, because Android rejects adding a view that
		// already has a parent.
		parentView = (ViewGroup)view.getParent();
		if( parentView != null ) { 
			parentView.removeView(view);
		}
		
		RelativeLayout mainLayout = new RelativeLayout(context); 
		mainLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		 
		// The ad is added before the button, so the button is drawn above it.
		view.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
		mainLayout.addView(view);
		
		if( closeButtonControl == null ) {
			closeButtonControl = new Button(context);
			
			// Layout rules go only to the default button; a supplied button keeps its own layout
			// params.
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					   RelativeLayout.LayoutParams.WRAP_CONTENT,
					   RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
					relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			closeButtonControl.setLayoutParams(relativeParams);
		}
		
		// Closing notifies the listener, then empties and hides the wrapper, which stays attached
		// to parentView. Setting LAYOUT_STABLE alone replaces the earlier flags, so FULLSCREEN is
		// cleared.
		closeButtonControl.setOnClickListener(new android.view.View.OnClickListener() { 	
			public void onClick(View v) {
				if( getAdExpandListener() != null ) {
					getAdExpandListener().onClose();
				}
				mainLayout.removeAllViews();
				mainLayout.setVisibility(View.INVISIBLE);
				if(Build.VERSION.SDK_INT >= 11){
					parentView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				}
			}
		});
		// Starts hidden, and stays hidden when showCloseButtonTime is null.
		closeButtonControl.setVisibility(View.INVISIBLE);
		mainLayout.addView(closeButtonControl);
		 
		// Example: -1 keeps the button hidden, 0 shows it at once, and 5 hides it and starts a
		// TimedShowCloseButton thread with the handler, the button and 5.
		if( showCloseButtonTime != null ) {
			if( showCloseButtonTime < 0 ) {
				closeButtonControl.setVisibility(View.INVISIBLE);
			} else if( showCloseButtonTime <= 0 ) {
				closeButtonControl.setVisibility(View.VISIBLE);
			} else {
				closeButtonControl.setVisibility(View.INVISIBLE);
				
				TimedShowCloseButton thrd1 = new TimedShowCloseButton(handler, closeButtonControl, showCloseButtonTime);
				thrd1.start();
			}
		}
		
		// Example: 10 starts a timer that hides the close button after 10 seconds; the
		// interstitial itself stays on screen.
		if( autoCloseInterstitialTime > 0) {
			CloseVisibilityTimer timer = new CloseVisibilityTimer(handler, autoCloseInterstitialTime, closeButtonControl);
			timer.start();
		}
		
		// With no former parent the wrapper is never attached and only an error is logged.
		// Fullscreen is requested only on API 11 or higher and only when the status bar is not
		// wanted.
		if(parentView != null){
			parentView.addView(mainLayout);
			if(Build.VERSION.SDK_INT >= 11 && !isShowPhoneStatusBar){
				parentView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		}else{
			Log.e("MRAID", "Patent view was NULL unable to attach view");
		}
		
	}

	/**
	 * Sets the user agent directly; AutoDetectParameters only fills it when it is still null.
	 */
	public void setUA(String userAgent) {
		adserverRequest.setUseragent(userAgent);
	}
	
	/**
	 * @return
	 * 		user agent
	 */
	public String getUA() {
	    return adserverRequest.getUseragent();
	}
	
	/**
	 * @return value indicates time when close button become visible
	 */
	public Integer getShowCloseButtonTime() {
		return showCloseButtonTime;
	}
	
	/**
	 * @param showCloseButtonTime
	 *     -1 or < 0 never shows a close button
	 *     0 always shows a close button
	 *     Values > 0 are interpreted in seconds, button is shown after specified amount of seconds
	 */
	public void setShowCloseButtonTime(Integer showCloseButtonTime) {
		this.showCloseButtonTime = showCloseButtonTime;
	}
	
	/**
	 * @return relates to time when interstitial is closed automatically. -1||0 Off, 
	 * time interpreted in seconds after which the close button is hidden
	 */
	public Integer getAutoCloseInterstitialTime() {
		return autoCloseInterstitialTime;
	}
	
	/**
	 * @param autoCloseTime
	 * 	   -1,0 or < 0 auto close is turned off
	 *     time interpreted in seconds after which the close button is hidden
	 */
	public void setAutoCloseInterstitialTime(Integer autoCloseTime) {
		this.autoCloseInterstitialTime = autoCloseTime;
	}
	
	/**
	 * @return value shows whether views needs to hide android status bar
	 */
	public Boolean getIsShowPhoneStatusBar() {
		return isShowPhoneStatusBar;
	}
	
	public void setIsShowPhoneStatusBar(Boolean isShowPhoneStatusBar) {
		this.isShowPhoneStatusBar = isShowPhoneStatusBar;
	}
	
	public Button getCloseButton() {
		return closeButton;
	}
	
	public void setCloseButton(Button closeButton) {
		this.closeButton = closeButton;
	}
	
	/** Specifies format of ad
	 * @param adType ad format
	 */
	public void setMadsAdType(String adType) {
		this.adType = adType;
		setAdtype(adType);
	}
	
	/**
	 * @return returns ad type
	 */
	public String getMadsAdType() {
		return this.adType;
	}
	
	/**
	 * Only acts for interstitials; hiding is posted to the handler, so the change runs on the
	 * handler's thread.
	 */
	@Override
	protected void InterstitialClose() {
		if( isInterstitial ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	@Override
	protected void AutoDetectParameters(Context context) {
		// Runs the core detection first, then fills only the request fields that are still null.
		super.AutoDetectParameters(context);
		
		if( adserverRequest != null ) {
			AutoDetectParameters detectParameters = AutoDetectParameters.getInstance();
			// Example: for the first view, the request and the singleton both lack a version, so
			// the literal goes to both; later views copy it from the singleton.
			if( adserverRequest.getSDKVersion() == null ) {
				if( detectParameters.getVersion() == null ) {
					try {
						String version = "4.3.13";
						if( version != null && version.length() > 0 ) {
							adserverRequest.setSDKVersion(version);
							detectParameters.setVersion(version);
						}
					} catch( Exception ex ) {
						Log.e("MRAID", "sdkversion " + ex.getMessage());
					}
				} else {
					adserverRequest.setSDKVersion(detectParameters.getVersion());
				}
			}
			
			if( adserverRequest.getUseragent() == null ) {
				if( detectParameters.getUa() == null ) {
					// An empty or null user agent is not stored, so the next view tries again.
					String ua = getSettings().getUserAgentString();
					if( ua != null && ua.length() > 0 ) {
						adserverRequest.setUseragent(ua);
						detectParameters.setUa(ua);
					}
				} else {
					adserverRequest.setUseragent(detectParameters.getUa());
				}
			}
		}
	}
	
	/**
	 * Inner class holding overlay placement values, with defaults "center", "top" and a size of 0.
	 */
	public class OverlayConfig {
		String alignment = "center";
		String position = "top";
		Float width = 0.0f;
		Float height = 0.0f;
		
		public String getAlignment() {
			return alignment;
		}
		public void setAlignment(String alignment) {
			this.alignment = alignment;
		}
		
		public String getPosition() {
			return position;
		}
		public void setPosition(String position) {
			this.position = position;
		}
		
		public Float getWidth() {
			return width;
		}
		public void setWidth(Float width) {
			this.width = width;
		}
		
		public Float getHeight() {
			return height;
		}
		public void setHeight(Float height) {
			this.height = height;
		}
	}
	
	/**
	 * Replaces any existing config with a new one holding the defaults.
	 */
	public void initOverlayView() {
		overlayConfig = new OverlayConfig();
	}
	
	public OverlayConfig getOverlayConfig() {
		return overlayConfig;
	}
	
	public void setOverlayAlignment(String alignment) {
		// Each overlay setter creates the config lazily. Without a config, the getters return null
		// for text values and 0.0f for sizes.
		if( overlayConfig == null ) {
			overlayConfig = new OverlayConfig();
		}
		overlayConfig.setAlignment(alignment);
	}
	
	public String getOverlayAlignment() {
		return overlayConfig != null ? overlayConfig.getAlignment() : null;
	}
	
	public void setOverlayPosition(String position) {
		if( overlayConfig == null ) {
			overlayConfig = new OverlayConfig();
		}
		overlayConfig.setPosition(position);
	}
	
	public String getOverlayPosition() {
		return overlayConfig != null ? overlayConfig.getPosition() : null;
	}

	public void setOverlayWidth(Float width) {
		if( overlayConfig == null ) {
			overlayConfig = new OverlayConfig();
		}
		overlayConfig.setWidth(width);
	}
	
	public Float getOverlayWidth() {
		return overlayConfig != null ? overlayConfig.getWidth() : 0.0f;
	}
	
	public void setOverlayHeight(Float height) {
		if( overlayConfig == null ) {
			overlayConfig = new OverlayConfig();
		}
		overlayConfig.setHeight(height);
	}
	
	public Float getOverlayHeight() {
		return overlayConfig != null ? overlayConfig.getHeight() : 0.0f;
	}
}
