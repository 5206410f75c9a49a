/*
 * Drives one audio or video playback instance by linking an AvMediaPlayer to an optional
 * WsVideoView inside an ad-space layout, and forwards player events to an InstanceEventCallback.
 * Calls such as play, setCurrentTime, setMediaVolume and setFullscreen act at once when the cached
 * state allows. Otherwise they store the request in fields that MediaPlayerCallbacks.onPrepared
 * applies later. The state field is written only by onPlayerStateChanged, so every state check
 * reads the last state the player reported. VideoViewListener turns view events into player calls,
 * and fullscreen moves the view between the layout and a FullScreenDialog.
 */
package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellemex.adspace.MediaType;
import com.bellemex.internal.managers.ModalWindowManager;

import java.util.HashMap;

public class AvController {
	private static final String TAG = "AVPlayer";
	private String source, providerIconSource, title;
	private Context context;
	private Surface surface;
	private AvMediaPlayer avMediaPlayer;
	private RelativeLayout adspaceLayout;
	private WsVideoView videoView;
	private VideoViewListener videoViewListener;
	private Dialog dialog;
	private AvPlayerStateHandler avPlayerStateHandler;
	
	/**
	 * -1 means no pending delay; createVideoView applies a stored value to the new view and resets
	 * it to -1.
	 */
	private int closableDelay = -1;
	/**
	 * -1 means unset; a volume given before any player exists waits here until onPrepared applies
	 * and resets it.
	 */
	private float volume = -1;
	/**
	 * Pending seek position, -1 when none; stop and close discard it, onPrepared seeks to it
	 * truncated to int.
	 */
	private float shouldSeekTo = -1;
	private int videoHeight, videoWidth;
	/**
	 * fullscreenWhenReady, playWhenPrepared, playAfterFullscreenSwitch and
	 * wasPlayingWhenGoingToBackground are all read and reset in onPrepared;
	 * closeCalledInFullscreenMode tells the dialog close callback not to put the view back into
	 * the layout.
	 */
	private boolean showFullscreenButton = true,
					showControls = true,
					showCloseButton = true,
					fullscreenWhenReady = false, adspacePaused = false, wasPlayingWhenGoingToBackground = false, 
					closeCalledInFullscreenMode = false, playAfterFullscreenSwitch = false, surfaceActive = false,
					playWhenPrepared = false, inFullscreen = false;
	
	private MediaPlayerCallbacks serviceCallback = new MediaPlayerCallbacks();
	/**
	 * Null until the first onPlayerStateChanged call.
	 */
	private PlayerState state;
	public interface InstanceEventCallback {
		public void onEvent(String eventName, Object eventData);
	}
	private InstanceEventCallback eventCallback;

	/**
	 * UNDEFINDED means toggle and is what the view's expand button sends.
	 */
	private enum FullscreenState {
		UNDEFINDED, FULLSCREEN, DEFAULT
	}
	
	public AvController(InstanceEventCallback eventCallback) {
		this.eventCallback = eventCallback;
	}

    /**
     * Ignored while the cached state is CLOSED. With a layout it builds a video view whose surface
     * later initiates the player; without one it starts audio-only playback of the stored source,
     * so setSource should be called first. The AvMediaPlayer is created once and reused on later
     * calls.
     */
    public void initialize(Context context, RelativeLayout adspaceLayout, int height, int width) {
    	if(state == null || state != PlayerState.CLOSED) {
	    	this.context = context;
	    	this.videoHeight = height;
	    	this.videoWidth = width;
	    	if (avMediaPlayer == null) {
	    		avMediaPlayer = new AvMediaPlayer(context);
			}
	        if (adspaceLayout != null) {
	        	this.adspaceLayout = adspaceLayout;
	        	createVideoView(height);
	        }
	        else {
	        	avMediaPlayer.initiatePlayerAudioOnly(this.source, 
	        			serviceCallback);
	        }
    	}
    }
    
    /**
     * closeVideoView tears down any existing view and leaves fullscreen if a dialog is open, so a
     * live fullscreen mode is first kept as fullscreenWhenReady to reopen it later. Settings
     * stored while no view existed (title, closable delay, provider icon, control and button
     * visibility) are pushed into the new view, which shows buffering until onPrepared clears it.
     */
    private WsVideoView createVideoView(int height) {
		if (inFullscreen) {
			this.fullscreenWhenReady = true;
		}
    	closeVideoView();
    	videoView = new WsVideoView(this.context);
    	if (this.title != null) {
    		videoView.setTitle(this.title);
    	}
    	videoViewListener = new VideoViewListener();
    	videoView.setListener(videoViewListener);
	    if (closableDelay != -1) {
	       	videoView.setClosableDelay(closableDelay);
	       	closableDelay = -1;
	    }
	    if (providerIconSource != null) {
	       	videoView.setProvicerIcon(providerIconSource);	
	    }
	    videoView.setMediaPlayer(avMediaPlayer);
	    videoView.setVideoHeight(height);
		adspaceLayout.addView(videoView);
		videoView.initiate();
		videoView.toggleControlsVisiblity(showControls);
		videoView.showCloseButton(showCloseButton);
		videoView.showFullscreenButton(showFullscreenButton);
		videoView.setBuffering(true);
    	return videoView;
    }
    
    public WsVideoView getVideoView() {
    	return videoView;
    }
    
    /**
     * The player is paused only when the last reported state is PLAYING, but an existing view is
     * told to pause regardless.
     */
    public void pause() {
    	if (avMediaPlayer != null && state == PlayerState.PLAYING) {
    		avMediaPlayer.pause();
		}
    	if (videoView != null) {
    		videoView.pause();
		}
    }
    
    /**
     * Clears the display only while a surface is active; surfaceDestroyed clears it too.
     */
    public void onPause() {
    	if (avMediaPlayer != null && surfaceActive) {
    		avMediaPlayer.clearDisplay();
    	}
    }
    
    public void adSpaceResumed() {
    	adspacePaused = false;
    	// Resumes, if it was playing when the ad space paused, when there is no view (audio only)
    	// or the view's surface is live; with a view but no surface, playback waits for surfaceCreated.
    	if ((surfaceActive && videoView != null) || videoView == null) {
    		if (state == PlayerState.PAUSED && wasPlayingWhenGoingToBackground) {
    			wasPlayingWhenGoingToBackground = false;
        		play();
    		}
    	}
    }
    
    /**
     * Remembers whether playback was running so adSpaceResumed or onPrepared can restart it.
     */
    public void adSpacePaused() {
    	adspacePaused = true;
    	if (state != null && state == PlayerState.PLAYING) {
    		wasPlayingWhenGoingToBackground = true;
    	}
    	pause();
    }
    
    /**
     * True while a play request is waiting for the player to be prepared.
     */
    public boolean getFlagForAutoplay() {
    	return this.playWhenPrepared;
    }
    
    /**
     * Pauses and rewinds to 0 and drops any pending seek; unlike close, the view stays attached.
     */
    public void stop() {
    	if (avMediaPlayer != null) {
    		avMediaPlayer.pause();
    		avMediaPlayer.seekTo(0);
		}
    	shouldSeekTo = -1;
    }
    
    /**
     * After the player is set to CLOSED, initialize ignores calls once that state is cached.
     */
    public void close() {
    	if (avMediaPlayer != null) {
    		avMediaPlayer.pause();
    		avMediaPlayer.seekTo(0);
		}
    	shouldSeekTo = -1;
    	closeVideoView();
    	if (avMediaPlayer != null) {
    		avMediaPlayer.setState(PlayerState.CLOSED);
    	}
    }
    
    /**
     * Nulling the player makes later calls skip it; a following initialize creates a new one.
     */
    public void destruct() {
    	if (avMediaPlayer != null) {
    		avMediaPlayer.stop();
    		avMediaPlayer.onDestroy();
    		avMediaPlayer = null;
		}
    	closeVideoView();
    }
    
    /**
     * In fullscreen the view sits in the dialog, so the dialog is cancelled and
     * closeCalledInFullscreenMode marks the close; otherwise the view is removed from the layout
     * only if it is currently a child of it.
     */
    private void closeVideoView() {
    	if (videoView != null) {
    		videoView.stop();
    		if (dialog != null) {
    			this.closeCalledInFullscreenMode = true;
    			setVideoModeDefault();
    		}
    		else {
				try {
					if (adspaceLayout != null && videoView != null && adspaceLayout.indexOfChild(videoView) != -1) {
						adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));				
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
    		}
		}
    }
    
    public void play() {
    	// A stopped view may sit under another parent, so it is detached from there and added back
    	// to the ad-space layout.
    	if (state == PlayerState.STOPPED && (adspaceLayout != null) && videoView != null) {
    		// Re-attach the stopped video view to the ad space layout
    		ViewGroup parent = (ViewGroup)this.videoView.getParent();
    		if (parent != null) {
    			parent.removeView(this.videoView);
    		}
    		adspaceLayout.addView(videoView);
    	}
    	if (videoView != null) {
    		toggleVideoViewVisibility(true);
    	}
    	// Only a prepared, paused or finished player can start; in any other state the request is
    	// remembered and carried out by onPrepared.
    	if (avMediaPlayer != null && (state == PlayerState.PREPARED || state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
    		avMediaPlayer.start();
    		// The view is told to play only after surfaceCreated has stored a surface.
    		if (videoView != null && surface != null) {
    			videoView.play();
    		}
    		// A fullscreen request saved before playback could start is retried here and then
    		// cleared.
    		if (fullscreenWhenReady) {
    			setFullscreen(true);
    			fullscreenWhenReady = false;
			}
    	} 
    	else {
    		playWhenPrepared = true;
    	}
    }
    
    /**
     * Reads the player's own state, not the cached state field; null when no player exists.
     */
    public PlayerState getPlayerState() {
    	return avMediaPlayer != null ? avMediaPlayer.getPlayerState() : null;
    }
    
    /**
     * AUDIO whenever no view exists, which is the audio-only path of initialize.
     */
    private MediaType getMediaType() {
    	return videoView != null ? MediaType.VIDEO : MediaType.AUDIO;
    }
    
	/**
	 * Hiding uses INVISIBLE, so the view keeps its layout space but stops taking focus and clicks;
	 * showing re-applies the stored height and width.
	 */
	private void toggleVideoViewVisibility(boolean show) {
		if (show) {
			videoView.setVisibility(View.VISIBLE);
			videoView.changeHeight();
			videoView.updateVideoSize(this.videoHeight, this.videoWidth, false);
			videoView.requestLayout();
		}
		else
        {
           videoView.setVisibility(View.INVISIBLE);
        }
        videoView.setFocusable(show);
        videoView.setClickable(show);
        videoView.setFocusableInTouchMode(show);
    }
	
    /**
     * Fullscreen is entered only in PLAYING, PAUSED or FINISHED. FULLSCREEN in any other state, or
     * while already fullscreen, only sets fullscreenWhenReady. UNDEFINDED toggles and falls back
     * to default when not in one of those states. DEFAULT leaves fullscreen only in one of those
     * states.
     */
    private void showFullscreen(FullscreenState fullscreenState) {
    	switch (fullscreenState) {
		case DEFAULT:
			if (inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || 
					state == PlayerState.FINISHED)) {
				setVideoModeDefault();
			}
			break;
		case UNDEFINDED:
			if (inFullscreen || !(state == PlayerState.PLAYING || state == PlayerState.PAUSED || 
					state == PlayerState.FINISHED)) {
				setVideoModeDefault();
			}
			else {
				setVideoModeFullscreen();
			}
			break;
		case FULLSCREEN:
			if (!inFullscreen && (state == PlayerState.PLAYING || state == PlayerState.PAUSED || 
					state == PlayerState.FINISHED)) {
				setVideoModeFullscreen();
			}
			else {
				this.fullscreenWhenReady = true;
			}
			break;
		}
    }
    
    /**
     * Dropping the dialog reference makes closeVideoView treat the view as being in the layout
     * again.
     */
    private void setVideoModeDefault() {
		this.inFullscreen = false;
    	if(dialog != null){
    		dialog.cancel();
    		dialog = null;
		}
    }

	/**
	 * Moves the view from the layout into a FullScreenDialog, clears the display and pauses the
	 * player. playAfterFullscreenSwitch records whether it was PLAYING so that onPrepared can
	 * resume it; for example, switching while PLAYING sets it to true.
	 */
	private void setVideoModeFullscreen() {
		this.inFullscreen = true;
		dialog = new FullScreenDialog(context, videoView, true, videoViewListener, this,
                new FullScreenDialog.DialogCallback() {
                        // Repeats the opening steps: clears the display, records whether it was
                        // playing, pauses and detaches the view. Unless closeVideoView caused the
                        // close, the view is re-added to the layout at the stored height and
                        // re-initiated, and a fullscreen false event is sent.
                        @Override
                        public void onDialogClose(boolean shouldPauseAllPlayers) {
                        	AvController.this.inFullscreen = false;
                                ModalWindowManager.getInstance().onModalDismissed();
								ViewGroup parent = (ViewGroup) videoView.getParent();

                                if(avMediaPlayer != null) {
                                    avMediaPlayer.clearDisplay();
                                }
                                if (state == PlayerState.PLAYING) {
                                	playAfterFullscreenSwitch = true;
								}
                                else {
                                	playAfterFullscreenSwitch = false;
                                }
                                if(avMediaPlayer != null) {
                                    avMediaPlayer.pause();
                                }
                                // A failed detach, such as when the view has no parent, is
                                // ignored.
                                try {
                                    parent.removeViewAt(parent.indexOfChild(videoView));
                                } catch (Exception e) {
                                }   
								if (AvController.this.closeCalledInFullscreenMode) {
                                	AvController.this.closeCalledInFullscreenMode = false;
                                }
                                else {
	                            	adspaceLayout.addView(videoView);
	    							videoView.setVideoHeight(videoHeight);
	    							videoView.initiate();
	                            	eventCallback.onEvent("fullscreen", false);
								}
	                            videoView.setFullscreenStatus(false);
                        }

                        @Override
                        public void onDialogCreated() {
                                eventCallback.onEvent("fullscreen", true);
                                videoView.setFullscreenStatus(true);
                        }
                });

		if (avMediaPlayer != null) {
			avMediaPlayer.clearDisplay();
		}
		if (state == PlayerState.PLAYING) {
			playAfterFullscreenSwitch = true;
		}
		else {
			playAfterFullscreenSwitch = false;
		}
		if (avMediaPlayer != null) {
			avMediaPlayer.pause();
		}
		adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));
		dialog.show();

        // Paired with onModalDismissed in onDialogClose.
        ModalWindowManager.getInstance().onModalPresenting();
	}
    
    /**
     * A new source while PLAYING asks for autoplay once it is prepared; the source only takes
     * effect on the next initialize or surfaceCreated.
     */
    public void setSource(String source) { 
        if (source == null) {
            throw new IllegalArgumentException("Source cannot be null!");
        }
        if (state == PlayerState.PLAYING) {
        	playWhenPrepared = true;
        }
        this.source = source;
    }

    /**
     * The int cast truncates fractions, so 12.7 seeks to 12; outside PREPARED, PLAYING and PAUSED
     * the value waits in shouldSeekTo.
     */
    public void setCurrentTime(float currentTime) {
        if (currentTime < 0) {
            throw new IllegalArgumentException("Current time can't be less than zero");
        }
        if (avMediaPlayer != null && (state == PlayerState.PREPARED || state == PlayerState.PLAYING || state == PlayerState.PAUSED)) {
        	avMediaPlayer.setCurrentTime((int) currentTime);	
		}
        else {
        	shouldSeekTo = currentTime;
        }
    } 

    /**
     * Stored so a view built later by createVideoView gets the same setting; the close and
     * fullscreen button setters follow the same pattern.
     */
    public void controlsVisibility(boolean controlsVisibility) {
    	showControls = controlsVisibility;
        if (videoView != null) {
            videoView.toggleControlsVisiblity(controlsVisibility);
        }
    }
    
    public void showCloseButton(boolean show) {
    	this.showCloseButton = show;
        if (videoView != null) {
            videoView.showCloseButton(show);
        }
    }
    
    public void showFullscreenButton(boolean show) {
    	this.showFullscreenButton = show;
    	if (videoView != null) {
    		videoView.showFullscreenButton(show);
    	}
    }
    
    public void setFullscreen(boolean fullscreenMode) {
    	if (fullscreenMode) {
    		showFullscreen(FullscreenState.FULLSCREEN);    	
    	}
    	else {
    		showFullscreen(FullscreenState.DEFAULT);    	    		
    	}
    }
    
    public void setProvicerIcon(String src) {
        if (src == null) {
            throw new IllegalArgumentException("Source cannot be null!");
        }
        this.providerIconSource = src;
    	if (videoView != null) {
    		videoView.setProvicerIcon(src);
    	}      
    }

    /**
     * Accepts 0 to 1 inclusive; the value goes straight to an existing player and is otherwise
     * kept for onPrepared.
     */
    public void setMediaVolume(float media_volume) {
        if (media_volume < 0 || media_volume > 1) {
            throw new IllegalArgumentException("Volume value has to be between 0 and 1");
        }
        if (avMediaPlayer != null) {
        	avMediaPlayer.setVolume(media_volume);
		}
        else {
        	volume = media_volume;
        }   
    }
    /**
     * No range check; without a view the delay waits for createVideoView, which applies any value
     * but -1.
     */
    public void setClosableDelay(int delay) {
        if (videoView != null) {
            videoView.setClosableDelay(delay);
        } 
        else {
            closableDelay = delay;
        }
    }
    public void setTitle(String title) {
        if (title == null) {
            throw new IllegalArgumentException("Title cannot be null!");
        }
        this.title = title;
        if (videoView != null) {
        	videoView.setTitle(title);
        }
    }
    public void setAvListener(AvPlayerStateHandler avPlayerStateHandler) {
    	this.avPlayerStateHandler = avPlayerStateHandler;
    }
    private class VideoViewListener implements WsVideoView.VideoViewCallbacks {
    	/**
    	 * surfaceActive is set in every case, but the player is initiated on the surface only
    	 * while the ad space is not paused. The view is then shown only if a play request is
    	 * pending.
    	 */
    	@Override
		public void surfaceCreated(Surface surface) {
    		surfaceActive = true;
	    	if (!adspacePaused) {
	    		if (playWhenPrepared) {
	        		toggleVideoViewVisibility(true);
			    }
	    		else {
					toggleVideoViewVisibility(false);
	    		}
	    		AvController.this.surface = surface;  
		        if (avMediaPlayer != null && !adspacePaused) {
		        	avMediaPlayer.initiatePlayerWithTextureSurface(AvController.this.surface, AvController.this.source, serviceCallback);	            
		        }
	    	}
		}
		/**
		 * Starts the player directly, without the state check that play() applies.
		 */
		@Override
		public void playClicked() {
			if (avMediaPlayer != null) {
				avMediaPlayer.start();
			}
			if (videoView != null) {
				videoView.userInitiatedPlay();
			}
		}
		@Override
		public void pauseClicked() {
			pause();
		}
		/**
		 * Sends CLOSED as the enum itself, while onPlayerStateChanged sends state names as
		 * strings.
		 */
		@Override
		public void closeClicked() {
			AvController.this.close();
			eventCallback.onEvent("state", PlayerState.CLOSED);
		}
		@Override
		public void providerIconClicked() {
			eventCallback.onEvent("iconTap", null);
		}
		@Override
		public void expandButtonClicked() {
			showFullscreen(FullscreenState.UNDEFINDED);
		}
		/**
		 * The touch point is sent as a map with keys x and y.
		 */
		@Override
		public void videoTouched(float X, float Y) {
			HashMap<String, Float> coordinatesMap = new HashMap<String, Float>();
			coordinatesMap.put("x", X);
			coordinatesMap.put("y", Y);
			eventCallback.onEvent("videoTap", coordinatesMap);
		}
		@Override
		public void surfaceDestroyed(SurfaceTexture surface) {
         	if(avMediaPlayer != null) {
               	avMediaPlayer.clearDisplay();
           	}
			surfaceActive = false;
		}
    }

	/**
	 * Receives player events; onPrepared is where deferred requests are applied.
	 */
	private class MediaPlayerCallbacks implements AvMediaPlayer.WsVideoPlayerCallback {
		/**
		 * Applies the stored volume and seek, then calls play once if any of the three play flags
		 * is set, clearing them all. For example, playWhenPrepared and
		 * wasPlayingWhenGoingToBackground both true still give one play call. A pending fullscreen
		 * request runs after that, and the duration event is sent last.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (videoView != null) {
				videoView.onServicePrepared(mp);
				videoView.setBuffering(false);
			}			
			if(volume != -1){
				avMediaPlayer.setVolume(volume);
				volume = -1;
            }
            if(shouldSeekTo != -1){
            	avMediaPlayer.seekTo((int) shouldSeekTo);
            	shouldSeekTo = -1;
            }
        	boolean needsToPlay = false;
        	if (playAfterFullscreenSwitch) {
        		needsToPlay = true;
            	playAfterFullscreenSwitch = false;
        	}
            if (playWhenPrepared) {
            	needsToPlay = true;
            	playWhenPrepared = false; 
            }
            if (wasPlayingWhenGoingToBackground) {
            	needsToPlay = true;
            	wasPlayingWhenGoingToBackground = false;
            }
            if (needsToPlay) {
            	play();
            }
			if (fullscreenWhenReady) {
				fullscreenWhenReady = false;
				setFullscreen(true);
			}
            eventCallback.onEvent("duration", avMediaPlayer.getDuration());
		}

		@Override
		public void onProgressChanged(double progress) {
			eventCallback.onEvent("currentTime", (float)progress);
			if (videoView != null) {
				videoView.onProgressChanged(progress);
			}
		}

		@Override
		public void onInitiated(MediaPlayer mMediaPlayer) {
			if (videoView != null) {
				videoView.onServiceInitiated(mMediaPlayer);
			}
		}

		/**
		 * The listener gets the event before the cached state and the view are updated.
		 */
		@Override
		public void onPlayerStateChanged(PlayerState newState) {
			eventCallback.onEvent("state", newState.toString());
            state = newState;
            if (videoView != null) {
            	videoView.updatePlayerState(newState);
            }
		}

		@Override
		public void onReadyStateChanged(ReadyState newState) {
			eventCallback.onEvent("readyState", newState.toString());
		}

		/**
		 * The error event carries domain 20, the player's what value as code, and extra inside the
		 * message.
		 */
		@Override
		public void onMediaError(int what, int extra) {
		    inFullscreen = false;
            setFullscreen(false);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("domain", 20);
			map.put("code", what);
			map.put("name", "Media error");
			map.put("message", "Extra code: " + extra);
			eventCallback.onEvent("error", map);
		}

		/**
		 * These notify the optional AvPlayerStateHandler, tagged VIDEO or AUDIO by whether a view
		 * exists.
		 */
		@Override
		public void onMediaStarting() {
			if(avPlayerStateHandler != null){
				avPlayerStateHandler.onMediaStarting(getMediaType());
			}			
		}
		@Override
		public void onMediaCompleted() {
			if(avPlayerStateHandler != null){
				avPlayerStateHandler.onMediaCompleted(getMediaType());
			}
		}
		@Override
		public void onMediaStopped() {
			if(avPlayerStateHandler != null){
				avPlayerStateHandler.onMediaStopped(getMediaType());	
			}			
		}

	}

}
