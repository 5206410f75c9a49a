/*
 * Plays one audio source at a time through a single Android MediaPlayer, reading a locally cached
 * file when one exists and streaming the URI otherwise. play sets the data source and prepares
 * asynchronously, then onPrepared seeks to the saved position, starts playback and reports onStart
 * to the listener. pause saves the position that resume seeks back to. stop, completion and errors
 * release the player and null it, so a later play builds a fresh one through initAudioPlayer. Most
 * entry points lock on the instance, and an optional notification manager receives started, paused
 * and played-to-end events.
 */
package com.bellemex.internal.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	private static final String LOG = AudioPlayer.class.getSimpleName();

	private MediaPlayer mediaPlayer;
	private Context audioContext;
	private AdMediaPlayerListener audioPlayerListener;
	private boolean isBuffering = false;
	private boolean isPlayingFromCache = false;
	private String audioSrc;
	private int currentPosition = 0;
	private int audioDuration = 0;
	private FileInputStream fileInputStream;
	private WSNotificationManager notificationManager;

	public AudioPlayer(Context context) {
		this.audioContext = context;
		initAudioPlayer();
	}

	private void initAudioPlayer() {
		// Does nothing while a player exists. When a player is rebuilt, audioSrc is cleared so
		// play does not compare against the old source.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			audioSrc = null;
		}
	}

	public synchronized void initNotificationManager(String uuid, String sid,
													 String reqId,
													 String adId,
													 String mediaName,
													 boolean isRegulatedModeEnabled) {
		notificationManager = new WSNotificationManager(uuid,
				sid,
				reqId,
				adId,
				mediaName, isRegulatedModeEnabled);
	}

	public synchronized void setMediaPlayerListener(AdMediaPlayerListener adMediaPlayerListener) {
		this.audioPlayerListener = adMediaPlayerListener;
	}

	public synchronized void play(String audioSrc, String mediaName) {
		if (mediaPlayer != null) {
			try {
				// If we are currently playing or hold another source - stop and return to
				// initialized state so that we can start playing the new audio
				if (isPlaying() || (this.audioSrc != null && !this.audioSrc.equalsIgnoreCase(audioSrc))) {
					// stop releases and nulls the player, resets currentPosition to 0 and fires
					// onStop. A new player is then built, so the recursive call sees nothing
					// playing and a null audioSrc, and falls through to set the source.
					stop();
					initAudioPlayer();
					play(audioSrc, mediaName);
					return;
				}

				// Set the new audio source
				this.audioSrc = audioSrc;
				
				// A cached copy is preferred, and isPlayingFromCache is later passed to the
				// listener's onStart.
				File cachedFile = IOUtils.getCachedFile(audioContext, audioSrc);
				if (cachedFile == null || !cachedFile.exists()) {
				  // Set the new audio source
          setDataSourceUri(Uri.parse(audioSrc));
          isPlayingFromCache = false;
				} else {
				  // Set the new audio source
	        setDataSourceFile(cachedFile);
	        isPlayingFromCache = true;
				}		
				// Prepare audio player to start streaming in async manner
				mediaPlayer.prepareAsync();
				
				// Trigger WS event that the audio started to play
				if (notificationManager != null) {
					// Sent as soon as prepareAsync returns, before onPrepared has actually started
					// playback.
					notificationManager.notifyAudioStarted();
				}
			} catch (Exception e) {}
		} else {
			// The player is null after stop, completion or error. A new one is built and the call
			// retried, which then takes the non-null branch.
			initAudioPlayer();
			play(audioSrc, mediaName);
		}
	}

	public synchronized void pause(String audioSrc) {
		if (mediaPlayer != null) {
			try {
				// An empty source stops playback entirely. A non-empty one pauses only if it
				// matches the current source, ignoring case.
				if (audioSrc.length() != 0) {
					// Check if we received pause request for our audio player only.
					if (this.audioSrc != null
							&& this.audioSrc.equalsIgnoreCase(audioSrc)) {
						mediaPlayer.pause();
						// The saved position is read by resume and also by onPrepared if the
						// player is prepared again.
						currentPosition = getCurrentPosition();
						if (notificationManager != null) {
							notificationManager.notifyAudioPaused(currentPosition);
						}
					}
				} else {
					stop();
				}
			} catch (IllegalStateException e) {
			}
		}
	}

	public synchronized void resume(String audioSrc) {
		if (mediaPlayer != null) {
			try {
				if (this.audioSrc != null
						&& this.audioSrc.equalsIgnoreCase(audioSrc)
						&& !mediaPlayer.isPlaying()) {
					// resume acts only on a saved position above zero. After stop or completion
					// the position is 0, so resume does nothing.
					if (this.currentPosition > 0) {
						mediaPlayer.seekTo(currentPosition);
						mediaPlayer.start();
					}
				}
			} catch (Exception e) {}
		}
	}

	public synchronized void stop() {
		// The player is released before the cached file stream, whose descriptor it was reading,
		// is closed. Only then is the listener told.
		releaseMediaPlayer();
		closeFileInputStream();
		this.publishAudioStoped();
	}

	public synchronized void reset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
	}

	public synchronized int getDuration() {
		if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		} else {
			return 0;
		}
	}

	public synchronized int getCurrentPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	public synchronized boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		} else {
			return false;
		}
	}

	public synchronized boolean isBuffering() {
		return isBuffering;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		synchronized (this) {
			// Set the saved audio current position to the new media player
			player.seekTo(currentPosition);
			player.start();
			publishAudioStarted();
			// The duration is kept because publishAudioCompleted releases the player before
			// onCompletion sends its notification.
			audioDuration = player.getDuration();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (this) {
			// This stops and releases the player, so the notification below relies on the stored
			// audioDuration.
			publishAudioCompleted();
			if (notificationManager != null) {
				notificationManager.notifyAudioPlayedToEnd(audioDuration);
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		synchronized (this) {
			publishAudioCompleted();
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			// onInfo does not lock, and the flag is read through isBuffering().
			this.isBuffering = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			this.isBuffering = false;
		}
		return false;
	}

	private void releaseMediaPlayer() {
		synchronized (this) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// The position is reset so the next prepared player starts from zero.
			currentPosition = 0;
		}
	}

	private void publishAudioCompleted() {
		try {
			// If the player is already null, stop throws and the catch skips the release. The
			// listener is still notified.
			mediaPlayer.stop();
			releaseMediaPlayer();
		} catch (Exception e) {
			//Media player has been already released.
		}
		if (this.audioPlayerListener != null) {
			this.audioPlayerListener.onComplete();
		}
	}

	private void publishAudioStarted() {
		if (this.audioPlayerListener != null) {
			this.audioPlayerListener.onStart(isPlayingFromCache);
		}
	}

	private void publishAudioStoped() {
		if (this.audioPlayerListener != null) {
			this.audioPlayerListener.onStop();
		}
	}

	private void setDataSourceFile(File audioFile) throws IOException {
		// Set audio source to be read from cache.
		fileInputStream = new FileInputStream(audioFile);
		// The stream is kept in a field so stop can close it through closeFileInputStream.
		mediaPlayer.setDataSource(fileInputStream.getFD());
	}

	private void setDataSourceUri(Uri audioUri) throws IOException {
		// Set audio source to be streamed from Web.
		mediaPlayer.setDataSource(audioContext, audioUri);
	}

	private void closeFileInputStream() {
		if (fileInputStream != null) {
			try {
				fileInputStream.close();
				// The field is cleared only when the close succeeds.
				fileInputStream = null;
			} catch (IOException ignoreException) {}
		}
	}
}
