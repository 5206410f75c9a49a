/*
 * Plays one video ad inside a RelativeLayout: a VideoView sits under a top bar holding the close
 * button and countdown text, a centred buffering spinner, and a bottom bar holding the logo,
 * play/pause and maximize buttons. A caller sets the listeners and the notification manager, then
 * calls start with a URL. start plays a cached copy when one exists and otherwise streams.
 * MediaPlayer callbacks, button taps and timed messages drive state through one Handler:
 * SHOW_TIME_PROGRESS refreshes the countdown each second, FADE_OUT slides the bars away, and
 * SHOW_CLOSE reveals the close button. Playback events go to an AdMediaPlayerListener and a
 * WSNotificationManager, and maximize state is mirrored to ModalWindowManager. cleanUp nulls the
 * player, handler and context, so it has to be the last call.
 */
package com.bellemex.internal.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.interfaces.ScreenLockListener;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class AdVideoView extends RelativeLayout {
	
	/**
	 * Delay before the bars first fade, counted from the moment the video is prepared.
	 */
	private static final int MESSAGE_DELAY_7000 = 7000;//7secs
	/**
	 * Used as a playback position in ms rather than a delay; it is the mark checked in
	 * updateRemainingTimeTask.
	 */
	private static final int MESSAGE_DELAY_4000 = 4000;//4secs
	/**
	 * Delay for rescheduling FADE_OUT after a resume, and for retrying when hideControlBar
	 * declines to hide.
	 */
	private static final int MESSAGE_DELAY_3000 = 3000;//3secs
	private static final int MESSAGE_DELAY_1000 = 1000;//1sec

	/**
	 * Also the tick period of the SHOW_TIME_PROGRESS loop.
	 */
	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;

	private static final int DEFAUL_MARGIN_20 = 20;

	private static final int DEFAUL_MARGIN_0 = 0;

	/**
	 * SHOW_TIME_PROGRESS, SHOW_CLOSE and FADE_OUT are the what codes uiHandler dispatches on, and
	 * removeMessages depends on them being distinct.
	 */
	private static final int SHOW_TIME_PROGRESS = 2;

	private static final int SHOW_CLOSE = 3;

	private static final int FADE_OUT = 1;

	private static final int DEFAULT_TEXT_SIZE = 16;

	/**
	 * Initial height only; start replaces the layout params with the caller's size.
	 */
	private static final int DEFAULT_VEDIO_HEIGHT = 0;

	private static final int DEFAULT_PROGRESS = 10;

	/**
	 * Bar height and button width are in dp and are converted with IOUtils.getDpToPix.
	 */
	private static final int DEFAULT_CONTROL_BAR_HEIGHT = 44;

	private static final int DEFAULT_BUTTON_WIDTH = 60;

	private ImageButton maximizeButton;
	private ImageButton closeButton;
	private ImageButton playButton;
	private ImageButton logoButton;
	private RelativeLayout rlVideoHeader;
	private RelativeLayout rlVideoFooter;
	private TextView txtRemainingTime;
	private VideoView videoView;
	private ProgressBar progressBar;
	/**
	 * Position in ms saved on pause and used as the seek target on resume. resetPlayButton sets it
	 * back to 0 after completion or error, so the next resume starts over.
	 */
	private int currentPosition;
	/**
	 * Size passed to start, restored when leaving maximized mode.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that constructed
	 * this view; most view changes are posted here.
	 */
	private Handler uiHandler;
	private boolean isClosable = false;
	/**
	 * True while the view fills the content display size. It is set by start and toggled by
	 * doMaximizeMinimize, cleared by stop and publishVideoCompleted, and each change is paired
	 * with a ModalWindowManager call.
	 */
	private boolean isMaximized = false;
	/**
	 * Measured height while maximized, compared with the video's height in hideControlBar.
	 */
	private int fullScreenHeight;
	/**
	 * Read once during initialisation and used only by hideControlBar.
	 */
	private int videoOrientation = Configuration.ORIENTATION_PORTRAIT;
	private DeviceInfo deviceInfo;
	/**
	 * True from start until MediaPlayer reports MEDIA_INFO_BUFFERING_END.
	 */
	private boolean isBuffering = false;
	/**
	 * Duration in ms read in onPrepared and reported as the playing time on completion.
	 */
	private int videoDuration = 0;
	private ScreenLockListener screenLockObject = null;
	private AdMediaPlayerListener adMediaHandler;
	private Context videoContext;
	private WSNotificationManager notificationManager;

	/**
	 * Builds the whole view tree immediately; no video is loaded until start.
	 */
	public AdVideoView(Context context, DeviceInfo deviceInfo) {
		super(context, null);
		this.videoContext = context;
		this.deviceInfo = deviceInfo;
		initVideoView();
	}

	/**
	 * Order matters here. The VideoView is added first, so the header, spinner holder and footer
	 * added after it draw on top of it. registerEvents runs last because it needs all four buttons
	 * to exist.
	 */
	private void initVideoView() {
		LayoutParams rlVideoViewParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				DEFAULT_VEDIO_HEIGHT);
		rlVideoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		rlVideoViewParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		setLayoutParams(rlVideoViewParams);
		setBackgroundColor(Color.BLACK);
		initVideoHandler();
		createVideoView();
		createHeaderLayout();
		createFooterLayout();
		videoOrientation = videoContext.getResources().getConfiguration().orientation;
		registerEvents();

	}

	/**
	 * Dispatches the three timed codes. SHOW_TIME_PROGRESS re-sends itself every second only while
	 * the video is playing, so a pause or the end breaks the loop, and doPauseResume or onPrepared
	 * starts it again.
	 */
	private void initVideoHandler() {
		uiHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FADE_OUT:
					hideControlBar();
					break;
				case SHOW_TIME_PROGRESS:
					if (videoView.isPlaying()) {
						updateRemainingTime();
						Message msg2 = obtainMessage(SHOW_TIME_PROGRESS);
						sendMessageDelayed(msg2, SECOND_TO_MILISECOND_CONVERSION_UNIT);
					}

					break;
				case SHOW_CLOSE:
					showCloseButton();
					break;
				}
			}
		};

	}

	/**
	 * The notify helpers skip reporting while this has not been called, so start, stop and
	 * completion events go unreported until it runs.
	 */
	public void initNotificationManager(String uuid, String sid, String reqId,
			String adId, String mediaName, boolean isRegulatedModeEnabled) {
		notificationManager = new WSNotificationManager(uuid, sid, reqId, adId,
				mediaName, isRegulatedModeEnabled);
	}

	/**
	 * The top bar holds the close button on the right and the countdown text on the left.
	 * createCloseButton runs first because createTxtRemainingTime also touches closeButton.
	 */
	private void createHeaderLayout() {
		rlVideoHeader = new RelativeLayout(videoContext);

		LayoutParams rlVideoHeaderParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		rlVideoHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlVideoHeader.setLayoutParams(rlVideoHeaderParams);
		rlVideoHeader.setBackgroundDrawable(new BitmapDrawable(videoContext
				.getResources(), ImageUtils
				.getImageBitMapData("videoViewControlbarBackground")));
		createCloseButton();
		createTxtRemainingTime();

		rlVideoHeader.addView(closeButton);
		rlVideoHeader.addView(txtRemainingTime);
		// The spinner holder is added to this view, not to the header, so it centres over the
		// video.
		creatProgressBarHolder();
		addView(rlVideoHeader);

	}

	/**
	 * Initialize the VideoView.
	 */
	private void createVideoView() {
		videoView = new VideoView(videoContext);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		videoView.setLayoutParams(params);
		videoView.setClickable(true);
		// These prepared, completion, error and touch listeners drive every playback state change
		// below.
		videoView.setOnPreparedListener(new AdVideoViewOnPreparedListener());
		videoView
				.setOnCompletionListener(new AdVideoViewOnCompletionListener());
		videoView.setOnErrorListener(new AdVideoViewOnErrorListener());
		videoView.setOnTouchListener(new AdVideoViewOnTouchListener());
		// The push-buffers surface type is applied only on API levels below GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Kept hidden until start gives it a source.
		videoView.setVisibility(View.INVISIBLE);
		addView(videoView);
	}

	/**
	 * Because the MediaPlayer instance is handed over only in this callback, the buffering info
	 * listener is attached here rather than at creation.
	 */
	class AdVideoViewOnPreparedListener implements MediaPlayer.OnPreparedListener {

		public void onPrepared(MediaPlayer mp) {
			mp.setOnInfoListener(new AdVideoViewOnInfoListener());
			notifyVideoStart();
			videoDuration = mp.getDuration();
			initializeAutoPlayMode();
			hideProgressBar();
			uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
			// Clears any pending fade before scheduling a fresh one, so only one FADE_OUT stays
			// queued.
			uiHandler.removeMessages(FADE_OUT);
			uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_7000);
		}

	}

	/**
	 * Reports the full duration captured in onPrepared as the playing time, then runs the shared
	 * end path.
	 */
	class AdVideoViewOnCompletionListener implements MediaPlayer.OnCompletionListener {

		public void onCompletion(MediaPlayer mediaPlayer) {
			notifyVideoCompletion(videoDuration);
			publishVideoCompleted();
		}
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
	 * An error therefore skips the played-to-end notification but still resets the UI and calls
	 * onComplete through publishVideoCompleted.
	 */
	class AdVideoViewOnErrorListener implements MediaPlayer.OnErrorListener {
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			publishVideoCompleted();
			return true;
		}

	}

	/**
	 * Toggles the spinner and isBuffering around stalls in playback. Returning false leaves every
	 * info event unhandled as far as MediaPlayer is concerned.
	 */
	class AdVideoViewOnInfoListener implements MediaPlayer.OnInfoListener {

		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				isBuffering = true;
				showProgressBar();
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				isBuffering = false;
			
				hideProgressBar();
			}
			return false;
		}

	}

	class AdVideoViewOnTouchListener implements OnTouchListener {

		/**
		 * A tap on the video toggles pause or resume when the touch is lifted. Returning false lets
		 * the view's click handling still see the touch.
		 */
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				doPauseResume();
			}
			return false;
		}

	}

	/**
	 * Bottom bar with the logo on the left, play/pause centred and maximize on the right; it
	 * slides in and out together with the header.
	 */
	private void createFooterLayout() {
		rlVideoFooter = new RelativeLayout(videoContext);
		LayoutParams rlVideoFooterParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		rlVideoFooterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rlVideoFooter.setLayoutParams(rlVideoFooterParams);
		rlVideoFooter.setBackgroundDrawable(new BitmapDrawable(videoContext
				.getResources(), ImageUtils
				.getImageBitMapData("videoViewControlbarBackground")));
		createLogoButton();
		createPlayButton();
		createMaximizeButton();

		rlVideoFooter.addView(playButton);
		rlVideoFooter.addView(logoButton);
		rlVideoFooter.addView(maximizeButton);

		addView(rlVideoFooter);

	}

	/**
	 * Starts invisible; SHOW_CLOSE reveals it only for a closable video once playback passes the
	 * 4000 ms mark.
	 */
	private void createCloseButton() {
		closeButton = new ImageButton(videoContext);
		LayoutParams closeButtonParams = new LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		closeButtonParams
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activeClose", "pressedClose",
				"inactiveClose"));
		closeButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * Text stays empty until the first SHOW_TIME_PROGRESS tick fills it.
	 */
	private void createTxtRemainingTime() {
		txtRemainingTime = new TextView(videoContext);
		LayoutParams txtRemainingTimeParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtRemainingTimeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		txtRemainingTimeParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		// Margins here are raw pixels, unlike the dp-based sizes of the buttons and bars.
		txtRemainingTimeParams.setMargins(DEFAUL_MARGIN_20, DEFAUL_MARGIN_0,
				DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
		txtRemainingTime.setLayoutParams(txtRemainingTimeParams);
		txtRemainingTime.setTextSize(DEFAULT_TEXT_SIZE);
		txtRemainingTime.setTextColor(Color.WHITE);
		txtRemainingTime.setTypeface(null, Typeface.BOLD);
		txtRemainingTime.setText("");
		closeButton.setVisibility(View.INVISIBLE);

	}

	private void createLogoButton() {
		logoButton = new ImageButton(videoContext);
		LayoutParams logoButtonParams = new LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		logoButtonParams.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0,
				DEFAUL_MARGIN_20, DEFAUL_MARGIN_0);
		logoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		logoButtonParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		logoButton.setLayoutParams(logoButtonParams);
		logoButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activeWidespacelogo",
				"pressedWidespacelogo",
				"inactiveWidespacelogo"));
	}

	/**
	 * Starts with the play icon; initializeAutoPlayMode and updatePlayPauseButtonState swap in the
	 * pause icon while the video plays.
	 */
	private void createPlayButton() {
		playButton = new ImageButton(videoContext);
		LayoutParams playButtonParams = new LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		playButton.setLayoutParams(playButtonParams);
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activePlay", "pressedPlay",
				"inactivePlay"));

	}

	private void createMaximizeButton() {
		maximizeButton = new ImageButton(videoContext);
		LayoutParams maximizeButtonParams = new LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		maximizeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		maximizeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		maximizeButton.setLayoutParams(maximizeButtonParams);
		maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(
				videoContext, "activeMaximize",
				"pressedMaximize", "inactiveMaximize"));
	}

	private void creatProgressBarHolder() {
		RelativeLayout rlProgressbar = new RelativeLayout(videoContext);
		LayoutParams rlProgressbarParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlProgressbarParams
				.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rlProgressbar.setLayoutParams(rlProgressbarParams);
		rlProgressbar.setBackgroundColor(Color.TRANSPARENT);
		rlProgressbar.addView(createProgressBar());
		addView(rlProgressbar);

	}

	/**
	 * The spinner starts invisible. showProgressBar shows it during loading and buffering, and
	 * hideProgressBar sets it to GONE.
	 */
	private ProgressBar createProgressBar() {
		progressBar = new ProgressBar(videoContext, null,
				android.R.attr.progressBarStyle);
		LayoutParams progressBarParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		progressBar.setLayoutParams(progressBarParams);
		progressBar.setVisibility(View.INVISIBLE);
		return progressBar;
	}

	/**
	 * Each click handler posts its work to uiHandler instead of acting inline, so the change runs
	 * after the current click dispatch has finished.
	 */
	private void registerEvents() {
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				playVideoTask();
			}

		});

		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				closeVideoTask();
			}

		});

		maximizeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				maximizeVideoTask();
			}

		});
		logoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				redirectToBelleMex();
			}
		});
	}

	private void playVideoTask() {
		uiHandler.post(new Runnable() {
			public void run() {
				doPauseResume();
			}
		});

	}

	/**
	 * Toggles based on the player's live state. Pausing cancels the tick and fade messages, saves
	 * the position, brings the bars back and reports a user stop with that position in ms.
	 * Resuming seeks to the saved position, which is 0 after completion, restarts playback,
	 * schedules a fade in 3 s and restarts the tick.
	 */
	private void doPauseResume() {

		if (videoView.isPlaying()) {
			uiHandler.removeMessages(SHOW_TIME_PROGRESS);
			uiHandler.removeMessages(FADE_OUT);
			currentPosition = videoView.getCurrentPosition();
			showControlBar();
			videoView.pause();
			notifyVideoStoppedByUser(currentPosition);
			hideProgressBar();
		} else {
			videoView.seekTo(currentPosition);
			videoView.start();
			uiHandler.removeMessages(FADE_OUT);
			uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_3000);
			uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
		}
		// Reads isPlaying again after the toggle to pick the matching icon.
		updatePlayPauseButtonState();
	}

	private void updatePlayPauseButtonState() {
		if (videoView.isPlaying()) {
			playButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activePause",
					"pressedPause", "inactivePause"));
		} else {
			playButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activePlay",
					"pressedPlay", "inactivePlay"));
		}

	}

	/**
	 * Maximizing sets this view to the device's content display size and tells ModalWindowManager
	 * that a modal is presenting. Minimizing restores the width and height given to start and
	 * reports the dismissal.
	 */
	private void doMaximizeMinimize() {
		if (!isMaximized) {
			isMaximized = true;
			RelativeLayout.LayoutParams lt = new RelativeLayout.LayoutParams(
					deviceInfo.getContentDisplayWidth(),
					deviceInfo.getContentDisplayHeight());
			setLayoutParams(lt);
			requestLayout();
			ModalWindowManager.getInstance().onModalPresenting();
		} else {
			isMaximized = false;
			LayoutParams lt = new LayoutParams(videoWidth,
					videoHeight);
			lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			setLayoutParams(lt);
			requestLayout();
			ModalWindowManager.getInstance().onModalDismissed();
		}
		updateMaximizeMinimizeButtonState();
	}

	private void updateMaximizeMinimizeButtonState() {
		if (isMaximized) {
			maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activeMinimize",
					"pressedMinimize", "inactiveMinimize"));
		} else {
			maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activeMaximize",
					"pressedMaximize", "inactiveMaximize"));
		}
	}

	private void closeVideoTask() {
		uiHandler.post(new Runnable() {
			public void run() {
				stop();
			}
		});

	}

	private void maximizeVideoTask() {
		uiHandler.post(new Runnable() {
			public void run() {
				doMaximizeMinimize();
			}
		});

	}

	/**
	 * Opens a fixed web address with an ACTION_VIEW intent started from the stored context.
	 */
	private void redirectToBelleMex() {
		uiHandler.post(new Runnable() {
			public void run() {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.videoads.example"));
				videoContext.startActivity(browserIntent);

			}
		});

	}

	/**
	 * Reached from the handler's own tick, so the post only defers the update to a later pass of
	 * the loop.
	 */
	private void updateRemainingTime() {
		uiHandler.post(new Runnable() {
			public void run() {
				updateRemainingTimeTask();
			}
		});
	}

	/**
	 * A closable video first counts down to the 4000 ms mark, then switches to showing the time
	 * left; other videos show the time left from the start. Integer division truncates: at 1500 ms
	 * the countdown is (4000-1500)/1000 = 2, which shows as "Video can be closed in 2 sec".
	 */
	private void updateRemainingTimeTask() {
		int remainingTime;
		SimpleDateFormat df;
		if (isClosable) {
			// the close button becomes available after the first 4 seconds of playback
			remainingTime = (MESSAGE_DELAY_4000 - videoView.getCurrentPosition())
					/ SECOND_TO_MILISECOND_CONVERSION_UNIT;
			txtRemainingTime.setText("Video can be closed in " + remainingTime
					+ " sec");
			// Past the mark, for example at 3200 ms of a 30000 ms video, (30000-3200)/1000 = 26
			// whole seconds, and formatting 26000 ms gives 00:26. SHOW_CLOSE is sent on every tick
			// from then on, and showing an already visible button changes nothing.
			if (remainingTime < 1) {
				remainingTime = ((videoView.getDuration() - videoView
						.getCurrentPosition()))
						/ SECOND_TO_MILISECOND_CONVERSION_UNIT;
				df = new SimpleDateFormat("mm:ss");
				// UTC keeps the local time-zone offset out of the mm:ss rendering of a plain
				// millisecond count.
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				txtRemainingTime
						.setText(df.format(remainingTime
								* SECOND_TO_MILISECOND_CONVERSION_UNIT));
				uiHandler.sendEmptyMessage(SHOW_CLOSE);
			}
		} else {

			remainingTime = ((videoView.getDuration() - videoView
					.getCurrentPosition()))
					/ SECOND_TO_MILISECOND_CONVERSION_UNIT;
			df = new SimpleDateFormat("mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			txtRemainingTime.setText(df.format
					(remainingTime* SECOND_TO_MILISECOND_CONVERSION_UNIT));
		}

	}

	private void showCloseButton() {
		uiHandler.post(new Runnable() {
			public void run() {
				closeButton.setVisibility(View.VISIBLE);
			}
		});

	}

	private void showProgressBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
				progressBar.setProgress(DEFAULT_PROGRESS);
			}
		});

	}

	private void hideProgressBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Acts only when the footer is INVISIBLE, that is after hideControlBar has run. It then
	 * re-enables the buttons and slides both bars from their off-screen offsets back to 0. Calls
	 * made before the first hide do nothing.
	 */
	private void showControlBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				if (rlVideoFooter != null
						&& rlVideoFooter.getVisibility() == View.INVISIBLE) {
					setButtonState(true);
					slideBar(rlVideoFooter, View.VISIBLE,
							rlVideoFooter.getHeight(), 0);
					slideBar(rlVideoHeader, View.VISIBLE,
							-rlVideoHeader.getHeight(), 0);
				}
			}
		});
	}

	/**
	 * Builds the "verticalSlide" animation from a map of string offsets and sets the final
	 * visibility straight away, while the animation shows the movement.
	 */
	private void slideBar(View view, int visibity, int fromYDelta, int toYDelta) {
		Map<String, String> animationParameters = new HashMap<String, String>();
		animationParameters.put("fromYDelta", String.valueOf(fromYDelta));
		animationParameters.put("toYDelta",  String.valueOf(toYDelta));
		AdAnimationController controller = new AdAnimationController();
		Animation animate = controller.getAnimation(
				"verticalSlide", animationParameters);
		view.startAnimation(animate);
		view.setVisibility(visibity);
	}

	/**
	 * Hides the bars only while the video plays and at least one of these holds: the view is not
	 * maximized, the orientation read at initialisation is not portrait, or the measured
	 * full-screen height is no more than the video's height. In every other case, including while
	 * paused, it reschedules itself in 3 s.
	 */
	private void hideControlBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				if (rlVideoFooter != null
						&& isPlaying()
						&& (!isMaximized
								|| videoOrientation != Configuration.ORIENTATION_PORTRAIT || fullScreenHeight <= videoView
								.getHeight())) {
					// The buttons stay disabled until showControlBar enables them again.
					setButtonState(false);
					slideBar(rlVideoFooter, View.INVISIBLE,
							0,
							rlVideoFooter.getHeight());
					slideBar(rlVideoHeader, View.INVISIBLE,
							0,
							-rlVideoFooter.getHeight());

				} else {
					uiHandler.removeMessages(FADE_OUT);
					uiHandler.sendEmptyMessageDelayed(FADE_OUT,
							MESSAGE_DELAY_3000);
				}
			}
		});
	}

	/**
	 * Records the height only while maximized; hideControlBar compares it with the video's height.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isMaximized) {
			fullScreenHeight = MeasureSpec.getSize(heightMeasureSpec);
		}
	}

	/**
	 * The three notify helpers forward to the notification manager and do nothing until
	 * initNotificationManager has run.
	 */
	private void notifyVideoStart() {
		if (notificationManager != null) {
			notificationManager.notifyVideoStarted();
		}
	}

	private void notifyVideoCompletion(int playingTime) {
		if (notificationManager != null) {
			notificationManager.notifyVideoPlayedToEnd(playingTime);
		}
	}

	private void notifyVideoStoppedByUser(int playingTime) {
		if (notificationManager != null) {
			notificationManager.notifyVideoStoped(playingTime);
		}
	}

	private void publishError() {
	}

	/**
	 * Shared end path for both completion and errors. Only the play-button reset is posted;
	 * leaving maximized mode, hiding the video and calling onComplete happen at once on the
	 * calling thread.
	 */
	private void publishVideoCompleted() {
		uiHandler.post(new Runnable() {
			public void run() {
				resetPlayButton();
			}
		});
		if (isMaximized) {
			isMaximized = false;
			ModalWindowManager.getInstance().onModalDismissed();
		}
		videoView.setVisibility(View.INVISIBLE);
		if (adMediaHandler != null) {
			adMediaHandler.onComplete();
		}

	}

	/**
	 * isClosable selects the countdown-then-close behaviour, isMaximized starts playback in
	 * maximized mode, and width and height size this view in pixels. isBuffering is set before
	 * loading, so isBuffering() reports true until buffering ends.
	 */
	public void start(String url, String videoName, boolean isClosable,
			boolean isMaximized, int width, int height) {
		this.isClosable = isClosable;
		this.isMaximized = isMaximized;
		this.videoWidth = width;
		this.videoHeight = height;
		isBuffering = true;
		txtRemainingTime.setText("");
		setViewSize(videoWidth, videoHeight);
		showControlBar();
		VideoView videoView = this.videoView;
		try {
			if (videoView != null) {
				txtRemainingTime.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.INVISIBLE);
				boolean playingFromCache = false;
				// A cached copy from IOUtils takes priority over streaming, and playingFromCache
				// tells onStart which path was taken.
				File mediaFile = IOUtils.getCachedFile(videoContext, url);
				if (mediaFile != null && mediaFile.exists()) {
					this.videoView.setVideoPath(mediaFile.getAbsolutePath());
					playingFromCache = true;
				} else {
					this.videoView.setVideoURI(Uri.parse(url));
				}
				this.videoView.setVisibility(View.VISIBLE);
				this.videoView.requestFocus();
				// The spinner shows until onPrepared hides it.
				showProgressBar();
				this.videoView.start();
				// Paired with onModalDismissed in stop, in publishVideoCompleted and when
				// minimizing.
				if (this.isMaximized) {
					ModalWindowManager.getInstance().onModalPresenting();
				}
				if (adMediaHandler != null)
					adMediaHandler.onStart(playingFromCache);
			}
		} catch (Exception e) {
			stop();
			publishError();
		}
	}

	/**
	 * pause and resume both check isPlaying, so each toggles only in its own direction; resume
	 * seeks to the saved position.
	 */
	public void pause() {
		if (isPlaying()) {
			doPauseResume();
		}
	}

	public void resume() {
		if (isPlaying() == false) {
			doPauseResume();
		}

	}

	/**
	 * The player shutdown and the onStop callback are posted, but maximized state is cleared at
	 * once. When this is called on the handler's thread, ModalWindowManager therefore hears the
	 * dismissal before playback actually stops.
	 */
	public void stop() {
		uiHandler.post(new Runnable() {
			public void run() {
				videoView.stopPlayback();
				videoView.setVisibility(View.INVISIBLE);
				if (adMediaHandler != null) {
					adMediaHandler.onStop();
				}

			}
		});
		if (isMaximized) {
			isMaximized = false;
			ModalWindowManager.getInstance().onModalDismissed();
		}
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public boolean isBuffering() {
		return isBuffering;
	}

	public void setAdMediaHandler(AdMediaPlayerListener adMediaHandler) {
		this.adMediaHandler = adMediaHandler;
	}

	/**
	 * Passing true disables the maximize button, but setButtonState(true) in showControlBar
	 * enables it again.
	 */
	public void disableMazimizedButton(Boolean buttonState) {
		maximizeButton.setEnabled(!buttonState);
	}

	public void setScreenLockObject(ScreenLockListener lockObject) {
		this.screenLockObject = lockObject;
	}

	/**
	 * On every focus change, reports whether the screen is on to the lock listener, if one is set.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		PowerManager powerManager = (PowerManager) videoContext
				.getSystemService(Context.POWER_SERVICE);
		if (screenLockObject != null)
			screenLockObject.onLocked(powerManager.isScreenOn());
	}

	/**
	 * Detaches the listeners, releases the surface, removes the child views and clears pending
	 * messages. videoView, uiHandler and videoContext become null, so no other method can be
	 * called afterwards.
	 */
	public void cleanUp() {
		videoView.setOnCompletionListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnPreparedListener(null);
		videoView.getHolder().getSurface().release();
		this.removeAllViews();
		videoView = null;
		// Pending ticks and fades are removed before the handler is dropped, so none of them fires
		// against the nulled view.
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler = null;
		videoContext = null;
		playButton.setBackgroundDrawable(null);
		maximizeButton.setBackgroundDrawable(null);
		logoButton.setBackgroundDrawable(null);
		closeButton.setBackgroundDrawable(null);
		rlVideoFooter.setBackgroundDrawable(null);
		rlVideoHeader.setBackgroundDrawable(null);
	}

	private void setButtonState(boolean state) {
		playButton.setEnabled(state);
		maximizeButton.setEnabled(state);
		closeButton.setEnabled(state);
		logoButton.setEnabled(state);
	}

	/**
	 * Sizes this view to the caller's width and height, then makes the VideoView fill it.
	 */
	private void setViewSize(int width, int height) {
		RelativeLayout.LayoutParams lt = new RelativeLayout.LayoutParams(width,height);
		lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		setLayoutParams(lt);
		requestLayout();
		RelativeLayout.LayoutParams lts = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lts.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(lts);
		videoView.requestLayout();

	}

	/**
	 * Setting the position to 0 makes the next resume play from the start.
	 */
	private void resetPlayButton() {
		currentPosition = 0;
		updatePlayPauseButtonState();
	}

	/**
	 * Shows the pause icon directly, because VideoView begins playing on its own once it is
	 * prepared, since start was already called.
	 */
	private void initializeAutoPlayMode() {
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activePause", "pressedPause",
				"inactivePause"));
	}
}
