/*
 * Declares what an ad view must offer to the bridge classes. It covers geometry and visibility
 * queries that mirror Android View getters, posting work to the view, and state reporting both as
 * a String and as the ViewState enum. It also exposes the listeners for URL opening, expansion and
 * full-screen messages. The rest are actions such as resize, expand, map, video, audio and script
 * injection, plus methods for swapping the Context the view runs in.
 */
package com.evvario.mraid.interfaces;

import android.content.Context;

import com.evvario.mraid.jsbridge.OrmmaController;
import com.evvario.mraid.jsbridge.OrmmaDisplayController;
import com.evvario.mraid.jsbridge.listeners.AdExpandListener;
import com.evvario.mraid.jsbridge.listeners.OnMessageFullScreenListener;
import com.evvario.mraid.jsbridge.listeners.ShouldOpenUrlListener;

public interface AdViewCoreInterface {

    public Context getAdContext();

    public boolean post(Runnable action);

    public void close();

    public void showAdView();

    public void resize(int width, int height);

    public int getWidth();

    public int getHeight();

    public int getLeft();

    public int getTop();

    public int getRight();

    public int getBottom();

    public int getVisibility();

    public boolean isInterstitial();

    public boolean isExpandInActivity();

    public boolean getInternalBrowser();

    public String getPlacementId();

    public String getState();

    public OrmmaDisplayController getDisplayController();

    public void getLocationInWindow(int[] location);

    public OnMessageFullScreenListener getOnMessageFullScreenListener();

    public ShouldOpenUrlListener getShouldOpenUrlListener();

    public void useCustomClose(boolean useCustomClose);

    public AdExpandListener getAdExpandListener();

    public ViewState getViewState();

    public void hide();

    /**
     * The typed state returned by getViewState, kept apart from the String returned by getState.
     */
    public enum ViewState {
        DEFAULT, RESIZED, EXPANDED, HIDDEN
    }
	public void ormmaEvent(String event, String args);
	
	//JS methods
	public void resizeMRaid2(int width, int height, int offsetX, int offsetY, boolean allowOffscreen, String customClosePosition, boolean mRaid2);

	/**
	 * Dimensions and Properties are types nested in OrmmaController.
	 */
	public void expand(OrmmaController.Dimensions dimensions, String URL, OrmmaController.Properties properties);

	public void openMap(String URL, boolean fullscreen);
	
	/**
	 * The media options arrive as separate flags, while the Dimensions carry the playback area.
	 */
	public void playVideo(String url, boolean audioMuted, boolean autoPlay, boolean controls, boolean loop,
			OrmmaController.Dimensions dimensions, final String audioBackup, final String stopEvents);

	public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean position, String startStyle, String stopStyle);
	
	public void injectJavaScript(String jscrpt);

	/**
	 * Takes no argument, so any context it restores must come from state held by the implementing
	 * class.
	 */
	public void restoreOriginalContext();
	
	public void switchContext(Context context);
	public void setContext(Context context);
}
