/*
 * Shows a video ad on a TextureView with a header, a footer bar, a centre play button and a
 * buffering spinner, and reports user actions to a VideoViewCallbacks owner. initiate builds the
 * view tree and stores references to its children, so the methods that use those views need
 * initiate to have run first. The owner pushes state in through updatePlayerState, setBuffering,
 * onProgressChanged and play/pause/stop. ButtonHandler routes clicks by view id to the callbacks.
 * The flags controllersHidden, controlsVisible, animatingControls and isBuffering together decide
 * whether the slide and fade animations of the controls may start.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

public class WsVideoView extends FrameLayout {

	private VideoTouchListener touchListener;
	private TextureView textureView;

	private int videoHeight;
	private Context context;
	/**
	 * True once a hide animation has started and until a show animation starts. This is separate
	 * from controlsVisible, which the owner sets to switch the controls off entirely.
	 */
	private boolean controllersHidden = false;
	private static final long HIDE_CONTROLLERS_MILLISEC = 3000;
	private ImageView playButton;

	private RelativeLayout bottomBar;
	private ImageView providerIcon;
	private TextView providerText;
	/**
	 * Compared with the progress value in onProgressChanged, so it uses the same unit. With 0 the
	 * close button can appear on the first progress update.
	 */
	private int closeDelay = 0;
	private String providerTextString;
	private String providerIconString;
	private TextView closableTextView;
	private CustomProgressBar customProgressBar;
	private ImageView closeButton;
	private ImageView expandButton;
	private Surface surface;
	private TextView progressText;
	private boolean controlsVisible = true;
	/**
	 * Starts true, so animateHideControlls does nothing until setBuffering(false) has been called.
	 */
	private boolean isBuffering = true;
	private ProgressBar spinner;
	/**
	 * Cleared by animateHideControlls so that an auto-hide already queued by play() skips its
	 * hide.
	 */
	private boolean shouldAnimateAfterPlay = true;
	private PlayerState playerState;
	private AdAnimationController adAnimationController;
	/**
	 * The id given to the inner frame so that changeHeight can find it again.
	 */
	private int mainFrameId = 123324;
	/**
	 * Set for the length of a slide animation. While it is set, both animate methods ignore calls,
	 * so the show and hide animations cannot overlap.
	 */
	private boolean animatingControls;
	/**
	 * The same value appears as the first case in ButtonHandler, so a click on this view itself
	 * toggles the controls.
	 */
	private static final int VIDEO_VIEW_ID = 234523;
	private VideoViewCallbacks videoViewCallbacks;
	private AvMediaPlayer media;
	private LinearLayout bottomBarMaster;

	/**
	 * Builds no child views here; initiate creates them.
	 */
	public WsVideoView(Context context) {
		super(context);
		this.context = context;
		touchListener = new VideoTouchListener();

	}

	public void setListener(VideoViewCallbacks videoViewCallbacks) {
		this.videoViewCallbacks = videoViewCallbacks;
	}

	/**
	 * Informs the VideoView about changes of the player state.
	 * 
	 * @param state
	 */
	public void updatePlayerState(PlayerState state) {
		// Read by onServicePrepared and by the play-button case of ButtonHandler to choose between
		// play and pause.
		playerState = state;
	}

	public void setMediaPlayer(AvMediaPlayer mediaPlayer) {
		this.media = mediaPlayer;
	}

	public void setDialogCloseListener(CloseDialogListener listener) {
		this.dialogCloseListener = listener;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	private CloseDialogListener dialogCloseListener;

	public void initiate() {
		// Clears the children of an earlier call, so initiate can run again without stacking
		// duplicate frames.
		this.removeAllViews();
		FrameLayout frame = new FrameLayout(context);
		frame.setId(mainFrameId);

		com.bellemex.internal.views.avrpc.VideoLayoutCreator mMediaViewWindow;

		// =======================================================================
		// Layout creation
		RelativeLayout.LayoutParams paramsRela = new RelativeLayout.LayoutParams(
				1, 1);
		// The frame starts at 1x1 pixels. changeHeight later swaps these params for match-parent
		// ones.
		frame.setLayoutParams(paramsRela);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		View backgroundView = new View(context);
		backgroundView.setBackgroundColor(Color.BLACK);
		backgroundView.setLayoutParams(params);
		frame.addView(backgroundView);

		params = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		adAnimationController = new AdAnimationController();

		// Releases the drawing cache of the texture view from an earlier initiate before it is
		// replaced.
		if (textureView != null) {
			textureView.destroyDrawingCache();
		}
		textureView = new TextureView(context);
		textureView.setLayoutParams(params);
		textureView.setSurfaceTextureListener(new TextureListener());
		textureView.setOnTouchListener(touchListener);
		frame.addView(textureView);
		this.setId(VIDEO_VIEW_ID);
		// Gaining focus is treated as a click on the view.
		this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					WsVideoView.this.performClick();
				}
			}
		});
		this.setBackgroundColor(Color.BLACK);
		mMediaViewWindow = new com.bellemex.internal.views.avrpc.VideoLayoutCreator();
		frame.addView(mMediaViewWindow.createHeaderLayout(context));
		frame.addView(mMediaViewWindow.createFooterLayout(context));

		// =========================================================================
		// play-button
		frame.addView(mMediaViewWindow.createPlayButton(context));
		// buffering
		frame.addView(mMediaViewWindow.createBufferLoading(context));

		// ==========================================================================
		// Add reference for every element
		progressText = (TextView) frame.findViewById(2344653);
		// Each lookup assumes the layouts added above contain a view with that id. The play button
		// stays hidden until setBuffering(false), toggleControlsVisiblity(true) or a show
		// animation reveals it.
		playButton = (ImageView) frame.findViewById(2344651);
		playButton.setVisibility(View.GONE);
		ButtonHandler buttonhandler = new ButtonHandler();
		// The same handler serves this view and its buttons; it tells them apart by view id.
		this.setOnClickListener(buttonhandler);
		playButton.setOnClickListener(buttonhandler);

		customProgressBar = (CustomProgressBar) frame.findViewById(2344657);
		bottomBar = (RelativeLayout) frame.findViewById(2344656);
		closableTextView = (TextView) frame.findViewById(24344652);
		bottomBarMaster = (LinearLayout) frame.findViewById(2344659);

		providerIcon = (ImageView) frame.findViewById(234465347);
		providerIcon.setOnClickListener(buttonhandler);
		providerText = (TextView) frame.findViewById(234465348);
		providerText.setOnClickListener(buttonhandler);

		providerText.setText(providerTextString);
		spinner = (ProgressBar) frame.findViewById(234465349);
		if (providerTextString != null) {
			providerText.setText(providerTextString);
		}
		progressText.setOnClickListener(buttonhandler);
		closeButton = (ImageView) frame.findViewById(2344652);
		closeButton.setOnClickListener(buttonhandler);
		expandButton = (ImageView) frame.findViewById(2344655);
		expandButton.setOnClickListener(buttonhandler);

		this.addView(frame);
		bringToFront();

		// Loads an icon source given before initiate. setProvicerIcon handles a source given
		// afterwards.
		if (providerIconString != null && !providerIconString.equalsIgnoreCase("")) {
			ProviderImageGetter.fetchAndSetImage(providerIcon,providerIconString);
		}
	}

	/**
	 * Makes the frame fill the parent, or caps its height at videoHeight when that is set. With
	 * videoHeight 0 the frame takes the full parent height; with 400 it is match-parent wide and
	 * 400 pixels high.
	 */
	public void changeHeight() {
		FrameLayout frame = (FrameLayout) this.findViewById(mainFrameId);
		FrameLayout.LayoutParams paramsRela = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		if (videoHeight != 0) {
			paramsRela.height = videoHeight;
		}
		frame.setLayoutParams(paramsRela);

	}

	/**
	 * Starts only when the controls are shown, enabled, not already animating and not buffering.
	 * It slides the bottom bar down by its own height and fades the play button out.
	 */
	public void animateHideControlls() {
		if (!controllersHidden && controlsVisible && !animatingControls
				&& !isBuffering) {

			animatingControls = true;
			controllersHidden = true;
			shouldAnimateAfterPlay = false;
			Map<String, String> animationParameters = new HashMap<String, String>();
			animationParameters.put("fromYDelta",
					String.valueOf(0));
			animationParameters.put("toYDelta",
					String.valueOf(bottomBar.getHeight()));
			Animation animate = adAnimationController.getAnimation(
					"verticalSlide", animationParameters);
			Animation animate3 = adAnimationController.getAnimation("fadeOut",
					null);

			bottomBarMaster.startAnimation(animate);
			playButton.startAnimation(animate3);

			// After 300 ms the play button is set to GONE so it no longer takes clicks.
			// controllersHidden is checked again in case the controls were shown again in between.
			final Handler handlerButton = new Handler();
			handlerButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (controllersHidden) {
						playButton.setVisibility(View.GONE);
					}
				}
			}, 300);

			final Handler handler = new Handler();
			// Clears animatingControls once the slide has run for its full duration, which lets
			// the next show or hide begin.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animatingControls = false;
					if (controllersHidden) {
						playButton.setVisibility(View.GONE);
					}
				}
			}, animate.getDuration());

		}
	}

	public void animateShowControlls() {
		// Unlike the hide, this runs even while buffering. It reverses the slide, from the bar's
		// height back to 0.
		if (controllersHidden && controlsVisible && !animatingControls) {
			controllersHidden = false;
			animatingControls = true;

			final Handler handler = new Handler();

			Map<String, String> animationParameters = new HashMap<String, String>();
			animationParameters.put("fromYDelta",
					String.valueOf(bottomBar.getHeight()));
			animationParameters.put("toYDelta", String.valueOf(0));
			Animation animate = adAnimationController.getAnimation(
					"verticalSlide", animationParameters);
			Animation animate3 = adAnimationController.getAnimation("fadeIn",
					null);

			bottomBarMaster.startAnimation(animate);
			playButton.startAnimation(animate3);
			// Made visible at once so the fade-in can be seen.
			playButton.setVisibility(View.VISIBLE);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animatingControls = false;
				}
			}, animate.getDuration());

		}

	}

	public void pause() {
		playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
	}

	/**
	 * Switches to the pause icon and queues a hide for 3000 ms later. Each call queues its own
	 * runnable. A hide that happens in between clears shouldAnimateAfterPlay, so that queued
	 * runnable skips.
	 */
	public void play() {
		final Handler handler = new Handler();
		playButton
				.setImageBitmap(ImageUtils.getImageBitMapData("newpauseicon"));
		shouldAnimateAfterPlay = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shouldAnimateAfterPlay)
					animateHideControlls();

			}
		}, HIDE_CONTROLLERS_MILLISEC);

	}

	public void userInitiatedPlay() {
		playButton
				.setImageBitmap(ImageUtils.getImageBitMapData("newpauseicon"));
	}

	/**
	 * Shows the controls again, when they are hidden and enabled, and switches to the play icon.
	 */
	public void stop() {
		animateShowControlls();
		playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
		this.invalidate();
	}

	/**
	 * Fits the texture view to the proportion of the video within the given
	 * size.
	 * 
	 * @param width
	 * @param height
	 * @param fullScreen
	 * @return true if the size was updated, false if there is no media player.
	 */
	@SuppressLint("NewApi")
	public boolean updateVideoSize(int width, int height, boolean fullScreen) {
		// Letterboxes the video inside width x height. Example: a 1280x720 video (ratio 1.78) in
		// 1000x1000 (ratio 1.0) is wider than the area, so it becomes 1000 wide and
		// (int)(1000/1.78) = 562 high. A 720x1280 video in the same area becomes 562 wide and 1000
		// high.
		if (media != null) {
			MediaPlayer mediaPlayer = media
					.getMediaPlayer();
			if (mediaPlayer != null) {
				// Get the dimensions of the video
				int videoWidth = mediaPlayer.getVideoWidth();
				int videoHeight = mediaPlayer.getVideoHeight();
				float videoProportion = (float) videoWidth
						/ (float) videoHeight;

				// Get the available size
				int screenWidth = width;
				int screenHeight = height;
				float screenProportion = (float) screenWidth
						/ (float) screenHeight;

				// Get the TextureView layout parameters
				ViewGroup.LayoutParams lp = textureView
						.getLayoutParams();

				if (videoProportion > screenProportion) {
					lp.width = screenWidth;
					lp.height = (int) ((float) screenWidth / videoProportion);
				} else {
					lp.width = (int) (videoProportion * (float) screenHeight);
					lp.height = screenHeight;
				}

				textureView.setLayoutParams(lp);
				return true;
			}
		}
		return false;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	public void onServicePrepared(MediaPlayer mMediaPlayer) {
		// Fits the video to this view's current size, then gives the progress bar the duration
		// reported by the player.
		updateVideoSize(this.getWidth(), this.getHeight(), false);
		customProgressBar.setDuration(mMediaPlayer.getDuration());

		if (playerState == PlayerState.PLAYING) {
			playButton
					.setImageBitmap(ImageUtils.getImageBitMapData("newpauseicon"));
		}

	}

	/**
	 * Counts down to the point where the ad may be closed. Example: closeDelay 5 and current 2.4
	 * give delay 2.6; the label shows "Closable in: 2" and the close button is hidden. From
	 * current 5 onward the label is hidden, and the close button is shown only if the controls are
	 * enabled.
	 */
	public void onProgressChanged(double current) {
		double delay;

		delay = closeDelay - current;

		if (delay > 0) {
			if (closableTextView.getVisibility() != View.VISIBLE) {
				closableTextView.setVisibility(View.VISIBLE);

			}

			if (closeButton.getVisibility() == View.VISIBLE) {
				closeButton.setVisibility(View.GONE);
			}

			closableTextView.setText("Closable in: " + (int) delay);

		} else {
			if (closableTextView.getVisibility() == View.VISIBLE) {
				closableTextView.setVisibility(View.GONE);
			}

			if (closeButton.getVisibility() != View.VISIBLE && controlsVisible) {
				closeButton.setVisibility(View.VISIBLE);
			}

		}

		customProgressBar.setprogress(current);

		// The value is truncated to whole units and shown as minutes and seconds. Example: 125.7
		// becomes 125, that is 2 minutes and 5 seconds, shown as " 2:05". The % 3600 makes the
		// minutes start over past one hour.
		int timeInSeconds = (int) current;
		int minutes = timeInSeconds % 3600 / 60;
		int seconds = timeInSeconds % 60;

		progressText.setText(String.format("%2d:%02d", minutes, seconds));

	}

	public void onServiceInitiated(MediaPlayer mMediaPlayer) {
	}

	/**
	 * This determines if the controls in the videoplayer
	 * should be shown or not.
	 * @param visible Decides if the controls are shown or not. 
	 */
	public void toggleControlsVisiblity(boolean visible) {

		// When enabling, both the close label and the close button are made visible. The next
		// onProgressChanged hides whichever of them does not apply. setBuffering then reapplies
		// the spinner and play button for the current buffering state.
		controlsVisible = visible;

		if (visible == true) {

			bottomBarMaster.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);

			closableTextView.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);

			setBuffering(isBuffering);

		} else {
			bottomBarMaster.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			closableTextView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);

		}
	}

	public void showCloseButton(boolean visible){
		if(visible){
			closeButton.setVisibility(View.VISIBLE);
		}else{
			closeButton.setVisibility(View.GONE);
		}
	}
	
		

	public void setFullscreenStatus(boolean fullScreenStatus) {
		if (fullScreenStatus) {
			expandButton
					.setImageBitmap(ImageUtils.getImageBitMapData("newminimizeicon"));
		} else {
			expandButton
					.setImageBitmap(ImageUtils.getImageBitMapData("newexpandicon"));
		}

	}

	public void showFullscreenButton(boolean show) {
		if (show) {
			expandButton.setVisibility(View.VISIBLE);
		} else {
			expandButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Before initiate this only stores the source; initiate loads it later.
	 */
	public void setProvicerIcon(String src) {
		this.providerIconString = src;
		if (providerIcon != null && providerIconString != null && !providerIconString.equalsIgnoreCase("")) {
			ProviderImageGetter.fetchAndSetImage(providerIcon, providerIconString);
		}
	}

	public void setClosableDelay(int delay) {
		closeDelay = delay;
	}

	/**
	 * Also stored, so that a title set before initiate is applied when the views are built.
	 */
	public void setTitle(String title) {
		providerTextString = title;
		if (providerText != null) {
			providerText.setText(title);
		}
	}

	/**
	 * Takes effect on the next changeHeight call.
	 */
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;

	}

	/**
	 * Show or hide the buffering spinner in the video view.
	 * @param isBuffering Determines if the buffering spinner should be shown or not.
	 */
	public void setBuffering(boolean isBuffering) {
		// While buffering, the play button is hidden behind the spinner. Afterwards it returns
		// only if the controls are enabled and not slid away.
		this.isBuffering = isBuffering;
		if (isBuffering) {
			spinner.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
		} else {
			spinner.setVisibility(View.GONE);
			if (controlsVisible) {

				if (!controllersHidden) {
					playButton.setVisibility(View.VISIBLE);
					
				}
			}

		}

	}

	/*
	 * ===========================================================================
	 * LISTENERS
	 * ===========================================================================
	 */
	public interface VideoViewCallbacks {

		public void videoTouched(float x, float y);

		public void surfaceCreated(Surface surface);

		public void surfaceDestroyed(SurfaceTexture texture);

		public void playClicked();

		public void pauseClicked();

		public void providerIconClicked();

		public void expandButtonClicked();

		public void closeClicked();
	}

	/**
	 * Optional; the texture listener checks it for null. Only onTextureCreated is called from this
	 * view.
	 */
	public interface CloseDialogListener {
		public void onDialogClosed();
		public void onTextureCreated();
	}

	@SuppressLint("NewApi")
	private class TextureListener implements TextureView.SurfaceTextureListener {

		@SuppressLint("NewApi")
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			WsVideoView.this.setVisibility(View.INVISIBLE);
			SurfaceTexture surfaceTexture = surface;

			// Wraps the SurfaceTexture into a renderable surface.
			WsVideoView.this.surface = new Surface(surfaceTexture);
			WsVideoView.this.videoViewCallbacks
					.surfaceCreated(WsVideoView.this.surface);
			if(dialogCloseListener != null)dialogCloseListener.onTextureCreated();

		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			// Refits using this view's size, not the width and height of the texture.
			WsVideoView.this.updateVideoSize(WsVideoView.this.getWidth(),
					WsVideoView.this.getHeight(), false);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			videoViewCallbacks.surfaceDestroyed(surface);
			// Returning false tells TextureView not to release the SurfaceTexture itself; whoever
			// gets surfaceDestroyed is left to release it.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}

	}

	/*
	 * ===========================================================================
	 * VIDEO VIEW LISTENERS
	 * ===========================================================================
	 */
	private class VideoTouchListener implements View.OnTouchListener {


		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Reports the touch as a fraction of the view's size, for example a tap at (540, 300)
			// on a 1080x600 view gives (0.5, 0.5). Returning false lets the event go on to normal
			// click handling.
			float screenX = event.getX();
			float screenY = event.getY();
			videoViewCallbacks.videoTouched(screenX / v.getWidth(), screenY / v.getHeight());

			return false;
		}

	}

	private class ButtonHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case 234523:
				if (controllersHidden) {
					animateShowControlls();
				} else {
					animateHideControlls();
				}
				break;
			// The close button also resets the play icon and sets the time label to " 0:00".
			case 2344652:
				videoViewCallbacks.closeClicked();
				playButton.setImageBitmap(ImageUtils
						.getImageBitMapData("newplayicon"));
				progressText.setText(String.format("%2d:%02d", 0, 0));
				break;
			case 2344655:
				videoViewCallbacks.expandButtonClicked();
				break;
			case 234465347:
				videoViewCallbacks.providerIconClicked();
				break;
			// A tap on the provider text acts the same as a tap on the provider icon.
			case 234465348:
			
				Log.e("TAG", "Provider text clicked");
				videoViewCallbacks.providerIconClicked();
				break;
			case 2344651:

				// A tap on the play button shows hidden controls. If the controls are shown and
				// the player is not playing, the tap hides them as playback starts; during
				// playback the controls stay up while pausing.
				if (controllersHidden) {
					animateShowControlls();
				} else {
					if (playerState != PlayerState.PLAYING) {
						animateHideControlls();
					}

				}

				// PLAYING leads to pause, and PAUSED, STOPPED or PREPARED lead to play. Any other
				// state, including null, triggers no callback.
				if (playerState == PlayerState.PLAYING) {
					videoViewCallbacks.pauseClicked();
				} else if (playerState == PlayerState.PAUSED
						|| playerState == PlayerState.STOPPED
						|| playerState == PlayerState.PREPARED) {
					videoViewCallbacks.playClicked();
				}

				break;
			}

		}
	}
}
