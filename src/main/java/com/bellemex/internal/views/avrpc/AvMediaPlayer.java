/*
 * Wraps one Android MediaPlayer in its own state machine and reports events to a single
 * WsVideoPlayerCallback. Each player is built and prepared asynchronously in createMediaPlayer.
 * Its listener then moves the state to PREPARED, FINISHED or ERROR. start, pause and stop move
 * between the other states, and every change goes through changeState so the callback hears it.
 * While playing, a background MediaObserver polls the position, and updateProgress hands it to the
 * main thread. The shouldPlayOnPrepared flag ties start() to the asynchronous prepare, so a start
 * requested before preparation finishes plays once the player is ready.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

@SuppressLint("NewApi")
public class AvMediaPlayer {
	private MediaPlayer mMediaPlayer;
	private WsVideoPlayerCallback serviceCallback;
	private MediaObserver observer;
	private Context context;
	private String url;
	private Surface surface;
	private WSMediaListener mediaListener;
	/**
	 * Null until the first changeState; start() with a player but no state does nothing.
	 */
	private PlayerState playerState;
	/**
	 * Set by start() when playback is wanted before the player is prepared; onPrepared consumes it
	 * by calling start() again and then clears it.
	 */
	private boolean shouldPlayOnPrepared = false;
	private boolean inForeground = false;

	public AvMediaPlayer(Context context) {
		this.context = context;
	}

	@SuppressLint("NewApi")
	public void initiatePlayerWithTextureSurface(Surface surface, String url, WsVideoPlayerCallback callback) {
			this.serviceCallback = callback;
			this.surface = surface;
			// == compares references, so the built player is reused only when the same String
			// object is passed again; it then gets the new surface and an immediate onPrepared.
			// Any other url, or a released player, is rebuilt.
			if(url == this.url && this.url != null) {
				this.url = url;
				if(mMediaPlayer != null) {
					mMediaPlayer.setSurface(this.surface);
					callback.onPrepared(mMediaPlayer);
				}
				else createMediaPlayer();
			}
			 else {this.url = url;
			 	createMediaPlayer();}
	}

	@SuppressLint("NewApi")
	public void initiatePlayerAudioOnly(String url, WsVideoPlayerCallback callback) {
		this.serviceCallback = callback;

			// Same reference test as the texture path, but the surface is left untouched.
			if(url != this.url) {
				this.url = url;
				createMediaPlayer();
			}
			else {
				this.url = url;
				if(mMediaPlayer != null) {
					callback.onPrepared(mMediaPlayer);
				}
				else createMediaPlayer();
			}
	}


	public void start() {
		// STOPPED while a player is still held: prepare it again and play once it is prepared.
		if(playerState == PlayerState.STOPPED &&  mMediaPlayer != null) {
			changeState(PlayerState.BUFFERING);
			mMediaPlayer.prepareAsync();
			shouldPlayOnPrepared = true;
		}
		else if( mMediaPlayer != null && (playerState == PlayerState.PAUSED || playerState == PlayerState.PREPARED || playerState == PlayerState.FINISHED)) {
			startThread();
			mMediaPlayer.start(); 
			if(serviceCallback != null) serviceCallback.onMediaStarting(); 
			changeState(PlayerState.PLAYING);
		}

		else if( mMediaPlayer == null) {
			shouldPlayOnPrepared = true;
			createMediaPlayer();
		}
	}

	private void changeState(PlayerState state) {
		playerState = state;
		if(serviceCallback != null) serviceCallback.onPlayerStateChanged(state);
	}

	public void pause() {
		if(mMediaPlayer != null && (playerState == PlayerState.PLAYING || playerState == PlayerState.PAUSED || playerState == PlayerState.FINISHED)) {
			mMediaPlayer.pause(); changeState(PlayerState.PAUSED); 
			
		}
		// The poller is cancelled even when the state check above skips the pause.
		if(observer != null) observer.cancel();;
	}

	void stop() {
		// The STOPPED check turns repeated calls into no-ops, so onMediaStopped fires once per
		// stop; the player is released, so a later start() rebuilds it.
		if(mMediaPlayer != null && playerState != PlayerState.STOPPED ) {
			if(observer != null) observer.cancel();
			doCleanUp();
			changeState(PlayerState.STOPPED);
			if(serviceCallback != null) serviceCallback.onMediaStopped();
		}
	}

	private void startThread() {
		// Cancel the old poller first; it exits after its current 250 ms sleep, so only one poller
		// keeps reporting.
		if(observer != null) observer.cancel();;
		observer = new MediaObserver();
		new Thread(observer).start();
	}
	@SuppressLint("NewApi")
	private void createMediaPlayer(){
		// Any previous player is released before a new one is built. Setup failures are logged,
		// the player is released, and the state moves to ERROR with an error callback.
		changeState(PlayerState.BUFFERING);
		doCleanUp();
		
		try {
			mMediaPlayer = new MediaPlayer();
			mediaListener = new WSMediaListener();
			Uri uri = Uri.parse(url);
			mMediaPlayer.setDataSource(context, uri );
			if(surface != null) mMediaPlayer.setSurface(surface);
			mMediaPlayer.setOnErrorListener(mediaListener);
			mMediaPlayer.setOnBufferingUpdateListener(mediaListener);
			mMediaPlayer.setOnCompletionListener(mediaListener);
			mMediaPlayer.setOnInfoListener(mediaListener);
			mMediaPlayer.setOnPreparedListener(mediaListener);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mMediaPlayer.prepareAsync();
			
		} catch (Exception e) {
				e.printStackTrace();
				// ERROR is set before cleanup so that doCleanUp skips stop() on the failed player.
				changeState(PlayerState.ERROR);
				doCleanUp();
				if(serviceCallback != null) serviceCallback.onMediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}
	
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	
	public void updateProgress( final double progress) {
		// Called from the poller thread; posting to the main looper makes onProgressChanged run on
		// the UI thread.
		Handler uiHandler = new Handler(context.getMainLooper());
		
		uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(serviceCallback != null) serviceCallback.onProgressChanged(progress);
				}
			});
	}
	
	/**
	 * The position is in milliseconds and goes straight to the platform player; setCurrentTime
	 * takes seconds instead.
	 */
	public void seekTo(int position) {
		if(mMediaPlayer != null) mMediaPlayer.seekTo(position);
	}
	
	
	public void onDestroy() {
		clearDisplay();
		doCleanUp();
	}
	
	/**
	 * Order is stop, reset, release, then drop the reference. Later calls see null and do nothing.
	 * A player in error can't stop (it throws), so it is only reset.
	 */
	private void doCleanUp() {
		if(mMediaPlayer != null) {
			if(playerState != PlayerState.ERROR) mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer = null;
		}
	}
	
	public int getDuration() {
		
		return mMediaPlayer.getDuration();
	}
	
	void clearDisplay() {
		if(mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
			mMediaPlayer.setSurface(null);
		}
		if(surface != null) surface.release();
	}

	public PlayerState getPlayerState() {
		return playerState;
	}
	
	// currentTime is in seconds
	public void setCurrentTime(int currentTime) {
		// Seconds become milliseconds: 12 becomes 12000.
		if(mMediaPlayer != null) 
			mMediaPlayer.seekTo(currentTime * 1000);
	}

	public void setVolume(float volume) {
		// Values outside 0..1 are ignored.
		if(volume >= 0 && volume <= 1) {
			AudioManager audio = (AudioManager) context
				    .getSystemService(Context.AUDIO_SERVICE);
			
			int maxVolume = audio.getStreamMaxVolume( 
				    AudioManager.STREAM_MUSIC );
			// Sets the device music stream, not just this player: a maximum of 15 and a volume of
			// 0.5 give 7 after truncation. Flag 0 shows no volume UI.
			int setVolume = (int) (maxVolume * volume);
			audio.setStreamVolume(
					AudioManager.STREAM_MUSIC,
					setVolume,
					0 );
		}
		
	}

	public void switchSource(String mediaFile) {
		// Always rebuilds, even for the same url; playback begins on prepare only if
		// shouldPlayOnPrepared is already set.
		if(mediaFile != null) {
			url = mediaFile;
			createMediaPlayer();
			
		}
	}

	public void setState(PlayerState closed) {
		// Goes through changeState so the callback also hears states set from outside.
		changeState(closed);
	}
	
	public interface WsVideoPlayerCallback{
		public void onPrepared(MediaPlayer mp);
		public void onMediaStarting();
		public void onMediaCompleted() ;
		public void onProgressChanged(double progress);
		public void onMediaError(int what, int extra); 
		void onMediaStopped();
		public void onInitiated(MediaPlayer mp);
		public void onPlayerStateChanged(PlayerState state);
		public void onReadyStateChanged(ReadyState state);
	}
	
	// Polls the playback position every 250 ms and reports it in seconds
	private class MediaObserver extends Thread {
		boolean shouldStop = false;
		@Override
		public void run() {
			

			// The loop runs while it is not cancelled, a player exists and the state is not
			// STOPPED, FINISHED or ERROR. The test comes after each sleep, so a cancel takes
			// effect within 250 ms.
			while (( !inForeground && mMediaPlayer != null) && !shouldStop && playerState != PlayerState.STOPPED && playerState != PlayerState.FINISHED && playerState!= PlayerState.ERROR ) {
				try {
					
					// A local copy makes the null check and getCurrentPosition use the same object
					// while another thread may clear the field. Milliseconds become seconds: 1500
					// gives 1.5.
					MediaPlayer player = mMediaPlayer;
					if(player == null) break;
					updateProgress(player.getCurrentPosition() / 1000d);
					
				} catch (IllegalStateException e) {
					// A released player throws here; the loop then ends after the next sleep.
					shouldStop = true;
					e.printStackTrace();
					
				}
				try {
					Thread.sleep(250);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
			}
		}
		
		public void cancel() {
			shouldStop = true;
		}
		
	}
	 
	
	private class WSMediaListener implements MediaPlayer.OnCompletionListener,
													MediaPlayer.OnPreparedListener,
													MediaPlayer.OnBufferingUpdateListener,
													MediaPlayer.OnErrorListener,
													MediaPlayer.OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Returning false marks the info as unhandled.
			return false;
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// ERROR is set first so that onDestroy's cleanup skips stop(); returning true keeps
			// the platform from also calling onCompletion.
			changeState(PlayerState.ERROR);
			onDestroy(); 
			serviceCallback.onMediaError(what, extra);
			return true;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			// FINISHED ends the poller loop, and start() can replay from this state.
			changeState(PlayerState.FINISHED);

			serviceCallback.onMediaCompleted();
		}

		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
			changeState(PlayerState.PREPARED);
			// Listeners hear readiness before any automatic start; the flag is cleared only after
			// that start() returns.
			serviceCallback.onReadyStateChanged(ReadyState.EVERYTHING);
			serviceCallback.onPrepared(mMediaPlayer);
			if(shouldPlayOnPrepared) {
				start(); shouldPlayOnPrepared = false;
			}
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
		
	}
	
	

}
